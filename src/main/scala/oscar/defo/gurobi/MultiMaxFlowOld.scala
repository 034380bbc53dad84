/*
 * Builds and solves a Gurobi linear program that routes every ordered node pair's demand as a
 * splittable flow over the parsed topology while minimizing the highest link utilization. One flow
 * variable per demand and edge feeds each link's load, the load scaled by capacity gives its
 * usage, and maxUsage must cover every usage. Per-node in and out sums carry the conservation
 * constraints. Variables are created and the model updated before the objective and constraints
 * use them, then it is optimized, the objective printed and both objects disposed.
 */
package oscar.defo.gurobi
import com.gurobi.gurobi.GRB.DoubleAttr
import com.gurobi.gurobi._
import oscar.defo.gurobi.GurobiUtils._
import oscar.network.utils.parsers.CiscoParser

object MultiMaxFlowOld extends App {

  val env = new GRBEnv
  implicit val model = new GRBModel(env)
  /**
   * Serves as the upper bound for variables with no natural limit.
   */
  val M = Int.MaxValue

  // ********** Read data

  println("Parsing... ")
  val fileName = "data/topologies/paper/backbone25_opt_hard.cisco"
  val instance = CiscoParser.parse(fileName)

  // ********** Pre-processing

  println("Pre-processing... ")

  // Network
  val topology = instance._1
  val nEdges = topology.nEdges
  val Edges = 0 until nEdges
  val nNodes = topology.nNodes
  val Nodes = 0 until nNodes

  // Demands
  case class Demand(fromId: Int, toId: Int, bw: Int)
  /**
   * Counts ordered pairs of distinct nodes; 25 nodes give 25*25-25 = 600 demands, matching the
   * loop below.
   */
  val nDemands = nNodes * nNodes - nNodes  // Assume a fully-connected demands graph
  val Demands = 0 until nDemands
  val trafficMatrix = instance._6
  /**
   * Demands are ordered by source, then destination, and that position is the demand index d;
   * fractional traffic is rounded up, so 2.3 becomes 3.
   */
  val demands = (for (from <- Nodes; to <- Nodes if from != to)
    yield Demand(from, to, math.ceil(trafficMatrix(from)(to)).toInt)).toArray

  // Links
  val edgeData = instance._3
  val capacities: Array[Int] = edgeData.map(e => e.bw)
  /**
   * Scales usage to a percentage: capacity 400 gives 0.25, so a load of 200 is a usage of 50.
   */
  val invCapacities: Array[Double] = capacities.map(e => 100.0 / e)

  // ********** Variables

  println("Variables... ")

  /**
   * A single edge never carries more of a demand than its whole bandwidth.
   */
  val flows = Array.tabulate(nDemands, nEdges)((d,e) => floatVar(0, demands(d).bw, "flow(" + d + ", " + e + ")"))
  val loads = Array.tabulate(nEdges)(e => floatVar(0, M, "load(" + e + ")"))
  val usages = Array.tabulate(nEdges)(e => floatVar(0, M, "usage(" + e + ")"))
  val flowsIn  = Array.tabulate(nDemands, nNodes)((d,n) => floatVar(0, M, "flowsIn(" + d + ", " + n + ")"))
  val flowsOut = Array.tabulate(nDemands, nNodes)((d,n) => floatVar(0, M, "flowsOut(" + d + ", " + n + ")"))
  val maxUsage = floatVar(0, M, "maxUsage")

  model.update()
  // ********* Objective

  val exprObj = new GRBLinExpr()
  exprObj.addTerm(1.0, maxUsage)
  minimize(exprObj)

  // ********* Constraints

  // Links loads
  println("Link loads and flows... ")
  for (edge <- Edges) {
    val expr = new GRBLinExpr()
    for (d <- Demands)
      expr.addTerm(1.0, flows(d)(edge))
    model.addConstr(expr, '=', loads(edge), "loadFloat(" + edge + ")")
  }

  println("Link loads and usages... ")
  for (edge <- Edges) {
    val expr = new GRBLinExpr()
    expr.addTerm(invCapacities(edge), loads(edge))
    model.addConstr(usages(edge), '=', expr, "loadUsage(" + edge + ")")
  }

  println("Link usages and maxUsage... ")
  for (edge <- Edges)
    // The '>' sense is greater-or-equal, so minimizing maxUsage drives it down to the largest
    // usage.
    model.addConstr(maxUsage, '>', usages(edge), "maxUsage(" + edge +")")

  // Flow conservation at nodes
  println("Link flows to flows in... ")
  for (d <- Demands; n <- Nodes) {
    val expr = new GRBLinExpr()
    val inEdges = topology.inEdges(n)
    for (edge <- inEdges)
      expr.addTerm(1.0, flows(d)(edge))
    model.addConstr(expr, '=', flowsIn(d)(n), "flowsIn(" + d + ", " + n + ")")
  }

  println("Link flows to flows out... ")
  for (d <- Demands; n <- Nodes) {
    val expr = new GRBLinExpr()
    val outEdges = topology.outEdges(n)
    for (edge <- outEdges)
      expr.addTerm(1.0, flows(d)(edge))
    model.addConstr(expr, '=', flowsOut(d)(n), "flowsOut(" + d + ", " + n + ")")
  }

  println("Flow conservation... ")
  for (d <- Demands) {
    val demand = demands(d)

    // Source nodes
    model.addConstr(flowsIn(d)(demand.fromId), '=', 0.0, "From1(" + d + ")")
    // The source emits the full demand and the sink below absorbs it.
    model.addConstr(flowsOut(d)(demand.fromId), '=', demand.bw, "From2(" + d + ")")

    // Sink nodes
    model.addConstr(flowsIn(d)(demand.toId), '=', demand.bw, "From1(" + d + ")")
    model.addConstr(flowsOut(d)(demand.toId), '=', 0.0, "From2(" + d + ")")

    // Transient nodes
    for (n <- Nodes if demand.fromId != n && demand.toId != n)
      // Every other node passes on exactly what it receives for this demand.
      model.addConstr(flowsIn(d)(n), '=', flowsOut(d)(n), "flowConservation(" + d + ", " + n + ")")
  }

  // ********* Solve
  println("Model completed.")
  println()
  model.optimize()

  // Print results
  println("Obj: " + model.get(DoubleAttr.ObjVal))

  // Dispose of model and environment
  model.dispose()
  // The model is disposed before the environment it was created in.
  env.dispose()
}
