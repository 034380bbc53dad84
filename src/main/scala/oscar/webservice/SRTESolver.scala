package oscar.webservice

/**
 * Runs SRTEOptimizer on an instance and keeps the best (lowest max load) run so far.
 */
class SRTESolver(instance: SRTEInstance) {

  var initialRates: Array[Int] = null
  var bestRates: Array[Int] = null
  var bestPaths: Array[Array[Int]] = null

  /** The shortest-path solution alone. */
  def searchInitialSol(): Unit = search(0, 0)

  /** Lowers the max load (in %) to at most maxLoad, or until timeLimit (ms) ends. */
  def search(timeLimit: Int, maxLoad: Int): Unit = {
    val results = SRTEOptimizer.optimize(instance, new SRTESearchParameter(timeLimit, maxLoad))
    initialRates = results.initialSol
    if (bestRates == null || results.finalSol.max < bestRates.max) {
      bestRates = results.finalSol
      bestPaths = results.paths
    }
  }
}
