package oscar.defo.parsers

import scala.io.Source

/**
 * Reads the section layout shared by .graph and .demands files: a section name line, a line
 * naming the columns, then one row a line up to a blank line. Quoted fields lose their quotes.
 */
private[oscar] object SectionReader {

  private val Field = "\"[^\"]*\"|\\S+".r

  /** Each section's rows, as maps from column name to field. */
  def read(path: String): Map[String, Array[Map[String, String]]] = {
    val source = Source.fromFile(path)
    val lines = try source.getLines().map(_.trim).toArray finally source.close()
    var sections = Map[String, Array[Map[String, String]]]()
    var i = 0
    while (i < lines.length) {
      if (lines(i).isEmpty) i += 1
      else {
        val name = lines(i)
        val columns = lines(i + 1).split("\\s+")
        i += 2
        val start = i
        while (i < lines.length && lines(i).nonEmpty) i += 1
        val rows = lines.slice(start, i).map(line => columns.zip(Field.findAllIn(line).map(_.stripPrefix("\"").stripSuffix("\"")).toSeq).toMap)
        sections += name -> rows
      }
    }
    sections
  }
}
