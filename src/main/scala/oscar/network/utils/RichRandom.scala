package oscar.network.utils

/**
 * A seeded random generator that also shuffles items by weight.
 */
class RichRandom(seed: Int) extends scala.util.Random(seed) {

  /** The items in a random order in which a lower weight tends to come first. */
  def weightedShuffle(items: Seq[Int], weight: Int => Int): Array[Int] = items.map(i => (weight(i) * nextDouble(), i)).sortBy(_._1).map(_._2).toArray
}

object RichRandom {
  def apply(seed: Int): RichRandom = new RichRandom(seed)
}
