/*
 * Tests the local-search solver on the synth100 data. Each test builds a fresh solver with its
 * initial solution, changes it, and compares the rates it keeps with those that checkSolution
 * recomputes from the paths. checkedRates captures the standard output of checkSolution and parses
 * its first line as numbers separated by spaces.
 */
package oscar.weasel

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test
import oscar.defo.core.DEFOInstance
import oscar.defo.parsers.{DemandParser, TopologyParser}
import oscar.defo.utils.Topology

class LSSolverTest {

  private def solver(): LSSolver = {
    val t = TopologyParser.parse("data/topologies/defo/synth100_opt_hard.graph")
    val d = DemandParser.parse("data/topologies/defo/synth100_opt_hard.demands")
    val topology = Topology(t.edgeSrcs, t.edgeDests)
    val s = new LSSolver(new DEFOInstance(topology, t.edgeWeights, d.demandTraffics, d.demandSrcs, d.demandDests, null, null, t.edgeCapacities, t.edgeLatencies))
    s.computeInitialSolution()
    s
  }

  /** The rates checkSolution recomputes from the paths alone, highest first. */
  private def checkedRates(s: LSSolver): Array[Double] = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(s.checkSolution())
    out.toString.split("\n")(0).split(" ").map(_.toDouble)
  }

  @Test def optimizeAddsMiddlepointBelowNinetyPercent(): Unit = {
    val s = solver()
    assertTrue(s.rates.max >= 0.9)
    assertFalse(s.pathlengths.exists(_ > 2))
    s.optimize()
    assertTrue(s.pathlengths.exists(_ > 2))
    assertTrue(s.rates.max < 0.9)
    // Sorted highest first, to match the order of the printed line.
    assertArrayEquals(s.rates.sortBy(-_), checkedRates(s), 1e-9)
  }

  @Test def failedEdgeComesBack(): Unit = {
    val s = solver()
    s.optimize()
    val before = s.rates.clone()
    s.removeEdge(18)
    // Removing link 18 overloads some link; adding it back must restore every rate exactly.
    assertTrue(s.rates.max > 1.0)
    s.addEdge(18)
    assertArrayEquals(before, s.rates, 1e-9)
    s.removeEdge(18)
    s.optimize() // too few demands cross the bottleneck to bring it below 90 %
    assertTrue(s.rates.max >= 0.9)
    assertArrayEquals(s.rates.sortBy(-_), checkedRates(s), 1e-9)
  }
}
