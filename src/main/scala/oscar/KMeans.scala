/*
 * Groups one-dimensional values into k clusters by repeated assignment and averaging. Centres
 * start at seeded random points inside the data's range. Each value joins its nearest centre, then
 * each centre moves to the mean of its values. The loop repeats until every centre moves less than
 * epsilon, and the cluster index of each value is returned.
 */
package oscar

import scala.util.Random

object KMeans {
  final def clusters(k: Int, data: Array[Double], seed: Int = 0, epsilon: Double = 0.0001): Array[Int] = {
    val rng = new Random(seed)
    val clusters = Array.ofDim[Int](data.length)
    val positions = Array.ofDim[Double](k)
    val previousPositions = Array.ofDim[Double](k)
    val counts = Array.ofDim[Int](k)

    // Empty data makes max throw, so at least one value is required.
    val max = data.max
    val min = data.min
    val range = max - min

    for (i <- 0 until k) {
      positions(i) = rng.nextDouble() * range + min
    }

    var stop = false
    while (!stop) {
      stop = true

      {
        var i = 0
        java.util.Arrays.fill(counts, 0)
        while (i < data.length) {
          val position = data(i)
          var minDistance = Double.MaxValue
          for (c <- 0 until k) {
            val distance = math.abs(position - positions(c))
            if (distance < minDistance) {
              minDistance = distance
              // The strict comparison keeps the lowest-index centre on ties, e.g. value 5 with
              // centres 3 and 7 goes to cluster 0.
              clusters(i) = c
            }
          }
          counts(clusters(i)) += 1
          i += 1
        }
      }

      {
        var c = 0
        while (c < k) {
          // Previous centres are saved in previousPositions for the convergence test below.
          previousPositions(c) = positions(c)
          positions(c) = 0
          c += 1
        }
      }

      {
        var i = 0
        while (i < data.length) {
          positions(clusters(i)) += data(i)
          i += 1
        }
      }

      {
        var c = 0
        while (c < k) {
          // A cluster that no value joined keeps its previous centre.
          positions(c) = if (counts(c) == 0) previousPositions(c) else positions(c) / counts(c)
          stop &= math.abs(positions(c) - previousPositions(c)) < epsilon
          c += 1
        }
      }
    }
    clusters
  }
}
