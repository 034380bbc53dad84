package oscar.network.utils.parsers

import oscar.defo.parsers.SectionReader
import oscar.defo.utils.Topology

case class CiscoNode(descr: String, coord: (Double, Double))
case class CiscoEdge(src: Int, dest: Int, bw: Int)

/**
 * Reads .cisco files: NODES (descr x y), EDGES (src dest weight bw delay) and DEMANDS
 * (src dest bw) sections, in the layout of .graph files. Demands between the same pair are summed
 * into the traffic matrix.
 */
object CiscoParser {

  def parse(path: String): (Topology, Array[CiscoNode], Array[CiscoEdge], Array[Int], Array[Double], Array[Array[Double]]) = {
    val sections = SectionReader.read(path)
    val nodes = sections("NODES").map(n => CiscoNode(n("descr"), (n("x").toDouble, n("y").toDouble)))
    val edgeRows = sections("EDGES")
    val edges = edgeRows.map(e => CiscoEdge(e("src").toInt, e("dest").toInt, e("bw").toInt))
    val tm = Array.fill(nodes.length, nodes.length)(0.0)
    for (d <- sections("DEMANDS")) tm(d("src").toInt)(d("dest").toInt) += d("bw").toDouble
    val topology = Topology(edges.map(_.src), edges.map(_.dest), nodes.map(_.descr), edges.indices.map(e => s"edge_$e").toArray)
    (topology, nodes, edges, edgeRows.map(_("weight").toInt), edgeRows.map(_("delay").toDouble), tm)
  }
}
