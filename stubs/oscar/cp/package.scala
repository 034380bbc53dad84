// Stand-in for the constraint-programming engine the project imports as oscar.cp (outside code
// that no registry serves): what `import oscar.cp._` gives. Written from the project's callers.
package oscar

package object cp {

  type Constraint = oscar.cp.core.Constraint

  /** The variable type that Constraint.updateBounds receives. */
  type CPIntervalVar = CPIntVar

  /** A new variable kept equal to the sum of the variables (bounds both ways). */
  def sum[V <: CPIntVar](vars: Array[V]): CPIntVar = {
    val store = vars(0).store
    val s = CPIntVar(vars.map(_.min).sum, vars.map(_.max).sum)(store)
    store.add(new Sum(vars.toArray[CPIntVar], s))
    s
  }

  /** A new variable kept equal to the maximum of the variables (bounds both ways). */
  def maximum(vars: Array[CPIntVar]): CPIntVar = {
    val store = vars(0).store
    val m = CPIntVar(vars.map(_.min).max, vars.map(_.max).max)(store)
    store.add(new Maximum(vars, m))
    m
  }
}
