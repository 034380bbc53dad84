/*
 * Stand-in for the OutFile helper of the outside utility library the programs were written
 * against (not served by any registry): a text file written line by line.
 */
package oscar.util

import java.io.PrintWriter

class OutFile(path: String) {
  private val writer = new PrintWriter(path)

  def writeln(s: String): Unit = writer.println(s)

  def writeln(): Unit = writer.println()

  def close(): Unit = writer.close()
}

object OutFile {
  def apply(path: String): OutFile = new OutFile(path)
}
