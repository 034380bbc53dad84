/*
 * Holds one run's outcome: log text, initial and final solutions, paths, and optimization and
 * preprocessing times.
 */
package oscar.webservice

class SRTEResults(val log: String, val initialSol: Array[Int], val finalSol: Array[Int], val paths: Array[Array[Int]], val optTime: Long, val preTime: Long) {}
