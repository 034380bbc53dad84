/*
 * Runs the TestApp program on one instance file and parses the graph and demands files it writes
 * next to the copy. There must be one demand for each ordered pair of distinct nodes.
 */
package oscar

import org.junit.Assert.assertEquals
import org.junit.Test
import oscar.defo.parsers.{DemandParser, TopologyParser}

class TestAppTest {

  @Test def convertsCiscoInstanceToGraphAndDemands(): Unit = {
    val (dir, _) = ProgramRunner.run("oscar.TestApp", "data/topologies/paper/sp_real_uniform.cisco")
    val base = dir.resolve("data/topologies/paper/sp_real_uniform").toString
    val topology = TopologyParser.parse(base + ".graph")
    assertEquals(Seq("N1", "N2", "N3", "N4"), topology.nodeLabels.toSeq)
    assertEquals(Seq(3, 3, 1, 1, 4, 4, 4, 4), topology.edgeLatencies.toSeq)
    val demands = DemandParser.parse(base + ".demands")
    // The 12 ordered pairs are grouped by source, which is the order the traffics below follow.
    val pairs = for (s <- 0 until 4; d <- 0 until 4 if s != d) yield (s, d)
    assertEquals(pairs, demands.demandSrcs.toSeq.zip(demands.demandDests))
    assertEquals(Seq(0, 0, 1500, 0, 800, 0, 0, 0, 0, 450, 0, 0), demands.demandTraffics.toSeq)
  }
}
