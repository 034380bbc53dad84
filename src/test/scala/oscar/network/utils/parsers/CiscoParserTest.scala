/*
 * Parses one instance file and samples each of the six returned parts: node count and out-links, a
 * node's label and coordinates, an edge's ends and bandwidth, weights, latencies, and
 * traffic-matrix entries.
 */
package oscar.network.utils.parsers

import org.junit.Assert.assertEquals
import org.junit.Test

class CiscoParserTest {

  @Test def readsEdgesAndSumsDemandsIntoTrafficMatrix(): Unit = {
    val (topology, nodes, edges, weights, latencies, tm) = CiscoParser.parse("data/topologies/paper/backbone25_opt_hard.cisco")
    assertEquals(5, topology.nNodes)
    assertEquals(Seq(0, 7, 8), topology.outEdges(0).toSeq)
    assertEquals(("E", (0.5, 0.5)), (nodes(4).descr, nodes(4).coord))
    assertEquals((0, 4, 400), (edges(8).src, edges(8).dest, edges(8).bw))
    assertEquals(Seq(1, 2), Seq(weights(0), weights(8)))
    assertEquals(Seq(1.5, 0.7), Seq(latencies(0), latencies(8)))
    assertEquals(Seq(400.0, 250.5, 0.0), Seq(tm(0)(2), tm(2)(0), tm(1)(0)))
  }
}
