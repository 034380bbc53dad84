package oscar.ls.preprocessing

import oscar.defo.utils.Dijkstra
import oscar.defo.utils.Topology
import oscar.network.utils.BinaryHeap
import scala.collection.mutable.{Map => MMap}

/** Contains paths and flows for all routers given a Topology and a weight per Edge.
  *
  * It is possible to ask the list of Edges for taking traffic from r0 to r1, and the percentage of this traffic that goes through a
  * given link.
  */
class ForwardingGraphs(paths: Array[Array[Array[Int]]], flows: Array[Array[Array[Double]]]) {

  /** Returns the list of Edges to go from one source to a destination. */
  final def links(segmentSrc: Int, segmentDest: Int): Array[Int] = {
    paths(segmentSrc)(segmentDest)
  }

  /** Returns the percentage of traffic on given link when going from source to destination. */
  final def flow(segmentSrc: Int, segmentDest: Int, linkId: Int): Double = {
    flows(segmentSrc)(segmentDest)(linkId)
  }

  /** Fills the `outedges` and `outflows` arrays from `src` to `dest` for a traffic of `bw` and returns the number of links set in `outedges`. outedges and outflows are left untouched after
    * indice `returned number of links` therefore their size can exceed this number.
    */
  final def fillEdgesAndFlows(src: Int, dest: Int, bw: Long, outedges: Array[Int], outflows: Array[Double]): Int = {
    // Both output arrays must hold at least es.length entries or the copy and writes throw. With
    // bw = 100 and a flow of 0.5 on an edge, its slot gets 50.0.
    val es = paths(src)(dest)
    System.arraycopy(es, 0, outedges, 0, es.length) // outedges = paths(src)(dest)
    var i = es.length
    while (i > 0) {
      i -= 1
      val edge = es(i)
      outflows(i) = bw * flows(src)(dest)(edge) // outflows(i) = bw * flows(src)(dest)(edge)
    }
    es.length
  }

}

/** Allows to built graphs by taking a topology and costs per Edge.
  *
  */
object ForwardingGraphs {

  /** Builds a forwarding graph
    *
    */
  def apply(topology: Topology, weights: Array[Int]): ForwardingGraphs = {
    val (paths, flows) = computePathsAndFlows(topology, weights)

    new ForwardingGraphs(paths, flows)
  }

  def computeLatency(topology: Topology, edges: Array[Int], source: Int, dest: Int, latencies: Array[Int]): Int = {
    def memoize(f: ((Int, Int)) => Int) = {
      val results = MMap[(Int, Int), Int]()
      (in: (Int, Int)) =>
        results.getOrElseUpdate(in, f(in))
    }

    // A lazy val lets the memoized function call itself. The recursion ends only if the chosen
    // edges form no cycle. A node without a chosen out-edge counts as 0.
    lazy val maxLatency: ((Int, Int)) => Int = memoize {
      case (s, d) =>
        if (s == d) { 0 }
        else {
          val outEdges: Array[Int] = topology.outEdges(s).filter(edges.contains(_))
          if (outEdges.isEmpty) {
            0
          } else {
            outEdges.map(e => latencies(e) + maxLatency((topology.edgeDest(e), d))).max
          }
        }
    }

    maxLatency(source, dest)
  }

  def computePathsAndFlows(topology: Topology, weights: Array[Int]): (Array[Array[Array[Int]]], Array[Array[Array[Double]]]) = {
    val paths = Array.ofDim[Array[Int]](topology.nNodes, topology.nNodes)
    val flows = Array.ofDim[Array[Double]](topology.nNodes, topology.nNodes)

    for (destId <- topology.Nodes) {
      // One shortest-path run per destination serves every source.
      val (pathsTo, distances) = Dijkstra.shortestPathTo(destId, topology, weights)

      for (srcId <- topology.Nodes) {
        paths(srcId)(destId) = collectEdges(topology, srcId, destId, pathsTo).toArray
        flows(srcId)(destId) = buildFlow(topology, srcId, pathsTo, distances, topology.nEdges)
      }
    }

    (paths, flows)
  }

  /**
    * Returns the set of edges involved in routing paths from srcId to destId These edges are given by the pathsTo table (previously computed by dijkstra ) which indicates the set of
    * equivalent shortest paths from each node to another (set of edges).
    */
  private def collectEdges(topology: Topology, srcId: Int, destId: Int, pathsTo: Array[List[Int]]): Set[Int] = {
    collectEdges(topology, List[Int](srcId), Set[Int](), pathsTo, destId)
  }

  @scala.annotation.tailrec
  private def collectEdges(topology: Topology, toVisit: List[Int], edges: Set[Int], pathsTo: Array[List[Int]], dest: Int): Set[Int] = {
    if (toVisit.isEmpty) {
      edges
    } else {
      val nextNodeId = toVisit.head
      var nextVisit = toVisit.tail
      var newEdges = edges
      // Nodes reached by several paths are pushed again; the Set keeps each edge once.
      for (edge <- pathsTo(nextNodeId)) {
        newEdges += edge
        nextVisit = topology.edgeDest(edge) :: nextVisit
      }
      collectEdges(topology, nextVisit, newEdges, pathsTo, dest)
    }
  }

  /**
    * @param src
    *   the source of the requests
    * @param pathsTo
    *   the paths toward every prefix (*passed by ref*, not modified)
    * @param distances
    *   the distances to every node (*passed by ref*, not modified)
    * @param nEdges
    *   the number of edges, size of the result
    */
  private def buildFlow(topology: Topology, src: Int, pathsTo: Array[List[Int]], distances: Array[Int], nEdges: Int): Array[Double] = {
    // accumulate
    val flows: Array[Double] = Array.fill(nEdges)(0D)
    val toSend = Array.fill(distances.length)(0D)
    val visited = Array.fill(distances.length)(false)
    val queue = new BinaryHeap[Int](distances.length)
    // The key is the negated distance to the destination, so with smallest-key-first order a node
    // comes out only after every farther node feeding it. Each node is queued once, so its toSend
    // must already hold all incoming traffic when dequeued.
    queue.enqueue(-distances(src), src)
    toSend(src) = 1
    visited(src) = true

    while (!queue.isEmpty) {
      val node = queue.dequeue()
      val nextHops = pathsTo(node)
      // Traffic splits evenly over equal-cost next hops: with 1.0 arriving and two next hops, each
      // edge carries 0.5. The destination has no next hops, so nothing is split there.
      val flow = toSend(node) / nextHops.size
      for (nextHop <- nextHops) {

        val nextDest = topology.edgeDest(nextHop)
        // update the quantity that goes to the next dest
        toSend(nextDest) += flow
        // avoid accumulation errors
        if (toSend(nextDest) > 1D) {
          toSend(nextDest) = 1D
        }
        // update the amount of traffic that goes through the edge
        flows(nextHop) = flow

        // careful not to add the same node multiple times in the queue
        if (!visited(nextDest)) {
          queue.enqueue(-distances(nextDest), nextDest)
          visited(nextDest) = true
        }
      }
    }
    flows
  }

}
