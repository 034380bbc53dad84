/*
 * Loads a topology and a demand set from files and drops three demands by label. It builds an SRTE
 * instance, finds an initial solution, then runs four searches whose second argument falls from
 * 120 to 90. Afterwards it compares per-edge rates before and after the search, counts the
 * tunnels, and prints the timings, maximum loads, tunnel count and total simple-path count.
 */
package oscar.network

import oscar.defo.parsers.{DemandParser, TopologyParser}
import oscar.network.parsers._
import oscar.network.preprocessing.SimplePaths
import oscar.webservice.{SRTEInstance, SRTESolver}

object Run extends App {

  val topologyFile = "synth100A"
  val demandsFile = "synth100"

  val directory = "data/topologies/rocketfuel/synth100"

  val topologyData = TopologyParser.parse(directory + "/" + topologyFile + ".graph")
  val demandsData = DemandParser.parse(directory + "/" + demandsFile + ".demands")

  // Keep every demand except three excluded labels
  val demandId = (for (i <- 0 until demandsData.demandTraffics.length;
                       if (demandsData.demandLabels(i) != "demand_2065"
                         && demandsData.demandLabels(i) != "demand_5269"
                         && demandsData.demandLabels(i) != "demand_5332")) yield i).toArray

  /**
   * The same index array filters all four arrays, so each demand's label, source, destination and
   * traffic stay aligned.
   */
  val demandsData2 = new DemandsData(demandId.map(i => demandsData.demandLabels(i)),
    demandId.map(i => demandsData.demandSrcs(i)),
    demandId.map(i => demandsData.demandDests(i)),
    demandId.map(i => demandsData.demandTraffics(i)))

  val instance = SRTEInstance(topologyData, demandsData2)

  val topology = instance.topology

  val solver = new SRTESolver(instance)

  val t0 = System.currentTimeMillis()
  solver.searchInitialSol()
  /**
   * preTime measures only the initial solution search.
   */
  val preTime = System.currentTimeMillis() - t0

  val t1 = System.currentTimeMillis()
  // The searches run in this order, each with first argument 300000 and second argument 120, 110,
  // 100, then 90.
  solver.search(300000, 120)
  solver.search(300000, 110)
  solver.search(300000, 100)
  solver.search(300000, 90)
  val optTime = System.currentTimeMillis() - t1

  // Edges ordered by decreasing initial load
  val sortedEdges = (0 until topology.nEdges).sortBy(e => -solver.initialRates(e)).toArray
  val sota = sortedEdges.map(solver.initialRates(_))
  val srte = sortedEdges.map(solver.bestRates(_))

  /**
   * Only paths with more than two nodes count as tunnels.
   */
  val filteredPath = solver.bestPaths.filter(_.size > 2)

  val simplePaths = new SimplePaths(topology, topologyData.edgeWeights)

  // Number of simple path combinations between consecutive waypoints of each tunnel
  val nSimplePaths = filteredPath.map(path => {
    // Starting at 1, n becomes the product of the per-segment counts; segments with 2 and 3 simple
    // paths give 6.
    var n = 1
    for (i <- 1 until path.size) {
      val src = path(i - 1)
      val dest = path(i)
      n *= simplePaths.nPaths(src)(dest)
    }
    n
  })

  println()
  println("Optimization completed")
  println("----------------------")
  println("preprocessing time : " + preTime)
  println("optimization time  : " + optTime)
  println("initial max load   : " + solver.initialRates.max)
  println("final max load     : " + solver.bestRates.max)
  println("numbert of tunnels : " + filteredPath.size)
  println("numbert of paths   : " + nSimplePaths.sum)

}
