package oscar.defo.modeling

import oscar.defo.DEFOptimizer
import oscar.defo.utils.Topology

import scala.collection.mutable.ArrayBuffer

/** Demands to route over a labelled topology, with the constraints of their routes. */
class MRProblem(val topology: Topology) {

  val demands = ArrayBuffer[Demand]()
  val constraints = ArrayBuffer[DEFOConstraint]()

  def newDemand(label: String, src: Int, dest: Int, traffic: Int): Demand = {
    val demand = new Demand(demands.length, label, src, dest, traffic)
    demands += demand
    demand
  }

  def label2Node(label: Symbol): Int = topology.nodeLabels.indexOf(label.name)

  def label2Demand(label: Symbol): Demand = demands.find(_.label == label.name).get

  def add(constraint: DEFOConstraint): Unit = constraints += constraint

  /** The labels of the demand's route (source, middlepoints, destination); empty without a solution. */
  def assignedPath(demand: Demand, optimizer: DEFOptimizer): Array[String] = optimizer.bestPaths(demand.id).map(topology.nodeLabels(_))
}
