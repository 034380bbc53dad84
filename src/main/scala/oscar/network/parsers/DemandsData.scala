package oscar.network.parsers

/**
 * Demands as read from a .demands file, one entry per demand; traffics are in kbit/s.
 */
class DemandsData(val demandLabels: Array[String], val demandSrcs: Array[Int], val demandDests: Array[Int], val demandTraffics: Array[Int]) {
  val Demands = 0 until demandTraffics.length
}
