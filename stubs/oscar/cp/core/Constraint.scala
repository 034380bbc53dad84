// Stand-in for the constraint base class of the engine the project imports as oscar.cp (outside
// code that no registry serves). Written from the project's callers.
package oscar.cp.core

import oscar.cp._

abstract class Constraint(val s: CPSolver, val name: String) {

  /** When true, the changes this constraint makes do not call it again. */
  var idempotent = false

  private val active = new Reversible[Boolean](s, true)
  private[cp] var inQueue = false
  private[cp] val propagateCall = () => { inQueue = false; propagate() }

  /** False once the constraint returned Success; backtracking makes it true again. */
  def isActive: Boolean = active.value

  private[cp] def deactivate(): Unit = active.value = false

  /** Called once when posted: checks, filters and registers the events it needs. */
  def setup(l: CPPropagStrength): CPOutcome

  def propagate(): CPOutcome = Suspend

  def updateBounds(x: CPIntervalVar): CPOutcome = Suspend

  override def toString: String = name
}
