package oscar.defo.parsers

import scala.io.Source

abstract class ParsedConstraint

/** The demand's path meets a node of sets(0), later one of sets(1), and so on. */
class ParsedPassThrough(val demand: Symbol, val sets: Array[Array[Symbol]]) extends ParsedConstraint

/**
 * Reads .constraints files, one constraint a line: `PassThrough <demand> <node> <node> | <node>`,
 * sets split by `|`, nodes by spaces.
 */
object ConstraintParser {

  def parse(path: String): Array[ParsedConstraint] = {
    val source = Source.fromFile(path)
    try source.getLines().map(_.trim).filter(_.nonEmpty).map(constraint).toArray finally source.close()
  }

  private def constraint(line: String): ParsedConstraint = line.split("\\s+", 3) match {
    case Array("PassThrough", demand, sets) =>
      new ParsedPassThrough(Symbol(demand), sets.split("\\|").map(set => set.trim.split("\\s+").map(Symbol(_))))
  }
}
