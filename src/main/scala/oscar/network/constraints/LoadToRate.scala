package oscar.network.constraints

import oscar.cp._

/**
 * rate == load / step in integers, bounds both ways.
 */
class LoadToRate(load: CPIntVar, rate: CPIntVar, step: Int) extends Constraint(load.store, "LoadToRate") {

  // rate from load, then load from rate, is a fixpoint
  idempotent = true

  override def setup(l: CPPropagStrength): CPOutcome = {
    load.callPropagateWhenBoundsChange(this)
    rate.callPropagateWhenBoundsChange(this)
    propagate()
  }

  override def propagate(): CPOutcome = {
    if (rate.updateMin(load.min / step) == Failure || rate.updateMax(load.max / step) == Failure) Failure
    else if (load.updateMin(rate.min * step) == Failure || load.updateMax(rate.max * step + step - 1) == Failure) Failure
    else Suspend
  }
}
