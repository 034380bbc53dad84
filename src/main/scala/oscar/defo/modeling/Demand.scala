package oscar.defo.modeling

import oscar.cp.core.Constraint
import oscar.network.constraints.paths.PassThrough
import oscar.network.core.IncrPathVar

/** A demand of an MRProblem: traffic (kbit/s) from src to dest; id is its creation index. */
class Demand(val id: Int, val label: String, val src: Int, val dest: Int, val traffic: Int) {

  /** The route visits node. */
  def passThrough(node: Int): DEFOConstraint = new DEFOConstraint(this) {
    def post(path: IncrPathVar): Constraint = new PassThrough(path, Set(node))
  }

  /** The route's node count: `length <= n` caps it. */
  object length {
    def <=(n: Int): DEFOConstraint = new DEFOConstraint(Demand.this) {
      def post(path: IncrPathVar): Constraint = path.length <= n
    }
  }

  override def toString: String = label
}
