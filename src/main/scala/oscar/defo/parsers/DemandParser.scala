/*
 * Converts between .demands files and DemandsData: parse reads the DEMANDS section through
 * SectionReader, and saveAs writes back the same header and one row per demand.
 */
package oscar.defo.parsers

import oscar.network.parsers.DemandsData
import oscar.util.OutFile

/**
 * Reads and writes .demands files: a DEMANDS section (label src dest bw).
 */
object DemandParser {

  def parse(path: String): DemandsData = {
    val demands = SectionReader.read(path)("DEMANDS")
    // A row that lacks a column throws on lookup, and a field that is not an integer fails in
    // toInt.
    new DemandsData(demands.map(_("label")), demands.map(_("src").toInt), demands.map(_("dest").toInt), demands.map(_("bw").toInt))
  }

  def saveAs(path: String, data: DemandsData): Unit = {
    val out = OutFile(path)
    out.writeln("DEMANDS")
    out.writeln("label src dest bw")
    for (d <- data.Demands) {
      out.writeln(s"${data.demandLabels(d)} ${data.demandSrcs(d)} ${data.demandDests(d)} ${data.demandTraffics(d)}")
    }
    out.close()
  }
}
