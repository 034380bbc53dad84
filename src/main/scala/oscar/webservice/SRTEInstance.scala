/*
 * Gathers parsed network data into one instance: a topology built only from edge sources and
 * destinations, per-edge weights, capacities and latencies, and per-demand traffic, sources and
 * destinations. Both companion factories copy these arrays straight from the parsed data. The
 * three-argument form builds the same instance as the two-argument one.
 */
package oscar.webservice

import oscar.network.parsers.TopologyData
import oscar.network.parsers.DemandsData
import oscar.defo.utils.Topology

class SRTEInstance (
  val topology: Topology,
  val weights: Array[Int],
  val demandTraffics: Array[Int],
  val demandSrcs: Array[Int],
  val demandDests: Array[Int],
  val capacities: Array[Int],
  val latencies: Array[Int]) {
    
}

object SRTEInstance {
  def apply(topologyData: TopologyData, demandsData: DemandsData) = {
    // Only edge endpoints are passed, so node and edge labels are not given, unlike the
    // four-argument call in TestOnline.
    val topology = Topology(topologyData.edgeSrcs, topologyData.edgeDests)
    new SRTEInstance(
        topology,
        topologyData.edgeWeights,
        demandsData.demandTraffics,
        demandsData.demandSrcs,
        demandsData.demandDests,
        topologyData.edgeCapacities,
        topologyData.edgeLatencies
    )
  }
  def apply(topologyData: TopologyData, demandsData: DemandsData, constraintsData: Any) = {
    val topology = Topology(topologyData.edgeSrcs, topologyData.edgeDests)
    new SRTEInstance(
        topology,
        topologyData.edgeWeights,
        demandsData.demandTraffics,
        demandsData.demandSrcs,
        demandsData.demandDests,
        topologyData.edgeCapacities,
        topologyData.edgeLatencies
    )
  }
}
