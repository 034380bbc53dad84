/*
 * Builds a directed graph's adjacency once, at construction. Each node's in-edge and out-edge ids
 * come from scanning all edges, so inEdges and outEdges are plain array reads.
 */
package oscar.defo.utils

/**
 * A directed graph: edge e goes from edgeSrc(e) to edgeDest(e). Without labels, the nodes are
 * 0 to the highest id used by an edge.
 */
class Topology(edgeSrcs: Array[Int], edgeDests: Array[Int], val nodeLabels: Array[String], val edgeLabels: Array[String]) {

  /**
   * Without labels, edges (0,3) and (1,2) give a max of 3 and so 4 nodes. The appended -1 makes an
   * edgeless graph 0 nodes instead of failing on an empty max.
   */
  val nNodes: Int = if (nodeLabels != null) nodeLabels.length else (edgeSrcs ++ edgeDests :+ -1).max + 1
  val nEdges: Int = edgeSrcs.length
  val Nodes = 0 until nNodes
  val Edges = 0 until nEdges

  /**
   * Edge ids stay in increasing order in each list.
   */
  private val in = Array.tabulate(nNodes)(n => Edges.filter(edgeDests(_) == n).toArray)
  private val out = Array.tabulate(nNodes)(n => Edges.filter(edgeSrcs(_) == n).toArray)

  @inline final def edgeSrc(edge: Int): Int = edgeSrcs(edge)
  @inline final def edgeDest(edge: Int): Int = edgeDests(edge)
  @inline final def inEdges(node: Int): Array[Int] = in(node)
  @inline final def outEdges(node: Int): Array[Int] = out(node)
}

object Topology {
  def apply(edgeSrcs: Array[Int], edgeDests: Array[Int]): Topology = new Topology(edgeSrcs, edgeDests, null, null)

  def apply(edgeSrcs: Array[Int], edgeDests: Array[Int], nodeLabels: Array[String], edgeLabels: Array[String]): Topology = {
    new Topology(edgeSrcs, edgeDests, nodeLabels, edgeLabels)
  }

  def apply(edges: Array[(Int, Int)]): Topology = apply(edges.map(_._1), edges.map(_._2))
}
