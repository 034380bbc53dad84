package oscar.defo.modeling

import oscar.cp.core.Constraint
import oscar.network.core.IncrPathVar

/** A rule on a demand's route, posted by DEFOptimizer on the demand's path. */
abstract class DEFOConstraint(val demand: Demand) {
  def post(path: IncrPathVar): Constraint
}
