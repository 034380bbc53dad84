package oscar.webservice

import oscar.cp._
import oscar.cp.core.Constraint
import oscar.network.constraints.LoadToRate
import oscar.network.constraints.paths._
import oscar.network.core.{NetworkStore, IncrPathVar}
import oscar.network.preprocessing.{ConnectStructure, ECMPStructure}
import oscar.network.search.IncrPathBranching
import oscar.network.utils.RichRandom

import scala.collection.mutable

/**
  * Optimization algorithm for the SRTE problem
  */
object SRTEOptimizer {

    /**
      * Optimize an instance of the SRTE problem under the given parameters
      */
    def optimize(instance: SRTEInstance, parameters: SRTESearchParameter): SRTEResults = {

        var firstPrint = true
        // start time
        val t0 = System.currentTimeMillis()
        val output = new StringBuffer()
        // A fixed seed makes the neighborhood choices repeatable for the same instance, up to
        // where the time limits cut the search.
        val rand = RichRandom(0)

        println("Pre-processing...")

        // extract values
        val topology = instance.topology
        val weights = instance.weights
        val demandTraffics = instance.demandTraffics
        val demandSrcs = instance.demandSrcs
        val demandDests = instance.demandDests
        val capacities = instance.capacities
        val latencies = instance.latencies

        val ecmpStruct = ECMPStructure(topology, weights, latencies)
        val connectStruct = ConnectStructure(topology)

        // ignore traffic where source and destination are not connected
        val demandsBuffer = mutable.ArrayBuffer[Demand]()
        // Demands with zero or negative traffic are dropped without an output entry. Unreachable
        // ones are logged in output. Indices from here on refer to the filtered array, not to the
        // instance arrays.
        for (i <- 0 until demandTraffics.length){
            val traffic = demandTraffics(i)
            if (traffic > 0){
                val src = demandSrcs(i)
                val dest = demandDests(i)
                if (connectStruct.reachable(src, dest)){
                    demandsBuffer.append(new Demand(src, dest, traffic))
                }
                else {
                    // demand can not be routed
                    output.append("demand " + src + " -> " + dest + " dropped: there is no path from " + src + " to " + dest + ".\n")
                }
            }
            else println("dropped")
        }

        // set of demands
        val demands = demandsBuffer.toArray
        val nDemands = demands.size
        val Demands = 0 until nDemands

        // step per links to transform a load into a utilization rate
        val step = Array.tabulate(topology.nEdges)(i => capacities(i)/100)

        // contains the utilization rate on all link in the initial solution
        val solutionFlow = Array.fill(nDemands, topology.nEdges)(0)
        val solutionLoad = Array.fill(topology.nEdges)(0)
        val solutionRate = Array.fill(topology.nEdges)(0)
        val solutionPath = Array.fill(nDemands)(Array[Int]())
        var solutionNTunnels = 0
        var solutionMaxRate = Int.MaxValue

        println("Search for a first solution...")

        // build first solution by routing all demand along a shortest path
        for (i <- Demands){
            val d = demands(i)
            // A two-node path means the demand follows plain shortest-path routing with no
            // intermediate segment. Tunnel counting relies on this size.
            solutionPath(i) = Array(d.from, d.to)
            for (l <- ecmpStruct.links(d.from)(d.to)){
                // Fractional ECMP shares are rounded up. For example, 0.5 * traffic 3 = 1.5
                // becomes 2, so link loads can slightly exceed the exact split.
                val flow = (ecmpStruct.flow(d.from)(d.to)(l) * d.traffic).ceil.toInt
                solutionFlow(i)(l) = flow
                solutionLoad(l) += flow
            }
        }
        for (i <- topology.Edges){
            // The rate is the load in units of capacity/100. For example, capacity 1000 gives step
            // 10, and a load of 750 gives rate 75.
            solutionRate(i) = solutionLoad(i) / step(i)
        }
        solutionMaxRate = solutionRate.max
        // store the initial load for comparison
        val initialSolution = solutionRate.clone()

        var selected = 0
        var maxUsage = 0
        var success = false

        // minimum number of demands to reroute
        val minK1 = 1
        // maximum number of demands to reroute
        val maxK1 = 15
        // minimum number of additional demands to reroute
        val minK2 = 0
        // maximum number of additional demands to reroute
        val maxK2 = 30

        // default parameters of LNS
        var k1 = minK1
        var k2 = minK2

        val t1 = System.currentTimeMillis()
        var iter = 0

        println("Optimization...")

        // minimize the most loaded link
        // while a solution can be found and the timelimit is not reached
        while (solutionMaxRate > parameters.maxLoad && (System.currentTimeMillis() - t0) < parameters.timeLimit) {

            iter += 1

            // === Cautious restart ===
            if (success) {
                // After a success, k1 shrinks by one and k2 resets. After a failure, k1 grows
                // until maxK1, and only then does k2 grow, capped at maxK2.
                k2 =  minK2
                k1 = math.max(k1 - 1, minK1)
                success = false
            } else {
                k1 += 1
                if (k1 > maxK1){
                    k1 = maxK1
                    k2 = math.min(k2 + 1, maxK2)
                }
            }

            // === Large Neighbor Selection ===
            val max = solutionMaxRate
            // list the most loaded links
            val maxLinks = topology.Edges.filter(l => solutionRate(l) == max)
            // randomly pick on of the most loaded links
            val maxLink = maxLinks(rand.nextInt(maxLinks.size))
            // find all demands that use the most loaded link
            val demandOnMaxLink = Demands.filter(d => solutionFlow(d)(maxLink) > 0).toArray
            // select k1 demands that use the most loaded link weighted by their traffic
            val maxDemands = rand.weightedShuffle(demandOnMaxLink, (x: Int) => -demands(x).traffic).take(k1)
            // select k2 additional random demands weighted by their traffic
            val relaxedDemands = rand.weightedShuffle(Demands, (x: Int) => -demands(x).traffic).take(k2)
            // build the neighborhood by merging the demands
            val neighborhood = (relaxedDemands ++ maxDemands).distinct

            // set parameters for the search
            selected = maxLink
            // The maximum is captured here because onSolution overwrites solutionMaxRate during
            // the solve.
            maxUsage = max

            // === Solver ===
            if (neighborhood.nonEmpty) {
                // solve a sub-problem induced by the neighbor to optimality or until a
                // solution that improves the max utilization rate is found
                implicit val solver = new NetworkStore(Strong)
                solver.silent = true

                // IP segment routing model
                val paths = Array.tabulate(neighborhood.length) { i =>
                    IncrPathVar(demands(neighborhood(i)).from, demands(neighborhood(i)).to, topology.nNodes, "Path(" + demands(neighborhood(i)).from + " => " + demands(neighborhood(i)).to + ")")
                }

                val flows = Array.tabulate(neighborhood.length) { i => {
                    // Array.fill re-evaluates its argument, so each link gets its own flow
                    // variable bounded by the demand's traffic.
                    Array.fill(topology.nEdges)(CPIntVar(0, demands(neighborhood(i)).traffic)(solver))
                }}
                val flowsT = flows.transpose

                val loads = Array.tabulate(topology.nEdges) { i =>
                    // The flow of every neighborhood demand is removed, leaving the fixed load of
                    // all other demands as a constant term.
                    var load = solutionLoad(i)
                    for (d <- neighborhood) {
                        load -= solutionFlow(d)(i)
                    }
                    sum(flowsT(i) ++ Array(CPIntVar(load)(solver)))
                }
                val rates = Array.tabulate(topology.nEdges)(l => {
                    val rate = CPIntVar(0 to loads(l).max / step(l))
                    solver.add(new LoadToRate(loads(l), rate, step(l)))
                    rate
                })
                val latencies = Array.tabulate(paths.size)(i => {
                    val path = paths(i)
                    val latency = ecmpStruct.latency(path.origId)(path.destId)
                    val max = math.max((latency * 1.2).toInt, 20)
                    CPIntVar(0 to max)
                })
                // count the number of demands for which two segment are used
                val tunnels = paths.map(p => p.length >== 3)
                // Demands outside the neighborhood still count as tunnels when their stored path
                // has more than two nodes.
                val residual = Demands.filter(i => !neighborhood.contains(i)).map(i => if (solutionPath(i).size > 2) 1 else 0).sum
                val nTunnels = sum(tunnels) + residual

                // minimize the utilization rate of the most loaded link
                val objective = maximum(rates)

                // == search heuristic ==
                solver.search(
                    new IncrPathBranching(paths,
                        i => -demands(neighborhood(i)).traffic,
                        (p,j) => {
                            val path = paths(p)
                            val from = path.lastVisited
                            // The destination gets the lowest possible score. Other nodes are
                            // scored by their ECMP share times 100, on the selected link if it is
                            // still at the max rate, otherwise on the worst of the max links.
                            val isMax = solutionRate(selected) == solutionMaxRate
                            if (j == path.destId) Int.MinValue
                            else if (isMax) (ecmpStruct.flow(from)(j)(selected) * 100).toInt
                            else maxLinks.map(l => (ecmpStruct.flow(from)(j)(l) * 100).toInt).max
                        })
                )

                // when a solution is found update the solution array
                solver.onSolution {

                    // This flag drives the k1/k2 adjustment on the next iteration.
                    success = true

                    for (d <- paths.indices){
                        solutionPath(neighborhood(d)) = paths(d).visited
                        for (l <- topology.Edges){
                            solutionFlow(neighborhood(d))(l) = flows(d)(l).value
                        }
                    }
                    for (l <- topology.Edges){
                        solutionLoad(l) = loads(l).value
                        solutionRate(l) = rates(l).value
                    }

                    solutionNTunnels = nTunnels.value

                    if (firstPrint){
                        firstPrint = false
                        println()
                        println("max load\t#tunnels")
                        println("------------------------")
                    }

                    val newMaxRate = objective.value
                    // Only strict decreases are printed. Just the selected link must drop, so with
                    // several links at the max rate a solution can keep the same maximum.
                    if (newMaxRate < solutionMaxRate){
                        solutionMaxRate = newMaxRate
                        println(newMaxRate + "\t\t" + solutionNTunnels)
                    }

                    solutionMaxRate = objective.value

                }

                // == solve sub-problem ==
                solver.startSubjectTo(nSols = 1, timeLimit = 2) {

                    val constraints = mutable.ArrayBuffer[Constraint]()

                    // for each od pair
                    for (i <- paths.indices) {
                        // Paths are capped at length 4, while length 3 or more counts as a tunnel.
                        constraints.append(paths(i).length <= 4)
                        constraints.append(new CanReach(paths(i), connectStruct))
                        constraints.append(new DAGPath(paths(i), flows(i), ecmpStruct))
                        constraints.append(new SegmentToNetwork(paths(i), flows(i), ecmpStruct, demands(neighborhood(i)).traffic))
                        constraints.append(new NetworkToSegment(paths(i), flows(i), ecmpStruct, demands(neighborhood(i)).traffic))
                    }

                    // impose that the max utilization decreases
                    for (link <- topology.Edges) {
                        // For example, with maxUsage 120, other links at the max may stay at 120,
                        // a link at 80 may rise only to 100, and a link at 110 must stay below
                        // 120.
                        if (solutionRate(link) == maxUsage) {
                            constraints.append(rates(link) <= maxUsage)
                        }
                        else if (solutionRate(link) <= 100 && maxUsage > 100) {
                            constraints.append(rates(link) <= 100)
                        }
                        else {
                            constraints.append(rates(link) < maxUsage)
                        }

                    }
                    constraints.append(rates(selected) < maxUsage)

                    // add constraints
                    solver.add(constraints)

                }
            }
        }
        // preTime covers pre-processing and the initial shortest-path solution. optTime covers the
        // LNS loop.
        val preTime = t1 - t0
        val optTime = System.currentTimeMillis() - t1

        new SRTEResults(output.toString, initialSolution, solutionRate, solutionPath, optTime, preTime)
    }

}
