package oscar.network.constraints.paths

import oscar.cp._
import oscar.network.core.IncrPathVar

/**
 * Post the visit of the given node in the given IncrPathVar and return if it raises Failure or Success
 * Never return Suspend.
 */
class Visit(path: IncrPathVar, nodeId: Int) extends Constraint(path.store, "Visit") {

  override def setup(l: CPPropagStrength): CPOutcome = {
    // Never suspends, so no events are registered; the visit itself carries the effect.
    val outcome = path.visit(nodeId)
    if (outcome == Failure)
      Failure
    else
      Success
  }

}
