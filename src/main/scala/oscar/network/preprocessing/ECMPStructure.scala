package oscar.network.preprocessing

import oscar.defo.utils.Topology
import oscar.ls.preprocessing.ForwardingGraphs

import scala.collection.mutable.ArrayBuffer

/**
 * The ECMP forwarding of every (from, to) pair: the links it uses, the share of traffic on each,
 * its worst-case latency, and for each link the pairs whose forwarding uses it.
 */
class ECMPStructure(topology: Topology, paths: Array[Array[Array[Int]]], flows: Array[Array[Array[Double]]], latencies: Array[Int]) extends ForwardingGraphs(paths, flows) {

  /** links(from)(to): the links used from `from` to `to`. */
  final def links(from: Int): Array[Array[Int]] = paths(from)

  /** flow(from)(to)(link): the share of traffic from `from` to `to` on `link`. */
  final def flow(from: Int): Array[Array[Double]] = flows(from)

  /** latency(from)(to): the highest latency over the ECMP paths from `from` to `to`. */
  lazy val latency: Array[Array[Int]] = Array.tabulate(topology.nNodes, topology.nNodes) { (from, to) =>
    ForwardingGraphs.computeLatency(topology, paths(from)(to), from, to, latencies)
  }

  /** segments(e): the (from, to) pairs whose forwarding uses link e. */
  lazy val segments: Array[Array[(Int, Int)]] = {
    val pairs = Array.fill(topology.nEdges)(ArrayBuffer[(Int, Int)]())
    for (from <- topology.Nodes; to <- topology.Nodes; link <- paths(from)(to)) pairs(link) += ((from, to))
    pairs.map(_.toArray)
  }
}

object ECMPStructure {
  def apply(topology: Topology, weights: Array[Int], latencies: Array[Int]): ECMPStructure = {
    val (paths, flows) = ForwardingGraphs.computePathsAndFlows(topology, weights)
    new ECMPStructure(topology, paths, flows, latencies)
  }
}
