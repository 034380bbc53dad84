package oscar.defo

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import oscar.ProgramRunner
import oscar.defo.modeling.MRProblem
import oscar.defo.utils.Topology

class DEFOptimizerTest {

  @Test def testLolRoutesJBThroughParis(): Unit = {
    val data = "data/topologies/defo/sp_real_hard"
    val (_, out) = ProgramRunner.run("oscar.defo.TestLol", data + ".graph", data + ".demands", data + ".constraints")
    assertTrue(out, out.contains("Assigned paths") && out.contains("JB : LLN -> Paris -> Bruxelles"))
  }

  // a triangle A, B, C: unit weights, capacities 1000, so A -> C takes link A C
  val triangle = Topology(Array(0, 1, 1, 2, 0, 2), Array(1, 0, 2, 1, 2, 0), Array("A", "B", "C"), null)
  val ones = Array.fill(6)(1)

  def routes(problem: MRProblem, maxLoad: Int): Seq[String] = {
    val optimizer = DEFOptimizer(problem, ones, Array.fill(6)(1000), ones)
    optimizer.solve(10000, maxLoad)
    problem.demands.map(problem.assignedPath(_, optimizer).mkString(" "))
  }

  @Test def passThroughForcesTheNodeAndATooShortCapLeavesNoRoute(): Unit = {
    for ((cap, expected) <- Seq((3, "A B C"), (2, ""))) {
      val problem = new MRProblem(triangle) {
        val d = newDemand("d", 0, 2, 100)
        add(d.passThrough(label2Node('B)))
        add(d.length <= cap)
      }
      assertEquals(Seq(expected), routes(problem, 0))
    }
  }

  @Test def shortestPathsFirstThenOneDemandLeavesTheHotLink(): Unit = {
    // both demands on link A C: 120 %
    val problem = new MRProblem(triangle) {
      newDemand("d1", 0, 2, 600)
      newDemand("d2", 0, 2, 600)
    }
    assertEquals(Seq("A C", "A C"), routes(problem, 200))
    // one demand through B: 60 % on every link used, and nothing lower exists
    assertEquals(Seq("A B C", "A C"), routes(problem, 0).sorted)
  }
}
