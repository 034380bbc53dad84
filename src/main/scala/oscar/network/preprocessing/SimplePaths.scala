package oscar.network.preprocessing

import oscar.defo.utils.{Dijkstra, Topology}

/**
 * nPaths(src)(dest): the number of distinct shortest (equal-cost) paths from src to dest.
 */
class SimplePaths(topology: Topology, weights: Array[Int]) {

  val nPaths: Array[Array[Int]] = Array.ofDim[Int](topology.nNodes, topology.nNodes)

  for (dest <- topology.Nodes) {
    val (pathsTo, distances) = Dijkstra.shortestPathTo(dest, topology, weights)
    // nearest nodes first, so each node's next hops are counted before it
    for (node <- topology.Nodes.sortBy(distances(_))) {
      nPaths(node)(dest) = if (node == dest) 1 else pathsTo(node).map(e => nPaths(topology.edgeDest(e))(dest)).sum
    }
  }
}
