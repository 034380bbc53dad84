package oscar.defo.gurobi

import org.junit.Assert.assertTrue
import org.junit.Test
import oscar.ProgramRunner

class GurobiModelsTest {

  /** Without a licence Gurobi refuses with its own message; with one the model is solved. */
  @Test def modelsStartAndReachGurobi(): Unit = {
    val defo = "data/topologies/defo/rf3967_real_hard"
    for ((main, files) <- Seq("MultiMaxFlow" -> Seq(defo + ".graph", defo + ".demands"),
                              "MultiMaxFlowOld" -> Seq("data/topologies/paper/backbone25_opt_hard.cisco"))) {
      val (_, output) = ProgramRunner.run(false, "oscar.defo.gurobi." + main, files: _*)
      assertTrue(output, output.contains("No Gurobi license found") || output.contains("Obj:"))
    }
  }
}
