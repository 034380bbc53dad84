/*
 * Trims a network instance to one reachability cluster. It parses the topology and demand files
 * named by `name` and picks the node reachable from the largest number of nodes. It keeps that
 * node's reaching set and renumbers the kept nodes densely. It copies only the edges and demands
 * whose two endpoints both survive, then writes the result back over the input files.
 */
package oscar

import oscar.defo.parsers.{DemandParser, TopologyParser}
import oscar.network.preprocessing.ConnectStructure
import oscar.defo.utils.Topology
import oscar.network.parsers.{DemandsData, TopologyData}

import scala.collection.mutable.ArrayBuffer

object RemoveUnconnected extends App {
  val name = "synth200_unary_hard"
  val inFileTopology = "data/topologies/defo/" + name + ".graph"
  val inFileDemands = "data/topologies/defo/" + name + ".demands"
  val topologyData = TopologyParser.parse(inFileTopology)
  val demandsData = DemandParser.parse(inFileDemands)

  val topology = Topology(topologyData.edgeSrcs, topologyData.edgeDests, topologyData.nodeLabels, topologyData.edgeLabels)
  val connectStruct = ConnectStructure(topology)
  // Set of nodes with which are connected each node
  val nConnected = for (node <- topology.Nodes) yield topology.Nodes.filter(n => connectStruct.reachable(n,node))
  assert(connectStruct.reachable(0,0))
  /**
   * On a tie in set size, `maxBy` returns the first such node in `topology.Nodes` order.
   */
  val maxNode = topology.Nodes.maxBy(n => nConnected(n).size)
  val nodesToKeep: Set[Int] = nConnected(maxNode).toSet
  println("#nodes to remove : " + (topology.nNodes - nodesToKeep.size))
  /**
   * Kept nodes get consecutive ids in their original order; keeping {0,2,3} of five nodes gives
   * 0→0, 2→1, 3→2. Entries for removed nodes stay 0 and are never read, because lookups only
   * happen for kept endpoints.
   */
  val newIds = Array.ofDim[Int](topology.nNodes)
  val nodeLabels = ArrayBuffer[String]()
  val coordinates = ArrayBuffer[(Double, Double)]()
  val edgeLabels = ArrayBuffer[String]()
  val edgeSrcs = ArrayBuffer[Int]()
  val edgeDests = ArrayBuffer[Int]()
  val weights = ArrayBuffer[Int]()
  val capacities = ArrayBuffer[Int]()
  val latencies = ArrayBuffer[Int]()
  val collected = Array.ofDim[Boolean](topology.nNodes, topology.nNodes)
  val demandsLabels = ArrayBuffer[String]()
  val demandsSrcs = ArrayBuffer[Int]()
  val demandsDests = ArrayBuffer[Int]()
  val demandsTraffics = ArrayBuffer[Int]()
  for (nodeId <- topology.Nodes) {
    if (nodesToKeep.contains(nodeId)) {
      val id = nodeLabels.length
      newIds(nodeId) = id
      nodeLabels.append(topologyData.nodeLabels(nodeId))
      coordinates.append(topologyData.nodeCoordinates(nodeId))
    }
  }
  for (edgeId <- topology.Edges) {
    val src = topology.edgeSrc(edgeId)
    val dest = topology.edgeDest(edgeId)
    // Both endpoints must be kept, otherwise `newIds` would map a removed endpoint to id 0.
    if (nodesToKeep.contains(src) && nodesToKeep.contains(dest)) {
      edgeLabels.append(topologyData.edgeLabels(edgeId))
      edgeSrcs.append(newIds(src))
      edgeDests.append(newIds(dest))
      weights.append(topologyData.edgeWeights(edgeId))
      capacities.append(topologyData.edgeCapacities(edgeId))
      latencies.append(topologyData.edgeLatencies(edgeId))
    }
  }
  for (demandId <- demandsData.Demands) {
    val src = demandsData.demandSrcs(demandId)
    val dest = demandsData.demandDests(demandId)
    // Demands follow the same rule as edges, so every kept demand refers to renumbered nodes that
    // exist.
    if (nodesToKeep.contains(src) && nodesToKeep.contains(dest)) {
      demandsLabels.append(demandsData.demandLabels(demandId))
      demandsSrcs.append(newIds(src))
      demandsDests.append(newIds(dest))
      demandsTraffics.append(demandsData.demandTraffics(demandId))
    }
  }
  val filteredTopologyData = new TopologyData(
    nodeLabels.toArray, coordinates.toArray,
    edgeLabels.toArray, edgeSrcs.toArray, edgeDests.toArray,
    weights.toArray, capacities.toArray, latencies.toArray
  )
  val filteredDemandsData = new DemandsData(demandsLabels.toArray, demandsSrcs.toArray, demandsDests.toArray, demandsTraffics.toArray)
  // Saves to the same paths that were read, so the originals are replaced and a rerun starts from
  // the filtered data.
  TopologyParser.saveAs(inFileTopology, filteredTopologyData)
  DemandParser.saveAs(inFileDemands, filteredDemandsData)

}
