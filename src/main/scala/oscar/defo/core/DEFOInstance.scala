package oscar.defo.core

import oscar.defo.modeling.DEFOConstraint
import oscar.defo.utils.Topology

/**
 * A traffic-engineering instance: per-edge weights, capacities (kbit/s) and latencies, and per-demand
 * traffic (kbit/s), source and destination, with the demands' and the topology's constraints.
 */
class DEFOInstance(val topology: Topology, val weights: Array[Int], val demandTraffics: Array[Int], val demandSrcs: Array[Int], val demandDests: Array[Int],
    demandConstraints: Array[Array[DEFOConstraint]], topologyConstraints: Array[DEFOConstraint], val capacities: Array[Int], val latencies: Array[Int])
