/*
 * Runs the TestOnline program and checks the shape of its output: a ratio line first, then 1000
 * failure lines and 1001 timing lines, with the last failure line just before the final line.
 */
package oscar.weasel

import org.junit.Assert._
import org.junit.Test
import oscar.ProgramRunner

class TestOnlineTest {

  @Test def simulatesThousandFailures(): Unit = {
    val data = "data/topologies/defo/synth100_opt_hard"
    val (_, out) = ProgramRunner.run("oscar.weasel.TestOnline", data + ".graph", data + ".demands")
    val lines = out.split("\n").filter(_.nonEmpty)
    assertEquals("7 / 31 = 0.22580645161290322", lines(0))
    assertEquals(1000, lines.count(_.startsWith("failure ")))
    assertEquals(1001, lines.count(_.matches("time: \\d+ ms")))
    assertEquals("failure 1000", lines(lines.length - 2))
  }
}
