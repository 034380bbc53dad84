package oscar.network.constraints.paths

import oscar.cp._
import oscar.network.constraints._
import oscar.network.core.IncrPathVar

/**
 * Constraint on IncrPathVar enforcing to visit a node of sets(0), later a node of sets(1), and so
 * on. Fails once the nodes left to visit, by the length of the path, cannot hold the sets left.
 */
class PassThroughSeq(path: IncrPathVar, sets: Array[Array[Int]]) extends PathConstraint(path.store, "PassThroughSeq") {

  idempotent = true

  override def setup(l: CPPropagStrength): CPOutcome = {
    val out = propagate()
    if (out == Suspend) {
      path.callVisitedWhenVisit(this)
      path.length.callPropagateWhenBoundsChange(this)
    }
    out
  }

  override def visited(path: IncrPathVar, from: Int, to: Int): CPOutcome = propagate()

  override def propagate(): CPOutcome = {
    // The sets met so far, in order, by the visited nodes
    var met = 0
    var i = 0
    while (i < path.nVisited && met < sets.length) {
      if (sets(met).contains(path.nodeAt(i))) met += 1
      i += 1
    }
    if (met == sets.length) Success
    else if (sets.length - met > path.length.max - path.nVisited) Failure
    else Suspend
  }
}
