/*
 * Checks that SRTEOptimizer lowers a max load of 120 to at most the 90 set in its search
 * parameters, that it sends one demand through node 1, and that it logs dropping the demand to
 * node 3.
 */
package oscar.webservice

import org.junit.Assert.assertTrue
import org.junit.Test
import oscar.defo.utils.Topology

class SRTEOptimizerTest {

  @Test def tunnelRelievesTheHotLinkAndUnreachableDemandIsDropped(): Unit = {
    // a triangle 0, 1, 2 and a node 3 that nothing reaches; both 0 -> 2 demands take link 0 -> 2
    val topology = Topology(Array((0, 1), (1, 0), (1, 2), (2, 1), (0, 2), (2, 0), (3, 0)))
    val ones = Array.fill(topology.nEdges)(1)
    val instance = new SRTEInstance(topology, ones, Array(600, 600, 100), Array(0, 0, 0), Array(2, 2, 3), Array.fill(topology.nEdges)(1000), ones)
    val results = SRTEOptimizer.optimize(instance, new SRTESearchParameter(10000, 90))
    assertTrue(results.initialSol.max == 120 && results.finalSol.max <= 90)
    // The rerouted demand shows up as path 0, 1, 2.
    assertTrue(results.paths.exists(_.sameElements(Array(0, 1, 2))))
    assertTrue(results.log, results.log.contains("demand 0 -> 3 dropped"))
  }
}
