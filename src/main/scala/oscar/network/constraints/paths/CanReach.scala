package oscar.network.constraints.paths

import oscar.cp._
import oscar.network.constraints._
import oscar.network.core.IncrPathVar
import oscar.network.preprocessing.ConnectStructure

/**
 * Removes each possible next node that the last visited node cannot reach or that cannot reach
 * the destination.
 */
class CanReach(path: IncrPathVar, connectStruct: ConnectStructure) extends PathConstraint(path.store, "CanReach") {

  override def setup(l: CPPropagStrength): CPOutcome = {
    path.callVisitedWhenVisit(this)
    propagate()
  }

  override def propagate(): CPOutcome = {
    val from = path.lastVisited
    val failed = path.possible.exists(n => (!connectStruct.reachable(from, n) || !connectStruct.reachable(n, path.destId)) && path.remove(n) == Failure)
    if (failed) Failure else Suspend
  }

  override def visited(path: IncrPathVar, from: Int, to: Int): CPOutcome = propagate()
}
