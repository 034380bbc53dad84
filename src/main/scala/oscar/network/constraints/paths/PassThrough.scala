package oscar.network.constraints.paths

import oscar.cp._
import oscar.network.constraints._
import oscar.network.core.IncrPathVar

/**
 * Constraint on IncrPathVar enforcing to visit a set of nodes. Reason about the length of the path
 * to check whether the constraint must fail or not.
 */
class PassThrough(path: IncrPathVar, nodes: Set[Int]) extends PathConstraint(path.store, "PassThrough") {

  idempotent = true

  /**
   * Node preferences apply only while the constraint is active.
   */
  final override def hasPreference = isActive
  final override val preferences: Array[Int] = nodes.toArray

  override def setup(l: CPPropagStrength): CPOutcome = {
    // Events are registered only if the initial check suspends.
    val out = propagate()
    if (out == Success)
      Success
    else if (out == Failure)
      Failure
    else {
      path.callVisitedWhenVisit(this)
      path.length.callUpdateBoundsWhenBoundsChange(this)
      Suspend
    }
  }

  @inline final override def visited(path: IncrPathVar, from: Int, to: Int): CPOutcome = {
    if (nodes.contains(to)) Success
    else checkLength()
  }

  @inline final override def propagate(): CPOutcome = {
    val visited = path.visited
    var i = 0
    var ok = false
    while (i < visited.length && !ok) {
      ok = nodes.contains(visited(i))
      i += 1
    }
    if (ok)
      Success
    else if (i >= path.length.max)
      Failure
    else
      checkLength()
  }

  @inline final override def updateBounds(intvar: CPIntervalVar): CPOutcome = {
    checkLength()
  }

  @inline private def checkLength(): CPOutcome = {
    val maxLength = path.length.max

    // Avoid checking for nothing
    val nVisited = path.nVisited
    val delta = maxLength - nVisited

    // delta counts the free slots, e.g. max length 6 with 4 visited gives 2.
    if (delta == 0) propagate()
    else if (delta == 1 && isActive) Failure
    else if (delta == 2) {
      // Candidates outside the set are removed; exists stops at the first failing removal.
      val possibles = path.possible
      // the node to be added to the path to reach the destination node
      val failed = possibles.exists(c => (!nodes.contains(c) && path.remove(c) == Failure))
      if (failed) Failure else Suspend
    } else Suspend
  }
}
