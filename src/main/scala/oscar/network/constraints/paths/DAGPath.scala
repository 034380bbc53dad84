package oscar.network.constraints.paths

import oscar.cp._
import oscar.network.constraints._
import oscar.network.core.IncrPathVar
import oscar.network.preprocessing.ECMPStructure

/**
 * A demand never uses a link twice: removes each possible next node whose ECMP links from the
 * last visited node include a link already carrying this demand's flow.
 */
class DAGPath(path: IncrPathVar, flows: Array[CPIntVar], ecmpStruct: ECMPStructure) extends PathConstraint(path.store, "DAGPath") {

  override def setup(l: CPPropagStrength): CPOutcome = {
    path.callVisitedWhenVisit(this)
    flows.foreach(_.callPropagateWhenBoundsChange(this))
    propagate()
  }

  override def propagate(): CPOutcome = {
    val from = path.lastVisited
    val failed = path.possible.exists(n => ecmpStruct.links(from, n).exists(flows(_).min > 0) && path.remove(n) == Failure)
    if (failed) Failure else Suspend
  }

  override def visited(path: IncrPathVar, from: Int, to: Int): CPOutcome = propagate()
}
