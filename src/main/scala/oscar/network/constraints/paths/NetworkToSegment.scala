package oscar.network.constraints.paths

import oscar.cp._
import oscar.network.core.IncrPathVar
import oscar.network.preprocessing.ECMPStructure

/**
 * The reverse of SegmentToNetwork: removes each possible next node whose segment from the last
 * visited node would put more on some link than that link's flow variable still allows.
 */
class NetworkToSegment(path: IncrPathVar, flows: Array[CPIntVar], ecmpStruct: ECMPStructure, traffic: Int) extends LinkPruning(path, flows, ecmpStruct, "NetworkToSegment") {

  override def excludes(from: Int, to: Int, link: Int): Boolean = Math.ceil(ecmpStruct.flow(from, to, link) * traffic).toInt > flows(link).max
}
