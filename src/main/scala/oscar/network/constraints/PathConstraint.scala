package oscar.network.constraints

import oscar.cp._
import oscar.network.core.IncrPathVar

/**
 * A constraint on IncrPathVars, told of each visit through visited(path, from, to).
 */
abstract class PathConstraint(store: CPSolver, name: String) extends Constraint(store, name) {

  def visited(path: IncrPathVar, from: Int, to: Int): CPOutcome

  /** Nodes the path should rather visit, when hasPreference. */
  def hasPreference: Boolean = false
  def preferences: Array[Int] = Array()
}
