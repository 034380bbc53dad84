/*
 * Reads a topology, its demands and its pass-through constraints from three files named after one
 * instance. For each constraint it builds a separate constraint model for that demand alone and
 * searches for one path. It then rewrites the constraint file, keeping only the constraints that
 * found a path. Demand and node symbols are turned into indices through two maps built from the
 * parsed labels. The check method reads the topology, the demand data and both preprocessing
 * structures as fields, so they must be initialized before the loop runs.
 */
package oscar

import oscar.cp.{CPIntVar, Strong}
import oscar.cp.core.Constraint
import oscar.network.constraints.paths._
import oscar.defo.parsers.{ConstraintParser, DemandParser, ParsedPassThrough, TopologyParser}
import oscar.network.preprocessing.{ConnectStructure, ECMPStructure}
import oscar.defo.utils.Topology
import oscar.network.core.{IncrPathVar, NetworkStore}
import oscar.network.search.IncrPathBranchingSingle
import oscar.util.OutFile

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

object RemoveOverConstrained extends App {
  // Load topology
  val name = "synth100_opt_hard"

  val topologyFile = s"data/topologies/defo/$name.graph"
  val demandsFile = s"data/topologies/defo/$name.demands"
  val constraintFile = s"data/topologies/defo/$name.constraints"

  val topologyData = TopologyParser.parse(topologyFile)
  val demandsData = DemandParser.parse(demandsFile)
  val constraints = ConstraintParser.parse(constraintFile)

  val topology = Topology(topologyData.edgeSrcs, topologyData.edgeDests, topologyData.nodeLabels, topologyData.edgeLabels)

  val reachStruct = ConnectStructure(topology)
  val ecmpStruct = ECMPStructure(topology, topologyData.edgeWeights, topologyData.edgeLatencies)

  val Demands = 0 until demandsData.demandTraffics.length

  val symbolToDemands = mutable.Map[Symbol, Int]()
  for(i <- Demands) symbolToDemands += Symbol(demandsData.demandLabels(i)) -> i

  val symbolToNodes = mutable.Map[Symbol, Int]()
  for(i <- topology.Nodes) symbolToNodes += Symbol(topologyData.nodeLabels(i)) -> i

  val filtered = new Array[Boolean](constraints.length)
  for (c <- 0 until constraints.length) {
    // Every parsed constraint must be a pass-through; any other kind makes this cast throw.
    val pass = constraints(c).asInstanceOf[ParsedPassThrough]
    // A demand or node label that has no entry in the maps makes the lookup throw instead of being
    // discarded.
    val demand = symbolToDemands(pass.demand)
    val sets = pass.sets.map(nodes => nodes.map(n => symbolToNodes(n)))

    // The && short-circuits, so a demand with zero traffic is discarded without solving; for
    // example, traffic 0 gives false and prints "discard".
    val success = demandsData.demandTraffics(demand) > 0 && placeConstrainedDemand(demand, sets)
    filtered(c) = success
    if (!success) println("discard " + pass.demand)
  }

  // Rewrite the constraint file with only the satisfiable constraints
  val outFile = OutFile(constraintFile)
  var i = 0
  while (i < filtered.length) {
    if (filtered(i)) {
      val constraint = constraints(i).asInstanceOf[ParsedPassThrough]
      val label = constraint.demand.name
      // Each node set is written space-separated and sets are joined by " | ", so sets [[a, b],
      // [c]] give "a b | c".
      val firewallString = constraint.sets.map(nodes => nodes.map(node => node.name).mkString(" ")).mkString(" | ")
      outFile.writeln(s"PassThrough $label $firewallString")
      println(s"PassThrough $label $firewallString")
    }
    i += 1
  }
  outFile.close()

  @inline
  private def placeConstrainedDemand(demand: Int, sets: Array[Array[Int]]) = {
    val src = demandsData.demandSrcs(demand)
    val dest = demandsData.demandDests(demand)

    // A fresh solver for each demand keeps one demand's variables and constraints from affecting
    // another.
    val solver = new NetworkStore(Strong)
    solver.silent = true
    val path = IncrPathVar(src, dest, topology.nNodes, s"Path($src => $dest)")(solver)
    // There is one flow variable per edge, each ranging from 0 to this demand's traffic.
    val flows = Array.fill(topology.nEdges)(CPIntVar(0, demandsData.demandTraffics(demand))(solver))
    val allConstraints = ArrayBuffer[Constraint]()
    allConstraints.append(path.length <= 4)
    allConstraints.append(new CanReach(path, reachStruct))
    allConstraints.append(new DAGPath(path, flows, ecmpStruct))
    allConstraints.append(new SegmentToNetwork(path, flows, ecmpStruct, demandsData.demandTraffics(demand)))
    allConstraints.append(new NetworkToSegment(path, flows, ecmpStruct, demandsData.demandTraffics(demand)))

    allConstraints.append(new PassThroughSeq(path, sets))

    // Stepping to the destination scores Int.MinValue, the lowest Int; any other next node scores
    // the number of ECMP links from the last visited node.
    solver.search(new IncrPathBranchingSingle(path, valueHeuristic = (p, to) => {
      val from = p.lastVisited
      if (to == p.destId) Int.MinValue
      else ecmpStruct.links(from, to).size
    }))

    var success = false
    solver.onSolution {
      success = true
    }
    solver.add(allConstraints)
    // The search stops after one solution, so success only records whether a path exists.
    solver.start(1)

    success
  }
}
