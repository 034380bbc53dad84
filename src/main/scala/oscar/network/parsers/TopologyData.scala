package oscar.network.parsers

/**
 * A topology as read from a .graph file: one entry per node and per edge, ids are indices.
 * Capacities are in kbit/s.
 */
class TopologyData(
  val nodeLabels: Array[String],
  val nodeCoordinates: Array[(Double, Double)],
  val edgeLabels: Array[String],
  val edgeSrcs: Array[Int],
  val edgeDests: Array[Int],
  val edgeWeights: Array[Int],
  val edgeCapacities: Array[Int],
  val edgeLatencies: Array[Int])
