package oscar.network.constraints.paths

import oscar.cp._
import oscar.network.core.IncrPathVar
import oscar.network.preprocessing.ECMPStructure

/**
 * A demand never uses a link twice: removes each possible next node whose ECMP links from the
 * last visited node include a link already carrying this demand's flow.
 */
class DAGPath(path: IncrPathVar, flows: Array[CPIntVar], ecmpStruct: ECMPStructure) extends LinkPruning(path, flows, ecmpStruct, "DAGPath") {

  override def excludes(from: Int, to: Int, link: Int): Boolean = flows(link).min > 0
}
