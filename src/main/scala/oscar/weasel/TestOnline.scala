/*
 * Reads one named instance's topology and demand files, builds a DEFO instance without
 * constraints, and prints what share of the demands, smallest first, is needed to reach 2% of
 * total traffic. It then optimizes once with the local search solver and simulates 1000 random
 * single-edge failures: each removes an edge, rebuilds, reoptimizes, prints the elapsed time and
 * puts the edge back. Seed 0 makes the failure sequence repeat between runs.
 */
package oscar.weasel

import oscar.defo.parsers.{DemandParser, TopologyParser}
import oscar.defo.utils.Topology
import oscar.defo.core.DEFOInstance
import oscar.defo.modeling.DEFOConstraint

object TestOnline extends App {

  val name = "synth100_opt_hard"
  val topologyFile = "data/topologies/defo/"+name+".graph"
  val demandsFile = "data/topologies/defo/"+name+".demands"
  val constraintFile = "data/topologies/defo/"+name+".constraints"
  
  val topologyData = TopologyParser.parse(topologyFile)
  val demandsData = DemandParser.parse(demandsFile)
  val topology = Topology(topologyData.edgeSrcs, topologyData.edgeDests, topologyData.nodeLabels, topologyData.edgeLabels)
  val instance = new DEFOInstance(topology, topologyData.edgeWeights, demandsData.demandTraffics, demandsData.demandSrcs, demandsData.demandDests, 
      Array[Array[DEFOConstraint]](), Array[DEFOConstraint](), topologyData.edgeCapacities, topologyData.edgeLatencies)
      
  // Count how many of the smallest demands make up 2% of all traffic
  val sortedDemands = demandsData.demandTraffics.sorted
  val totalTraffic = sortedDemands.map(_.toLong).sum
  var i = 0
  var sum = 0
  /**
   * Threshold is 2% of traffic, truncated by integer division: a total of 1234 gives 24.
   */
  val max = totalTraffic/50
  while (sum < max) {
    sum += sortedDemands(i)
    i += 1
  }
  println(i + " / " + sortedDemands.length + " = " + (i.toDouble/sortedDemands.length))
      
  // SIMULATE ONLINE 
  
  val solver = new LSSolver(instance)
  solver.computeInitialSolution()
  
  val t0 = System.currentTimeMillis()
  solver.optimize()
  println("time: "+(System.currentTimeMillis()-t0)+" ms")
  
  val rand = new scala.util.Random(0)
  for (i <- 1 to 1000){
    // Index lies in [0, nEdges); the same edge may be drawn more than once.
    val edge = rand.nextInt(topology.nEdges)
    println("failure "+i)
    val t0 = System.currentTimeMillis()
    solver.removeEdge(edge)
    solver.rebuildSolution()
    solver.optimize()
    println("time: "+(System.currentTimeMillis()-t0)+" ms")
    solver.addEdge(edge)
  }
  
}
