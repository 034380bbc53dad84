// Stand-in for the integer variables of the engine the project imports as oscar.cp (outside code
// that no registry serves): interval domains, and the few constraints the project builds on them.
package oscar.cp

import oscar.cp.core.Constraint

/** An integer variable whose domain is the interval [min, max]. */
class CPIntVar(val store: CPSolver, min0: Int, max0: Int) {

  private val lo = new Reversible[Int](store, min0)
  private val hi = new Reversible[Int](store, max0)
  private val onPropagate = new Reversible[List[Constraint]](store, Nil)
  private val onUpdateBounds = new Reversible[List[Constraint]](store, Nil)

  @inline final def min: Int = lo.value
  @inline final def max: Int = hi.value
  @inline final def isBound: Boolean = lo.value == hi.value
  /** The value once bound (the lower bound before). */
  @inline final def value: Int = lo.value

  def updateMin(v: Int): CPOutcome = {
    if (v > max) Failure
    else {
      if (v > min) { lo.value = v; changed() }
      Suspend
    }
  }

  def updateMax(v: Int): CPOutcome = {
    if (v < min) Failure
    else {
      if (v < max) { hi.value = v; changed() }
      Suspend
    }
  }

  def assign(v: Int): CPOutcome = if (updateMin(v) == Failure) Failure else updateMax(v)

  private def changed(): Unit = {
    onPropagate.value.foreach(store.enqueuePropagate(_))
    onUpdateBounds.value.foreach(c => store.enqueue(c, () => c.updateBounds(this)))
  }

  def callPropagateWhenBoundsChange(c: Constraint): Unit = onPropagate.value = c :: onPropagate.value

  def callUpdateBoundsWhenBoundsChange(c: Constraint): Unit = onUpdateBounds.value = c :: onUpdateBounds.value

  def <=(v: Int): Constraint = new LeEq(this, v)
  def <(v: Int): Constraint = new LeEq(this, v - 1)
  /** A new variable equal to 1 iff this variable is at least v. */
  def >==(v: Int): CPBoolVar = {
    val b = new CPBoolVar(store)
    store.add(new GrEqReif(this, v, b))
    b
  }
  /** A new variable equal to this variable plus v. */
  def +(v: Int): CPIntVar = sum(Array(this, CPIntVar(v)(store)))

  override def toString: String = if (isBound) s"$min" else s"[$min, $max]"
}

object CPIntVar {
  def apply(min: Int, max: Int)(implicit store: CPSolver): CPIntVar = new CPIntVar(store, min, max)
  def apply(value: Int)(implicit store: CPSolver): CPIntVar = new CPIntVar(store, value, value)
  def apply(range: Range)(implicit store: CPSolver): CPIntVar = new CPIntVar(store, range.min, range.max)
}

class CPBoolVar(store: CPSolver) extends CPIntVar(store, 0, 1)

/** x <= v */
class LeEq(x: CPIntVar, v: Int) extends Constraint(x.store, "LeEq") {
  override def setup(l: CPPropagStrength): CPOutcome = if (x.updateMax(v) == Failure) Failure else Success
}

/** b == 1 iff x >= v */
class GrEqReif(x: CPIntVar, v: Int, b: CPBoolVar) extends Constraint(x.store, "GrEqReif") {

  override def setup(l: CPPropagStrength): CPOutcome = {
    x.callPropagateWhenBoundsChange(this)
    b.callPropagateWhenBoundsChange(this)
    propagate()
  }

  override def propagate(): CPOutcome = {
    if (x.min >= v) entailed(b.assign(1))
    else if (x.max < v) entailed(b.assign(0))
    else if (b.isBound) entailed(if (b.value == 1) x.updateMin(v) else x.updateMax(v - 1))
    else Suspend
  }

  private def entailed(out: CPOutcome): CPOutcome = if (out == Failure) Failure else Success
}

/** s == sum(xs), bounds both ways */
class Sum(xs: Array[CPIntVar], s: CPIntVar) extends Constraint(s.store, "Sum") {

  override def setup(l: CPPropagStrength): CPOutcome = {
    xs.foreach(_.callPropagateWhenBoundsChange(this))
    s.callPropagateWhenBoundsChange(this)
    propagate()
  }

  override def propagate(): CPOutcome = {
    var sumMin = 0
    var sumMax = 0
    for (x <- xs) { sumMin += x.min; sumMax += x.max }
    if (s.updateMin(sumMin) == Failure || s.updateMax(sumMax) == Failure) Failure
    else if (xs.exists(x => x.updateMin(s.min - (sumMax - x.max)) == Failure || x.updateMax(s.max - (sumMin - x.min)) == Failure)) Failure
    else Suspend
  }
}

/** m == max(xs), bounds both ways */
class Maximum(xs: Array[CPIntVar], m: CPIntVar) extends Constraint(m.store, "Maximum") {

  override def setup(l: CPPropagStrength): CPOutcome = {
    xs.foreach(_.callPropagateWhenBoundsChange(this))
    m.callPropagateWhenBoundsChange(this)
    propagate()
  }

  override def propagate(): CPOutcome = {
    if (m.updateMin(xs.map(_.min).max) == Failure || m.updateMax(xs.map(_.max).max) == Failure) Failure
    else if (xs.exists(_.updateMax(m.max) == Failure)) Failure
    else Suspend
  }
}
