/*
 * Checks weightedShuffle with a fixed seed. The result must be a permutation, and because the
 * weights are negated traffic, the first half must carry more traffic than the second.
 */
package oscar.network.utils

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class RichRandomTest {

  @Test def weightedShuffleIsAPermutationWithLowWeightsAhead(): Unit = {
    val items = 0 until 500
    // as SRTEOptimizer weighs demands: minus their traffic
    val traffic = (i: Int) => (i * 7919) % 100000 + 1000
    val shuffled = RichRandom(0).weightedShuffle(items, (i: Int) => -traffic(i))
    assertEquals(items, shuffled.sorted.toSeq)
    assertTrue(shuffled.take(250).map(traffic).sum > shuffled.drop(250).map(traffic).sum)
  }
}
