/*
 * Derives an integer latency for each edge from the straight-line distance between its endpoints'
 * coordinates. The topology is then saved, with every other field reused unchanged, to the same
 * file it was read from.
 */
package oscar

import oscar.defo.parsers.TopologyParser
import oscar.defo.utils.Topology
import oscar.network.parsers.TopologyData

object LatencyGenerator extends App {
  val in = "data/topologies/defo/synth500_unary_hard.graph"
  val out = "data/topologies/defo/synth500_unary_hard.graph"

  val topologyData = TopologyParser.parse(in)
  val topology = Topology(topologyData.edgeSrcs, topologyData.edgeDests)

  val edgeDistances = Array.tabulate(topology.nEdges) { e =>
    val src = topology.edgeSrc(e)
    val dest = topology.edgeDest(e)
    val (x1, y1) = topologyData.nodeCoordinates(src)
    val (x2, y2) = topologyData.nodeCoordinates(dest)

    // Scaling by 10000 before truncating to Int keeps small coordinate differences from collapsing
    // to zero.
    val dx = (x1 - x2) * 10000
    val dy = (y1 - y2) * 10000
    math.sqrt(dx * dx + dy * dy).toInt
  }
  val sortedEdges = topology.Edges.sortBy(edgeDistances)

  val maxDistances = edgeDistances.max
  /**
   * k is a twentieth of the longest distance; e.g. max 4000 gives k 200, and an edge of 1500 gets
   * 1500/200+1 = 8. A longest distance below 20 makes k zero and the integer division throws.
   */
  val k = maxDistances / 20
  val latencies = edgeDistances.map(_ / k + 1)

  val outData = new TopologyData(
    topologyData.nodeLabels,
    topologyData.nodeCoordinates,
    topologyData.edgeLabels,
    topologyData.edgeSrcs,
    topologyData.edgeDests,
    topologyData.edgeWeights,
    topologyData.edgeCapacities,
    latencies
  )

  TopologyParser.saveAs(out, outData)
}
