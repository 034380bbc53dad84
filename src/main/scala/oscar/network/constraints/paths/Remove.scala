package oscar.network.constraints.paths

import oscar.cp._
import oscar.network.core.IncrPathVar

/**
 * Post the removal of the given node in the given IncrPathVar and return if it raises Failure or Success
 * Never return Suspend.
 */
class Remove(path: IncrPathVar, nodeId: Int) extends Constraint(path.store, "Remove") {

  override def setup(l: CPPropagStrength): CPOutcome = {
    // Never suspends, so no events are registered; the removal itself carries the effect.
    val outcome = path.remove(nodeId)
    if (outcome == Failure)
      Failure
    else
      Success
  }

}
