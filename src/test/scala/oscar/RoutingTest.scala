/*
 * Tests topology parsing and the equal-cost routing structure. The first test runs the Parser
 * program on two intra files and parses the graph and demands files it writes. The other tests
 * query one ECMPStructure, built over a five-link graph, by link, by node pair and by segment.
 */
package oscar

import oscar.defo.parsers.{DemandParser, TopologyParser}
import oscar.defo.utils.Topology
import oscar.network.preprocessing.ECMPStructure
import org.junit.Assert._
import org.junit.Test

class RoutingTest {

  @Test def parserWritesGraphAndDemandsFromIntraFiles(): Unit = {
    val base = "data/topologies/rocketfuel/6461/"
    val (dir, _) = ProgramRunner.run("oscar.Parser", base + "latencies.intra", base + "weights.intra")
    val topology = TopologyParser.parse(dir.resolve(base + "6461.graph").toString)
    assertEquals(6, topology.nodeLabels.length)
    assertEquals("Paris,+France1", topology.nodeLabels(0))
    assertEquals((0, 1, 100, 4), (topology.edgeSrcs(0), topology.edgeDests(0), topology.edgeWeights(0), topology.edgeLatencies(0)))
    // The unused London-Frankfurt links score lowest and get the small capacity.
    assertArrayEquals(Array.fill(12)(10000000) ++ Array(2400000, 2400000), topology.edgeCapacities)
    val demands = DemandParser.parse(dir.resolve(base + "6461.demands").toString)
    assertEquals(36, demands.demandTraffics.length)
    assertEquals((0, 1), (demands.demandSrcs(1), demands.demandDests(1)))
    assertEquals(0, demands.demandTraffics(7))
    assertTrue(demands.demandTraffics(1) > 0)
  }

  // 0 -> 1 -> 3 and 0 -> 2 -> 3 cost the same, then 3 -> 4; node 5 has no link.
  private val topology = Topology(Array(0, 0, 1, 2, 3), Array(1, 2, 3, 3, 4), Array("a", "b", "c", "d", "e", "f"), null)
  /**
   * All weights are 1; the third array gives link latencies 1, 5, 2, 1 and 3, which the latency
   * checks below rely on.
   */
  private val ecmp = ECMPStructure(topology, Array(1, 1, 1, 1, 1), Array(1, 5, 2, 1, 3))

  @Test def ecmpSplitsEvenlyOverEqualCostPaths(): Unit = {
    assertEquals(Set(0, 1, 2, 3, 4), ecmp.links(0, 4).toSet)
    // Each equal-cost branch carries half of the traffic from 0 to 4, and link 4, where the two
    // paths join after node 3, carries all of it.
    assertEquals(Seq(0.5, 0.5, 0.5, 0.5, 1.0), (0 to 4).map(ecmp.flow(0)(4)(_)))
    assertArrayEquals(ecmp.links(0, 4), ecmp.links(0)(4))
    assertEquals(Set((0, 1), (0, 3), (0, 4)), ecmp.segments(0).toSet)
    assertEquals(Set((3, 4), (0, 4), (1, 4), (2, 4)), ecmp.segments(4).toSet)
  }

  @Test def ecmpLatencyIsTheWorstUsedPathAndUnreachablePairsAreEmpty(): Unit = {
    // Latency is the worst used path: links 1, 3 and 4 give 5 + 1 + 3 = 9, against 1 + 2 + 3 = 6
    // through node 1.
    assertEquals(9, ecmp.latency(0)(4))
    assertEquals(4, ecmp.latency(2)(4))
    // Links go one way only, so nothing leads from 4 back to 0.
    assertEquals(0, ecmp.links(4, 0).length)
    assertEquals(0, ecmp.links(0)(5).length)
    assertEquals(0.0, ecmp.flow(0, 5, 0), 0.0)
  }
}
