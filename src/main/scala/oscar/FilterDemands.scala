/*
 * Reads a demand set, keeps each demand whose traffic is above 10 together with its label, source
 * and destination, and writes the kept demands out through the same parser.
 */
package oscar

import oscar.defo.parsers.DemandParser
import oscar.network.parsers.DemandsData
import scala.collection.mutable.ArrayBuffer

object FilterDemands extends App {

  val demandFile = "data/topologies/defo/synth500_unary_hard.demands"
  val demandsData = DemandParser.parse(demandFile)
  val scaling = 0.9

  val labels = ArrayBuffer[String]()
  val srcs = ArrayBuffer[Int]()
  val dests = ArrayBuffer[Int]()
  val traffics = ArrayBuffer[Int]()

  // Keep only the demands whose traffic exceeds 10
  for (d <- demandsData.Demands) {
    val traffic = demandsData.demandTraffics(d)
    if (traffic > 10) {
      labels.append(demandsData.demandLabels(d))
      srcs.append(demandsData.demandSrcs(d))
      dests.append(demandsData.demandDests(d))
      traffics.append(traffic)
    }
  }

  val outData = new DemandsData(
    labels.toArray,
    srcs.toArray,
    dests.toArray,
    traffics.toArray
  )
  // The output path is the input path, so the original demand file is replaced by the filtered
  // set.
  DemandParser.saveAs(demandFile, outData)
}
