/*
 * Checks pass-through constraints in two ways. One runs the RemoveOverConstrained program on a
 * copy of a data set and reads back what it discards and what it rewrites. The other posts
 * PassThroughSeq and Visit on a small path variable. The helper fails builds a new store on each
 * call, so the cases in the last test share no state.
 */
package oscar

import oscar.cp._
import oscar.defo.parsers.{ConstraintParser, ParsedPassThrough}
import oscar.network.constraints.paths.{PassThroughSeq, Visit}
import oscar.network.core.{IncrPathVar, NetworkStore}
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class RemoveOverConstrainedTest {

  @Test def discardsConstraintsNoPathCanMeet(): Unit = {
    val base = "data/topologies/defo/synth100_opt_hard"
    // ProgramRunner copies the three files under the same relative paths into a temporary
    // directory, so the rewritten constraints file is read from dir and not from the source tree.
    val (dir, output) = ProgramRunner.run("oscar.RemoveOverConstrained", base + ".graph", base + ".demands", base + ".constraints")
    assertEquals(Seq("'demand_7", "'demand_30"), output.split("\n").filter(_.startsWith("discard ")).map(_.stripPrefix("discard ")).toSeq)
    val kept = Source.fromFile(dir.resolve(base + ".constraints").toFile).getLines().toList
    assertEquals(List("PassThrough demand_0 Paris", "PassThrough demand_2 Paris | London Brussels"), kept)
  }

  @Test def parserKeepsSetsInOrder(): Unit = {
    val pass = ConstraintParser.parse("data/topologies/defo/synth100_opt_hard.constraints")(2).asInstanceOf[ParsedPassThrough]
    assertEquals('demand_7, pass.demand)
    assertEquals(Seq(Seq('Paris), Seq('Zurich), Seq('Vienna)), pass.sets.map(_.toSeq).toSeq)
  }

  /** Whether a path from 0 to 4 visiting `visits` fails under PassThroughSeq({1, 3} then {2}). */
  private def fails(maxLength: Int, visits: Int*): Boolean = {
    implicit val store: NetworkStore = new NetworkStore(Strong)
    val path = IncrPathVar(0, 4, 5, "path")
    store.add(path.length <= maxLength)
    val outcomes = store.add(new PassThroughSeq(path, Array(Array(1, 3), Array(2)))) +: visits.map(n => store.add(new Visit(path, n)))
    // Only the outcome of the last posting is checked. Once the store has failed, add keeps
    // returning Failure, so a failure at any earlier Visit also shows here.
    outcomes.last == Failure
  }

  @Test def passThroughSeqNeedsTheSetsInOrderAndRoomForThem(): Unit = {
    assertFalse(fails(5, 3, 2, 4))
    // Visiting 2 before 1 or 3 breaks the order in which the sets must be met.
    assertTrue(fails(5, 2, 1, 4))
    assertFalse(fails(4, 1))
    assertTrue(fails(3, 2))
  }
}
