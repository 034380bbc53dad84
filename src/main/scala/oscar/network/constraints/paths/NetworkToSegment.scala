package oscar.network.constraints.paths

import oscar.cp._
import oscar.network.constraints._
import oscar.network.core.IncrPathVar
import oscar.network.preprocessing.ECMPStructure

/**
 * The reverse of SegmentToNetwork: removes each possible next node whose segment from the last
 * visited node would put more on some link than that link's flow variable still allows.
 */
class NetworkToSegment(path: IncrPathVar, flows: Array[CPIntVar], ecmpStruct: ECMPStructure, traffic: Int) extends PathConstraint(path.store, "NetworkToSegment") {

  override def setup(l: CPPropagStrength): CPOutcome = {
    path.callVisitedWhenVisit(this)
    flows.foreach(_.callPropagateWhenBoundsChange(this))
    propagate()
  }

  override def propagate(): CPOutcome = {
    val from = path.lastVisited
    val failed = path.possible.exists(n => ecmpStruct.links(from, n).exists(l => Math.ceil(ecmpStruct.flow(from, n, l) * traffic).toInt > flows(l).max) && path.remove(n) == Failure)
    if (failed) Failure else Suspend
  }

  override def visited(path: IncrPathVar, from: Int, to: Int): CPOutcome = propagate()
}
