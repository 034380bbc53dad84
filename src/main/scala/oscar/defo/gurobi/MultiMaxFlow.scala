package oscar.defo.gurobi

import com.gurobi.gurobi._
import oscar.defo.parsers.{DemandParser, TopologyParser}
import oscar.defo.utils.Topology

object GurobiUtils {
  def floatVar(lb: Double, ub: Double, name: String)(implicit model: GRBModel): GRBVar = model.addVar(lb, ub, 0, GRB.CONTINUOUS, name)
  def maximize(expr: GRBLinExpr)(implicit model: GRBModel): Unit = model.setObjective(expr, GRB.MAXIMIZE)
  def minimize(expr: GRBLinExpr)(implicit model: GRBModel): Unit = model.setObjective(expr, GRB.MINIMIZE)
}

/**
 * Demand-wise multi-commodity flow model minimizing the maximum link utilization.
 * Can be run on the instances located in data/topologies/defo/
 */
object MultiMaxFlow extends App {

  import GurobiUtils._

  case class Demand(fromId: Int, toId: Int, bw: Int)

  /* Init model */
  val env = new GRBEnv()
  // Selects the homogeneous barrier algorithm, which can detect infeasible or unbounded models.
  env.set(GRB.IntParam.BarHomogeneous, 1)
  implicit val model = new GRBModel(env)

  val M = Int.MaxValue

  println("Parsing... ")
  val file = "data/topologies/defo/rf3967_real_hard"
  val topologyFile = file + ".graph"
  val demandsFile = file + ".demands"
  val topologyData = TopologyParser.parse(topologyFile)
  val demandsData = DemandParser.parse(demandsFile)

  println("Pre-processing... ")
  val topology = Topology(topologyData.edgeSrcs, topologyData.edgeDests) //Creating a topology object because it is more convenient to use (inEdges, outEdges methods)
  val nEdges: Int = topology.nEdges
  val Edges = 0 until nEdges
  val nNodes: Int = topology.nNodes
  val Nodes = 0 until nNodes

  println(s"nNodes: ${nNodes}")
  println(s"nEdges: ${nEdges}")

  /* Building traffic matrix to aggregate demands between the same pair of nodes into one demand */
  val trafficMatrix = Array.fill(nNodes, nNodes)(0.0)
  for (demand <- demandsData.Demands) {
    val src = demandsData.demandSrcs(demand)
    val dest = demandsData.demandDests(demand)
    val traffic = demandsData.demandTraffics(demand)
    // Duplicate demands between the same pair are summed into one entry.
    trafficMatrix(src)(dest) = trafficMatrix(src)(dest) + traffic
  }

  /**
   * Pairs with no traffic and self-demands are dropped, so every variable row belongs to a real
   * commodity.
   */
  val demands: Array[Demand] = (for (from <- Nodes; to <- Nodes; if (from != to && trafficMatrix(from)(to) > 0)) yield {
    // Aggregated traffic is rounded up, so 2.3 becomes a demand of 3, never less than what was
    // parsed.
    Demand(from, to, trafficMatrix(from)(to).ceil.toInt)
  }).toArray
  val nDemands: Int = demands.length
  val Demands: Range = 0 until nDemands
  val capacities = topologyData.edgeCapacities
  /**
   * Usage is in percent, for example a load of 100 on a link of capacity 400 gives 100 * 100 / 400
   * = 25.
   */
  val invCapacities = capacities.map(100.0 / _)

  println("Variables... ")
  /**
   * No single link can carry more of a demand than its rounded bandwidth.
   */
  val flows: Array[Array[GRBVar]] = Array.tabulate(nDemands, nEdges)((d, e) => floatVar(0, demands(d).bw, "flow(" + d + ", " + e + ")")) // flow[d][e] is the amount of traffic of demand d on link e
  val loads: Array[GRBVar] = Array.tabulate(nEdges)(e => floatVar(0, M, "load(" + e + ")")) // load[e] is the sum of traffic passing through link e
  val usages: Array[GRBVar] = Array.tabulate(nEdges)(e => floatVar(0, M, "usage(" + e + ")")) // usages[e] is the utilization rate of link e (in percentage)
  val flowsIn: Array[Array[GRBVar]] = Array.tabulate(nDemands, nNodes)((d, n) => floatVar(0, M, "flowsIn(" + d + ", " + n + ")")) // flowsIn[d][n] is total the amount of traffic of demand d going into node n
  val flowsOut: Array[Array[GRBVar]] = Array.tabulate(nDemands, nNodes)((d, n) => floatVar(0, M, "flowsOut(" + d + ", " + n + ")")) // flowsOut[d][n] is total the amount of traffic of demand d going out of node n

