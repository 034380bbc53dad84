package oscar.network.utils

import scala.util.Random

object TrafficMatrixGenerator {

  /** A random traffic in [0, 1) for each pair of distinct nodes, 0 from a node to itself. */
  def generate(nNodes: Int, seed: Int): Array[Array[Double]] = {
    val rand = new Random(seed)
    Array.tabulate(nNodes, nNodes)((from, to) => if (from == to) 0.0 else rand.nextDouble())
  }
}
