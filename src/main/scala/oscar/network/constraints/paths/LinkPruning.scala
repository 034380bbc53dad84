package oscar.network.constraints.paths

import oscar.cp._
import oscar.network.constraints._
import oscar.network.core.IncrPathVar
import oscar.network.preprocessing.ECMPStructure

/**
 * Removes each possible next node whose ECMP links from the last visited node include a link
 * that `excludes`. Reacts to visits and to flow changes.
 */
abstract class LinkPruning(path: IncrPathVar, flows: Array[CPIntVar], ecmpStruct: ECMPStructure, name: String) extends PathConstraint(path.store, name) {

  def excludes(from: Int, to: Int, link: Int): Boolean

  override def setup(l: CPPropagStrength): CPOutcome = {
    path.callVisitedWhenVisit(this)
    flows.foreach(_.callPropagateWhenBoundsChange(this))
    propagate()
  }

  override def propagate(): CPOutcome = {
    val from = path.lastVisited
    val failed = path.possible.exists(n => ecmpStruct.links(from, n).exists(excludes(from, n, _)) && path.remove(n) == Failure)
    if (failed) Failure else Suspend
  }

  override def visited(path: IncrPathVar, from: Int, to: Int): CPOutcome = propagate()
}
