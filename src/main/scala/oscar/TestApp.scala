/*
 * Reads a Cisco-format topology file and rewrites it as a .graph topology file and a .demands file
 * under the same base path. Nodes and edges become parallel arrays for TopologyData, and the
 * traffic matrix becomes one demand per ordered node pair.
 */
package oscar

import oscar.defo.parsers.{DemandParser, TopologyParser}
import oscar.network.parsers.{DemandsData, TopologyData}
import oscar.network.utils.parsers.CiscoParser

import scala.collection.mutable.ArrayBuffer

object TestApp extends App {

  val inFile = "data/topologies/paper/sp_real_uniform.cisco"
  val outFile = "data/topologies/paper/sp_real_uniform"
  val data = CiscoParser.parse(inFile)
  /**
   * Unpacks the six values returned by the parser; tm is indexed by source and destination node.
   */
  val (topology,nodes,edges,edgeWeights,edgeLatencies,tm) = data

  val nodeLabels = nodes.map(x => "N"+x.descr)
  val nodeCoordinates = nodes.map(_.coord)
  val edgeSrcs = edges.map(_.src)
  val edgeDests = edges.map(_.dest)
  val edgeCapacity = edges.map(_.bw)
  val edgeLabels = Array.tabulate(edges.length)(i => s"Link_$i")

  /**
   * Latencies are rounded to whole numbers before saving, so 2.5 becomes 3.
   */
  val topoData = new TopologyData(nodeLabels,nodeCoordinates,edgeLabels,edgeSrcs,edgeDests,edgeWeights,edgeCapacity,edgeLatencies.map(_.round.toInt))
  TopologyParser.saveAs(outFile+".graph",topoData)

  val demandLabels = ArrayBuffer[String]()
  val demandSrcs = ArrayBuffer[Int]()
  val demandDests = ArrayBuffer[Int]()
  val demandTraffics = ArrayBuffer[Int]()
  // One demand per ordered pair of distinct nodes, taken from the traffic matrix
  for(src <- topology.Nodes; dest <- topology.Nodes if src != dest) {
    // The label uses the count before appending, so labels run demand_0, demand_1 and so on; n
    // nodes give n*(n-1) demands.
    val label = s"demand_${demandLabels.length}"
    val traffic = tm(src)(dest)
    demandLabels.append(label)
    demandSrcs.append(src)
    demandDests.append(dest)
    println(traffic)
    demandTraffics.append(traffic.toInt)
  }

  /**
   * The four buffers are appended together, so index i in each describes the same demand.
   */
  val demandsData = new DemandsData(demandLabels.toArray,demandSrcs.toArray,demandDests.toArray,demandTraffics.toArray)
  DemandParser.saveAs(outFile+".demands", demandsData)

}
