package oscar.network.constraints.paths

import oscar.cp._
import oscar.network.constraints._
import oscar.network.core.IncrPathVar

/**
 * Provide bounds consistency on the length of a path.
 *
 * @param path the path variable whose length is constrained
 */
class PathLength(val path: IncrPathVar) extends PathConstraint(path.store, "PathLength") {

  idempotent = true

  override def setup(l: CPPropagStrength): CPOutcome = {
    val outcome = propagate()
    if (outcome == Failure)
      return Failure
    // A bound path needs no further events.
    if (path.isBound)
      return Suspend
    path.callVisitedWhenVisit(this)
    path.length.callPropagateWhenBoundsChange(this)
    Suspend
  }

  @inline final override def propagate(): CPOutcome = {
    val maxLength = path.length.max
    val minLength = path.length.min
    val nVisited = path.nVisited
    // We have enough nodes to reach the destination
    if (nVisited == maxLength - 1) {
      path.removeAllBut(path.destId)
    } // We don't have enough node yet to reach the destination
    else if (nVisited < minLength - 1) {
      path.remove(path.destId)
    } // We have too much nodes for the path to be respected
    else if (nVisited > maxLength)
      Failure
    else
      Suspend
  }

  @inline final override def visited(path: IncrPathVar, from: Int, to: Int): CPOutcome = {
    // Reaching the destination fixes the length; otherwise at least one more node is still needed.
    if (to == path.destId) {
      if (path.length.assign(path.nVisited) == Failure)
        Failure
      else
        propagate()
    } else {
      if (path.length.updateMin(path.nVisited + 1) == Failure)
        Failure
      else propagate()
    }
  }
}
