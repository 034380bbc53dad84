/*
 * Runs the Run program on synthetic data and reads the initial and final max load from its output;
 * the load must fall from above 120 to at most 90.
 */
package oscar.network

import org.junit.Assert.assertTrue
import org.junit.Test
import oscar.ProgramRunner

class RunTest {

  @Test def searchesDownToNinetyPercent(): Unit = {
    val dir = "data/topologies/rocketfuel/synth100/"
    val (_, output) = ProgramRunner.run("oscar.network.Run", dir + "synth100A.graph", dir + "synth100.demands")
    def load(what: String) = ("(?m)^" + what + " max load +: (\\d+)").r.findFirstMatchIn(output).get.group(1).toInt
    assertTrue(output, load("initial") > 120 && load("final") <= 90)
  }
}
