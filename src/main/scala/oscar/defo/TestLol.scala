/*
 * Loads one instance from three files sharing a name stem, repacks the parsed topology and demands
 * into the network data types, and builds an MRProblem with one inline demand and its constraints.
 * It then runs DEFOptimizer on that problem and prints the paths it assigns.
 */
package oscar.defo

import oscar.defo.modeling.MRProblem
import oscar.defo.parsers.DemandParser
import oscar.defo.parsers.ParsedConstraint
import oscar.defo.parsers.TopologyParser
import oscar.defo.utils.Topology
import oscar.network.parsers.DemandsData
import oscar.network.parsers.TopologyData
import oscar.defo.parsers.ConstraintParser

object TestLol extends App {
  /**
   * The same stem builds all three input paths, so switching instances means changing only this
   * value.
   */
  val name = "sp_real_hard"
  val topologyFile = "data/topologies/defo/" + name + ".graph"
  val demandsFile = "data/topologies/defo/" + name + ".demands"
  val constraintFile = "data/topologies/defo/" + name + ".constraints"

  // Parse topology
  val topologyDataParsed = TopologyParser.parse(topologyFile)

  // Parse demands
  val demandsDataParsed = DemandParser.parse(demandsFile)

  // Demands data final form
  val scaling = 1
  /**
   * Traffic is multiplied by the same scaling as edge capacities below, so their ratio holds; with
   * 1, values pass through unchanged.
   */
  val demandsData = new DemandsData(demandLabels = demandsDataParsed.demandLabels,
    demandSrcs = demandsDataParsed.demandSrcs,
    demandDests = demandsDataParsed.demandDests,
    demandTraffics = demandsDataParsed.demandTraffics.map(_ * scaling))

  // Topology data final form
  val topologyData = new TopologyData(topologyDataParsed.nodeLabels,
    topologyDataParsed.nodeCoordinates,
    topologyDataParsed.edgeLabels,
    topologyDataParsed.edgeSrcs,
    topologyDataParsed.edgeDests,
    topologyDataParsed.edgeWeights,
    topologyDataParsed.edgeCapacities.map(_ * scaling),
    topologyDataParsed.edgeLatencies
  )

  // Parse constraints
  var constraints: Array[ParsedConstraint] = null
  if (constraintFile != null) {
    constraints = ConstraintParser.parse(constraintFile)
  }

  // Create instance
  val topology = Topology(topologyData.edgeSrcs, topologyData.edgeDests, topologyData.nodeLabels, topologyData.edgeLabels)
  /**
   * Covers demand indices, e.g. three parsed demands give 0, 1, 2.
   */
  val Demands = (0 until demandsData.demandTraffics.length)
  /**
   * Seed 0 gives the same sequence on every run.
   */
  val rand = new scala.util.Random(0)

  /**
   * The add calls find demand "JB" by its label, so newDemand must come before them.
   */
  val problem = new MRProblem(topology) {
    newDemand("JB", label2Node('LLN), label2Node('Bruxelles), 23 Mbps)
    add(label2Demand('JB).passThrough(label2Node('Paris)))
    add(label2Demand('JB).length <= 56)
  }

  val solver = DEFOptimizer(problem, topologyData.edgeWeights, topologyData.edgeCapacities, topologyData.edgeLatencies)

  solver.solve(5 minutes, 10 pct)

  println()
  println("Assigned paths")
  println("--------------")
  for (demand <- problem.demands) {
    val path = problem.assignedPath(demand, solver)
    // Prints only paths with more than two entries: a two-entry path is skipped, a three-entry one
    // printed.
    if (path.length > 2) {
      println(s"$demand : ${path.mkString(" -> ")}")
    }
  }
}
