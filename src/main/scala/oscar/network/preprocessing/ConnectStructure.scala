/*
 * Precomputes all-pairs reachability with one depth-first search per start node over out-edges. It
 * keeps a boolean row per start, so reachable is a constant-time lookup.
 */
package oscar.network.preprocessing

import oscar.defo.utils.Topology

/**
 * Which node reaches which over the directed edges; a node reaches itself.
 */
class ConnectStructure(topology: Topology) {

  private val reach = Array.tabulate(topology.nNodes) { from =>
    val seen = Array.fill(topology.nNodes)(false)
    // Marked first, so every node reaches itself.
    seen(from) = true
    var stack = List(from)
    while (stack.nonEmpty) {
      val node = stack.head
      stack = stack.tail
      // Marking a node when it is pushed keeps it on the stack at most once.
      for (e <- topology.outEdges(node); next = topology.edgeDest(e) if !seen(next)) {
        seen(next) = true
        stack = next :: stack
      }
    }
    seen
  }

  @inline final def reachable(from: Int, to: Int): Boolean = reach(from)(to)
}

object ConnectStructure {
  def apply(topology: Topology): ConnectStructure = new ConnectStructure(topology)
}
