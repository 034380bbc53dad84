package oscar.defo

import oscar.cp._
import oscar.defo.modeling.MRProblem
import oscar.defo.utils.Dijkstra
import oscar.network.constraints.{LoadToRate, PathConstraint}
import oscar.network.constraints.paths._
import oscar.network.core.{IncrPathVar, NetworkStore}
import oscar.network.preprocessing.{ConnectStructure, ECMPStructure}
import oscar.network.search.IncrPathBranching

/**
 * Routes the problem's demands by segment routing on the path model, each under its constraints,
 * lowering the most loaded link (in % of capacity).
 */
class DEFOptimizer(problem: MRProblem, weights: Array[Int], capacities: Array[Int], latencies: Array[Int]) {

  /** The best solution's route of each demand (node ids), empty when none was found. */
  val bestPaths: Array[Array[Int]] = Array.fill(problem.demands.length)(Array[Int]())

  /**
   * First the shortest paths when they satisfy the constraints (else the first solution found),
   * then solutions whose most loaded link is strictly lower, until it is at most maxLoad %, no
   * better one exists or timeLimit (ms) is over.
   */
  def solve(timeLimit: Int, maxLoad: Int): Unit = {
    val t0 = System.currentTimeMillis()
    val topology = problem.topology
    val demands = problem.demands.toArray
    implicit val store = new NetworkStore(Strong)
    store.silent = true
    val ecmp = ECMPStructure(topology, weights, latencies)
    val connect = ConnectStructure(topology)

    val paths = demands.map(d => IncrPathVar(d.src, d.dest, topology.nNodes, d.label))
    val flows = demands.map(d => Array.fill(topology.nEdges)(CPIntVar(0, d.traffic)))
    val rates = Array.tabulate(topology.nEdges) { l =>
      val load = sum(flows.map(_(l)))
      val rate = CPIntVar(0, load.max / (capacities(l) / 100))
      store.add(new LoadToRate(load, rate, capacities(l) / 100))
      rate
    }
    val maxRate = maximum(rates)
    var bestMaxLoad = Int.MaxValue
    val distTo = topology.Nodes.map(Dijkstra.shortestPathTo(_, topology, weights)._2)

    for (i <- demands.indices) {
      store.add(Seq(new CanReach(paths(i), connect), new DAGPath(paths(i), flows(i), ecmp),
        new SegmentToNetwork(paths(i), flows(i), ecmp, demands(i).traffic), new NetworkToSegment(paths(i), flows(i), ecmp, demands(i).traffic)))
    }
    // paths keep their own length cap (the number of nodes) unless a demand's constraint lowers it
    val posted = problem.constraints.map(c => (c.demand.id, c.post(paths(c.demand.id))))
    posted.foreach(p => store.add(p._2))
    val preferring = Array.tabulate(demands.length)(i => posted.collect { case (`i`, c: PathConstraint) => c })

    // Biggest demands first; the destination first (the shortest path), then the nodes a
    // constraint prefers, then the shortest detours.
    store.search(new IncrPathBranching(paths, -demands(_).traffic, (i, j) => {
      if (j == paths(i).destId) Int.MinValue
      else if (preferring(i).exists(c => c.hasPreference && c.preferences.contains(j))) Int.MinValue + 1
      else distTo(j)(paths(i).lastVisited) + distTo(paths(i).destId)(j)
    }))
    store.onSolution {
      bestMaxLoad = maxRate.value
      for (i <- paths.indices) bestPaths(i) = paths(i).visited
    }

    var improved = true
    while (improved && bestMaxLoad > maxLoad && System.currentTimeMillis() - t0 < timeLimit) {
      val before = bestMaxLoad
      store.startSubjectTo(nSols = 1, timeLimit = (timeLimit - (System.currentTimeMillis() - t0) + 999).toInt / 1000) {
        if (before < Int.MaxValue) store.add(maxRate < before)
      }
      improved = bestMaxLoad < before
    }
  }
}

object DEFOptimizer {
  def apply(problem: MRProblem, weights: Array[Int], capacities: Array[Int], latencies: Array[Int]): DEFOptimizer =
    new DEFOptimizer(problem, weights, capacities, latencies)
}