  val maxUsage = floatVar(0, M, "maxUsage") // Maximum utilization rate over all links

  // Pending variable additions are applied before the variables are used in the objective and
  // constraints.
  model.update()

  /*
   * Objective
   */
  val exprObj = new GRBLinExpr()
  exprObj.addTerm(1, maxUsage)
  minimize(exprObj)

  println("Link loads and flows... ")
  for (edge <- Edges) {
    val expr = new GRBLinExpr()
    for (d <- Demands)
      expr.addTerm(1, flows(d)(edge))
    model.addConstr(expr, GRB.EQUAL, loads(edge), "loadFloat(" + edge + ")")
  }

  println("Link loads and usages... ")
  for (edge <- Edges) {
    val expr = new GRBLinExpr()
    expr.addTerm(invCapacities(edge), loads(edge))
    model.addConstr(usages(edge), GRB.EQUAL, expr, "loadUsage(" + edge + ")")
  }

  println("Link usages and maxUsage... ")
  for (edge <- Edges) {
    // Because maxUsage is minimized, at the optimum it equals the largest link usage instead of
    // just bounding it.
    model.addConstr(maxUsage, GRB.GREATER_EQUAL, usages(edge), "maxUsage(" + edge + ")")
  }

  // For each node we get all its input edges and output edges. Then, for each commodity we derive inFlows and outFlows for a node
  println("Link flows to flows in... ")
  for (d <- Demands; n <- Nodes) {
    val expr = new GRBLinExpr()
    val inEdges = topology.inEdges(n)
    for (edge <- inEdges) {
      expr.addTerm(1, flows(d)(edge))
    }
    model.addConstr(expr, GRB.EQUAL, flowsIn(d)(n), "flowsIn(" + d + ", " + n + ")")
  }

  println("Link flows to flows out... ")
  for (d <- Demands; n <- Nodes) {
    val expr = new GRBLinExpr()
    val outEdges = topology.outEdges(n)
    for (edge <- outEdges) {
      expr.addTerm(1, flows(d)(edge))
    }
    model.addConstr(expr, GRB.EQUAL, flowsOut(d)(n), "flowsOut(" + d + ", " + n + ")")
  }

  println("Flow conservation... ")
  for (d <- Demands) {
    val demand = demands(d)
    // The source receives none of its own demand and sends exactly bw, and the destination absorbs
    // exactly bw and sends none, so no flow of a demand loops back through its own endpoints.
    model.addConstr(flowsIn(d)(demand.fromId), GRB.EQUAL, 0, "From1(" + d + ")")
    model.addConstr(flowsOut(d)(demand.fromId), GRB.EQUAL, demand.bw, "From2(" + d + ")")
    model.addConstr(flowsIn(d)(demand.toId), GRB.EQUAL, demand.bw, "From1(" + d + ")")
    model.addConstr(flowsOut(d)(demand.toId), GRB.EQUAL, 0, "From2(" + d + ")")

    // Every other node forwards all it receives, so flow of a demand leaves only at its
    // destination.
    for (n <- Nodes if (demand.fromId != n && demand.toId != n)) {
      model.addConstr(flowsIn(d)(n), GRB.EQUAL, flowsOut(d)(n), "flowConservation(" + d + ", " + n + ")")
    }
  }

  println("Model completed.")
  println()

  model.optimize()
  println("Obj: " + model.get(GRB.DoubleAttr.ObjVal))

  // Dispose of model and environment
  model.dispose()
  env.dispose()
}
