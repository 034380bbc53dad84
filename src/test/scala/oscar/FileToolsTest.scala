/*
 * Checks the data-file programs run through ProgramRunner by parsing the files they write. It also
 * checks that KMeans terminates, and that TopologyParser and DemandParser read back their own
 * output and the hand-written layout.
 */
package oscar

import oscar.defo.parsers.{DemandParser, TopologyParser}
import org.junit.Assert._
import org.junit.Test

class FileToolsTest {

  private val defo = "data/topologies/defo/"

  @Test def filterDemandsKeepsTrafficAboveTen(): Unit = {
    // Each run returns the program's printed output and a directory that holds the rewritten file
    // at the same relative path.
    val (dir, _) = ProgramRunner.run("oscar.FilterDemands", defo + "synth500_unary_hard.demands")
    val kept = DemandParser.parse(dir.resolve(defo + "synth500_unary_hard.demands").toString)
    assertArrayEquals(Array[AnyRef]("demand_2", "demand_3", "demand_5"), kept.demandLabels.asInstanceOf[Array[AnyRef]])
    // Kept demands stay in file order, each with traffic above ten.
    assertArrayEquals(Array(11, 40, 25), kept.demandTraffics)
  }

  @Test def latencyGeneratorScalesEdgeLengthsFromOneTo21(): Unit = {
    val (dir, _) = ProgramRunner.run("oscar.LatencyGenerator", defo + "synth500_unary_hard.graph")
    val before = TopologyParser.parse(defo + "synth500_unary_hard.graph")
    val after = TopologyParser.parse(dir.resolve(defo + "synth500_unary_hard.graph").toString)
    // Consecutive edges share a latency here, all within 1 to 21. Capacities and destinations must
    // come through unchanged.
    assertArrayEquals(Array(7, 7, 11, 11, 21, 21, 11, 11, 12, 12, 1, 1), after.edgeLatencies)
    assertArrayEquals(before.edgeCapacities, after.edgeCapacities)
    assertArrayEquals(before.edgeDests, after.edgeDests)
  }

  @Test def removeUnconnectedKeepsTheLargestPartRenumbered(): Unit = {
    val graph = defo + "synth200_unary_hard.graph"
    val demands = defo + "synth200_unary_hard.demands"
    val (dir, output) = ProgramRunner.run("oscar.RemoveUnconnected", graph, demands)
    // Two nodes are removed. The four left are renumbered from 0, and the edges and kept demands
    // use the new ids.
    assertTrue(output.contains("#nodes to remove : 2"))
    val topology = TopologyParser.parse(dir.resolve(graph).toString)
    assertArrayEquals(Array[AnyRef]("A", "B", "C", "D"), topology.nodeLabels.asInstanceOf[Array[AnyRef]])
    assertArrayEquals(Array(0, 1, 1, 2, 2, 3), topology.edgeSrcs)
    val kept = DemandParser.parse(dir.resolve(demands).toString)
    assertArrayEquals(Array(0, 3), kept.demandSrcs)
    assertArrayEquals(Array(3, 1), kept.demandDests)
  }

  /**
   * The timeout turns a clustering loop that never settles into a failure rather than a hang.
   */
  @Test(timeout = 10000) def kMeansRunsUntilTheCentresSettle(): Unit = {
    val data = Array(1.0, 2, 3, 8, 9, 10, 20, 21, 22)
    // Seed 3 finds the three groups, numbered from the highest values down.
    assertArrayEquals(Array(2, 2, 2, 1, 1, 1, 0, 0, 0), KMeans.clusters(3, data, 3))
    // Seed 2 leaves one cluster empty; the call still ends, each value nearest its own cluster's mean.
    val clusters = KMeans.clusters(3, data, 2)
    assertEquals(2, clusters.distinct.length)
    // Means come only from clusters that occur, so the empty cluster is never compared.
    val means = clusters.distinct.map(c => c -> data.indices.filter(clusters(_) == c).map(data).sum / clusters.count(_ == c)).toMap
    for (i <- data.indices; m <- means.values)
      assertTrue(math.abs(data(i) - means(clusters(i))) <= math.abs(data(i) - m))
  }

  @Test def parsersReadBackWhatTheyWriteAndParsersLayout(): Unit = {
    val dir = java.nio.file.Files.createTempDirectory("parse")
    val topology = TopologyParser.parse(defo + "synth200_unary_hard.graph")
    // The saveAs output is parsed again and compared field by field with the first parse.
    TopologyParser.saveAs(dir.resolve("t.graph").toString, topology)
    val again = TopologyParser.parse(dir.resolve("t.graph").toString)
    assertArrayEquals(topology.nodeLabels.asInstanceOf[Array[AnyRef]], again.nodeLabels.asInstanceOf[Array[AnyRef]])
    // Coordinates are boxed tuples, compared by their equals.
    assertArrayEquals(topology.nodeCoordinates.asInstanceOf[Array[AnyRef]], again.nodeCoordinates.asInstanceOf[Array[AnyRef]])
    assertArrayEquals(topology.edgeLabels.asInstanceOf[Array[AnyRef]], again.edgeLabels.asInstanceOf[Array[AnyRef]])
    assertArrayEquals(topology.edgeWeights, again.edgeWeights)
    assertArrayEquals(topology.edgeLatencies, again.edgeLatencies)
    val demands = DemandParser.parse(defo + "synth200_unary_hard.demands")
    DemandParser.saveAs(dir.resolve("d.demands").toString, demands)
    assertArrayEquals(demands.demandTraffics, DemandParser.parse(dir.resolve("d.demands").toString).demandTraffics)

    val written = dir.resolve("p.graph")
    // The file has a quoted label holding a comma and a space, no edge label column, and a decimal
    // delay.
    java.nio.file.Files.write(written, "NODES\nlabel x y\n\"Paris, FR\" 0 0\n\"Oslo\" 0 0\n\nEDGES\nsrc dest weight bw delay\n0 1 150 2400000 3.5\n".getBytes)
    val parsed = TopologyParser.parse(written.toString)
    assertArrayEquals(Array[AnyRef]("Paris, FR", "Oslo"), parsed.nodeLabels.asInstanceOf[Array[AnyRef]])
    // A delay of 3.5 rounds half up to 4.
    assertEquals((150, 2400000, 4), (parsed.edgeWeights(0), parsed.edgeCapacities(0), parsed.edgeLatencies(0)))
  }
}
