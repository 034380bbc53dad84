package oscar.defo.parsers

import oscar.network.parsers.TopologyData
import oscar.util.OutFile

/**
 * Reads and writes .graph files: a NODES section (label x y) and an EDGES section
 * (label src dest weight bw delay). Columns are found by name, so an EDGES section with no label
 * column and a decimal delay, as Parser writes it, also reads.
 */
object TopologyParser {

  def parse(path: String): TopologyData = {
    val sections = SectionReader.read(path)
    val nodes = sections("NODES")
    val edges = sections("EDGES")
    new TopologyData(
      nodes.map(_("label")),
      nodes.map(n => (n("x").toDouble, n("y").toDouble)),
      edges.indices.map(e => edges(e).getOrElse("label", s"edge_$e")).toArray,
      edges.map(_("src").toInt),
      edges.map(_("dest").toInt),
      edges.map(_("weight").toInt),
      edges.map(_("bw").toInt),
      edges.map(_("delay").toDouble.round.toInt)
    )
  }

  def saveAs(path: String, data: TopologyData): Unit = {
    val out = OutFile(path)
    out.writeln("NODES")
    out.writeln("label x y")
    for (n <- data.nodeLabels.indices) {
      val (x, y) = data.nodeCoordinates(n)
      out.writeln(s"${data.nodeLabels(n)} $x $y")
    }
    out.writeln()
    out.writeln("EDGES")
    out.writeln("label src dest weight bw delay")
    for (e <- data.edgeSrcs.indices) {
      out.writeln(s"${data.edgeLabels(e)} ${data.edgeSrcs(e)} ${data.edgeDests(e)} ${data.edgeWeights(e)} ${data.edgeCapacities(e)} ${data.edgeLatencies(e)}")
    }
    out.close()
  }
}
