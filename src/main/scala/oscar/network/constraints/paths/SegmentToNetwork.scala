package oscar.network.constraints.paths

import oscar.cp._
import oscar.network.constraints._
import oscar.network.core.IncrPathVar
import oscar.network.preprocessing.ECMPStructure

/**
 * Post on each link the flow due to the source destination pair
 *
 * @param path the path variable corresponding to source destination pair
 * @param flows an array of integer variable representing the traffic on each link
 * @param ecmpStruct the precomputed ecmpStructure, see [[oscar.network.preprocessing.ECMPStructure]]
 * @param traffic the amount of traffic to D
 */
class SegmentToNetwork(path: IncrPathVar, flows: Array[CPIntVar], ecmpStruct: ECMPStructure, traffic: Int) extends PathConstraint(path.store, "SegmentToNetwork") {

  @inline
  private def intFlow(from: Int, to: Int, link: Int): Int = Math.ceil(ecmpStruct.flow(from, to, link) * traffic).toInt

  override def setup(l: CPPropagStrength): CPOutcome = {
    val outcome = init()
    if (outcome == Failure)
      return Failure
    path.callVisitedWhenVisit(this)
    Suspend
  }

  /**
   * Replays each consecutive pair of nodes visited before setup.
   */
  private def init(): CPOutcome = {
    val nVisited = path.nVisited
    var from = path.nodeAt(0)
    // Starts at 1 so each step has a predecessor; with fewer than two visited nodes nothing is
    // posted.
    var i = 1
    while (i < nVisited) {
      val to = path.nodeAt(i)
      val outcome = visited(path, from, to)
      if (outcome == Failure)
        return Failure
      from = to
      i += 1
    }
    Suspend
  }

  override def visited(path: IncrPathVar, from: Int, to: Int): CPOutcome = {
    val links = ecmpStruct.links(from, to)

    // Every link of the from-to step gets its flow fixed; exists stops at the first failing
    // assignment.
    val failed = links.exists(l => {
      val flow = intFlow(from, to, l)
      flows(l).assign(flow) == Failure
    })

    if (failed)
      Failure
    else {
      if (to == path.destId) {
        // the last step binds the path and there is always 0 trafic on unused links
        val failed = flows.exists(e => !e.isBound && e.assign(0) == Failure)
        if (failed)
          Failure
        else
          Suspend
      } else
        Suspend
    }
  }

}
