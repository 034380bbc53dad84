package oscar.defo.utils

import oscar.network.utils.BinaryHeap

object Dijkstra {

  /**
   * Shortest paths from every node to dest: for each node, its out-edges that start a shortest
   * path to dest (none for dest itself and for nodes that cannot reach it), and its distance to
   * dest (Int.MaxValue when unreachable).
   */
  def shortestPathTo(dest: Int, topology: Topology, weights: Array[Int]): (Array[List[Int]], Array[Int]) = {
    val distances = Array.fill(topology.nNodes)(Int.MaxValue)
    val done = Array.fill(topology.nNodes)(false)
    val queue = new BinaryHeap[Int](topology.nNodes)
    distances(dest) = 0
    queue.enqueue(0, dest)
    while (!queue.isEmpty) {
      val node = queue.dequeue()
      if (!done(node)) {
        done(node) = true
        for (edge <- topology.inEdges(node)) {
          val src = topology.edgeSrc(edge)
          val distance = distances(node) + weights(edge)
          if (distance < distances(src)) {
            distances(src) = distance
            queue.enqueue(distance, src)
          }
        }
      }
    }
    val pathsTo = Array.tabulate(topology.nNodes) { node =>
      if (node == dest || distances(node) == Int.MaxValue) Nil
      else topology.outEdges(node).toList.filter(e => {
        val next = distances(topology.edgeDest(e))
        next != Int.MaxValue && next + weights(e) == distances(node)
      })
    }
    (pathsTo, distances)
  }
}
