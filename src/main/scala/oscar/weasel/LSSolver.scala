/*
 * Improves a routing of traffic demands over a network by local search, aiming to lower the
 * utilization (load over capacity) of the most congested link. Each demand follows a node sequence
 * from its source, through at most two intermediate nodes, to its destination. Each hop between
 * consecutive nodes spreads the demand's traffic over links according to the shares the forwarding
 * graphs give. computeInitialSolution routes every demand directly and fills the per-demand flow,
 * per-link load and per-link rate arrays, which optimize then repeatedly evaluates and changes
 * through reset, replace and insert moves. removeEdge and addEdge change a link weight, rebuild
 * the forwarding graphs and recompute all flows over the stored node sequences.
 */
package oscar.weasel

import oscar.ls.preprocessing.ForwardingGraphs
import oscar.defo.core.DEFOInstance

class LSSolver(instance: DEFOInstance) {

  private[this] val topology      = instance.topology
  /**
   * removeEdge and addEdge write into the array this field refers to, and ForwardingGraphs is
   * rebuilt from it.
   */
  private[this] val weights       = instance.weights
  private[this] val demandTraffics= instance.demandTraffics
  private[this] val demandSrcs    = instance.demandSrcs
  private[this] val demandDests   = instance.demandDests
  private[this] val capacities    = instance.capacities  
  private[this] val latencies     = instance.latencies
  
  private[this] val nEdges  = topology.nEdges
  private[this] val nNodes  = topology.nNodes
  /**
   * Longest allowed node sequence: source, destination and at most two intermediate nodes; insert
   * moves are only tried while a path has fewer than four nodes.
   */
  private[this] val maxLength     = 4
  
  /**
   * Every node id from 0 to nNodes-1 is a candidate intermediate node; replace and insert skip the
   * demand's own source and destination and the path nodes next to the change.
   */
  private[this] val middlepoints: Array[Int] = Array.tabulate(nNodes)(i => i)
  /**
   * A var because removeEdge and addEdge replace it after changing a weight; every flow
   * computation reads the current graphs.
   */
  private[this] var fGraphs: ForwardingGraphs = ForwardingGraphs(topology, weights)
  
  private[this] val nDemands           : Int = demandTraffics.length 
  private[this] val Demands            = 0 until nDemands
  /**
   * Demands sorted by ascending traffic with the smallest quarter dropped, and only these are
   * moved by optimize: with 10 demands, 10/4 = 2 are dropped and 8 remain; with fewer than 4
   * demands none is dropped.
   */
  private[this] val interestingDemands : Array[Int] = Demands.sortBy(d => demandTraffics(d)).drop(nDemands/4).toArray
  
  /**
   * Traffic each demand puts on each link; summing one link's column over all demands gives that
   * link's entry in solutionLoad.
   */
  private[this] val solutionFlow          = Array.ofDim[Double](nDemands,nEdges)
  private[this] val solutionLoad          = Array.ofDim[Double](nEdges)
  /**
   * Load divided by capacity per link: a link with load 45 and capacity 50 has rate 0.9.
   */
  private[this] val solutionRate          = Array.ofDim[Double](nEdges)
  /**
   * Node sequence per demand; only the first solutionPathLength(d) entries are meaningful.
   */
  private[this] val solutionPath          = Array.ofDim[Int](nDemands, nNodes)
  private[this] val solutionPathLength    = Array.ofDim[Int](nDemands)
  /**
   * Scaled rate (see computeRate) of the most congested link; it starts at Double.MaxValue and
   * every move check compares new link rates against it.
   */
  private[this] var solutionMaxRate: Double = Double.MaxValue
  private[this] var solutionMaxLoad: Double = Double.MaxValue
  /**
   * Index of the highest-rate link as last found by mostCongestedLink; insert, replace and reset
   * score a candidate move by the load left on this link.
   */
  private[this] var maxEdge = 0
  
  /**
   * Converts a utilization to an integer in units of 1/10000, truncating: 0.87654 becomes 8765, so
   * rates within the same step compare as equal.
   */
  @inline private def computeRate(d: Double) = (d*10000).toInt
    
  
  /**
   * Scratch buffers that fillEdgesAndFlows fills with one hop's links and flows; its returned
   * count says how many leading entries are valid. Each call overwrites them, so every loop
   * consumes them before the next fill.
   */
  private[this] val iterEdges: Array[Int] = new Array[Int](nEdges)
  private[this] val iterFlows: Array[Double] = new Array[Double](nEdges)
    
  // VARIABLES FOR THE LNS 
  private[this] var validMove = false
  
  private[this] var iteration = 0
  /**
   * Weights as they were at construction, copied so addEdge can restore a link's weight after
   * removeEdge has raised it.
   */
  private[this] val initWeights: Array[Int] = weights.clone()
  
  /**
   * Both accessors return the live arrays, so callers see later changes made by the search.
   */
  def pathlengths = solutionPathLength
  def rates = solutionRate
  
  /**
   * Raises the link's weight to 1000000, rebuilds the forwarding graphs from all weights and
   * recomputes every demand's flows over its unchanged node sequence.
   */
  def removeEdge(edge: Int): Unit = {
    weights(edge) = 1000000
    fGraphs = ForwardingGraphs(topology, weights)
    rebuildSolution()
  }
  
  /**
   * Restores the weight saved at construction, then rebuilds graphs and solution the same way as
   * removeEdge.
   */
  def addEdge(edge: Int): Unit = {
    weights(edge) = initWeights(edge)
    fGraphs = ForwardingGraphs(topology, weights)
    rebuildSolution()
  }
  
  /* rebuild the solution from scratch (required when link weights have been changed) */
  final def rebuildSolution(): Unit = {
    
    // Loads are zeroed first because the demand loop only adds to them; each demand's flow row is
    // cleared just before its hops are summed again.
    var i = nEdges
    while (i > 0) {
      i -= 1
      solutionLoad(i) = 0.0
    }   
    
    var demandId = nDemands
    while (demandId > 0) {
      demandId -= 1
      val sequence = solutionPath(demandId)
      java.util.Arrays.fill(solutionFlow(demandId), 0.0)
      var i = 0
      // Walks the hops between consecutive path nodes: [s, m, t] with length 3 gives s to m and m
      // to t; a demand whose length is below 2 adds nothing.
      while (i < solutionPathLength(demandId)-1) {
        val src = sequence(i)
        val dest = sequence(i+1)
        val edges = fGraphs.links(src, dest)
        var j = edges.length
        while (j > 0) {
          j -= 1
          val edge = edges(j)
          
          // The graph's share of the hop on this link times the demand's traffic; += because two
          // hops of one path can use the same link.
          val flow = fGraphs.flow(src,dest,edge) * demandTraffics(demandId)
          solutionFlow(demandId)(edge) += flow                      // demand flow per link
          solutionLoad(edge) += flow                                // link flow
        }
        i += 1     
      }
    }
    
    i = nEdges
    while (i > 0) {
      i -= 1
      solutionRate(i) = solutionLoad(i) / capacities(i)
    }
    
    // The maximum is taken only after every rate is recomputed, so solutionMaxRate and
    // solutionMaxLoad describe the rebuilt solution.
    maxEdge        = mostCongestedLink()
    solutionMaxRate = computeRate(solutionRate(maxEdge))
    solutionMaxLoad = solutionLoad(maxEdge)
  }
  
  /**
   * Routes each demand directly from source to destination with path length 2. Loads are only
   * added to, so the load array must be all zeros beforehand, as on a new solver; this must run
   * before optimize, which reads the paths and loads it fills.
   */
  final def computeInitialSolution(): Unit = {
    var demandId = nDemands
    while(demandId > 0) {
      demandId -= 1
      
      val src      = demandSrcs(demandId)
      val dest     = demandDests(demandId)
      
      solutionPath(demandId)(0) = src
      solutionPath(demandId)(1) = dest
      solutionPathLength(demandId) = 2
      
      // The demand's traffic is passed in and the filled flows are added to loads as they are,
      // whereas results of fGraphs.flow are multiplied by the traffic everywhere else.
      var i = fGraphs.fillEdgesAndFlows(src,dest,demandTraffics(demandId),iterEdges,iterFlows)
      while (i > 0) {
        i -= 1
        val edge = iterEdges(i)
        val flow = iterFlows(i)
        solutionFlow(demandId)(edge) = flow
        solutionLoad(edge) += flow
      }
    }
    var edgeId = nEdges
    while (edgeId > 0) {
      edgeId -= 1
      solutionRate(edgeId) = solutionLoad(edgeId) / capacities(edgeId)
    }
    maxEdge = mostCongestedLink()
    solutionMaxRate = computeRate(solutionRate(maxEdge))
    solutionMaxLoad = solutionLoad(maxEdge)
  }
  
  
  /* return the value of the current solution */
  private def evaluate(): Double = {
    // Scaled rate of maxEdge from its current load; it does not search for a new maximum.
    computeRate(solutionLoad(maxEdge) / capacities(maxEdge))
  }
  
  /* evaluate the delta of an insertion and check if it creates a new bottleneck */
  private def insert(demandId: Int, position: Int, addedNode: Int): Double = {
    
    // Tries putting addedNode between entries position-1 and position, turning one hop into two.
    // Flows and loads are changed in place, the load on maxEdge is read, then every change is
    // undone. Any link on the new hops whose scaled rate reaches solutionMaxRate clears validMove,
    // which the caller sets to true beforehand.
    val nodeSequence = solutionPath(demandId)
    val prevNode = nodeSequence(position-1)
    val nextNode = nodeSequence(position)
    
    // Temporarily remove current flows
    var i = fGraphs.fillEdgesAndFlows(prevNode, nextNode, demandTraffics(demandId), iterEdges, iterFlows)
    while (i > 0) {
      i -= 1
      val edgeId = iterEdges(i)
      val flow = iterFlows(i)
      
      solutionFlow(demandId)(edgeId)  -= flow
      solutionLoad(edgeId)            -= flow
    }
    
    // Temporarily add new flows and check if it produces a new bottleneck
    i = fGraphs.fillEdgesAndFlows(prevNode, addedNode, demandTraffics(demandId), iterEdges, iterFlows)
    while (i > 0) {
      i -= 1
      val edgeId = iterEdges(i)
      val flow   = iterFlows(i)
      
      solutionFlow(demandId)(edgeId)  += flow
      solutionLoad(edgeId)            += flow
      
      val rate = computeRate(solutionLoad(edgeId) / capacities(edgeId))
      // The test is >=, so matching the current bottleneck also rejects: with solutionMaxRate
      // 9500, a link reaching load 95 on capacity 100 scores 9500 and invalidates the move.
      if (rate >= solutionMaxRate){
        validMove = false
      }
    }
    
    i = fGraphs.fillEdgesAndFlows(addedNode, nextNode, demandTraffics(demandId), iterEdges, iterFlows)
    while (i > 0) {
      i -= 1
      val edgeId = iterEdges(i)
      val flow   = iterFlows(i)
      
      solutionFlow(demandId)(edgeId)  += flow
      solutionLoad(edgeId)            += flow
      
      val rate = computeRate(solutionLoad(edgeId) / capacities(edgeId))
      if (rate >= solutionMaxRate){
        validMove = false
      }
    }
    
    // maxEdge and its capacity stay fixed during a round, so comparing this load across moves
    // ranks them the same as comparing the rate on that link.
    val value = solutionLoad(maxEdge) // do not call evaluate, it recomputes the max
    
    // Remove temporarily added flows and add the initial flows back
    i = fGraphs.fillEdgesAndFlows(prevNode, nextNode, demandTraffics(demandId), iterEdges, iterFlows)
    while (i > 0) {
      i -= 1
      val edgeId = iterEdges(i)
      val flow = iterFlows(i)
      
      solutionFlow(demandId)(edgeId)  += flow
      solutionLoad(edgeId)            += flow
    }
    
    i = fGraphs.fillEdgesAndFlows(prevNode, addedNode, demandTraffics(demandId), iterEdges, iterFlows)
    while(i > 0) {
      i -= 1
      val edgeId = iterEdges(i)
      val flow   = iterFlows(i)
      
      solutionFlow(demandId)(edgeId)  -= flow
      solutionLoad(edgeId)            -= flow
    }
    
    i = fGraphs.fillEdgesAndFlows(addedNode, nextNode, demandTraffics(demandId), iterEdges, iterFlows)
    while(i > 0) {
      i -= 1
      val edgeId = iterEdges(i)
      val flow   = iterFlows(i)
      
      solutionFlow(demandId)(edgeId)  -= flow
      solutionLoad(edgeId)            -= flow
    }
    
    value
  }
  
  /* evaluate the delta of a replacement and check if it creates a new bottleneck */
  private  def replace(demandId: Int, position: Int, newNode: Int): Double = {
    
    // Tries swapping the intermediate node at position for newNode, changing hops prev to old and
    // old to next into prev to new and new to next; position must have a neighbour on each side.
    // Unlike insert it adjusts only solutionLoad and reads link lists and shares straight from the
    // forwarding graphs; the same validMove rule applies and all changes are undone before the
    // load on maxEdge is returned.
    val nodeSequence = solutionPath(demandId)
    val oldNode  = nodeSequence(position)
    val prevNode = nodeSequence(position-1)
    val nextNode = nodeSequence(position+1)
    
    /*
     * for incoming and outcoming links, retrieve both old and new links as well as their flows
     */
    val newIn  = fGraphs.links(prevNode, newNode)
    val newOut = fGraphs.links(newNode, nextNode)
    val oldIn  = fGraphs.links(prevNode, oldNode)
    val oldOut = fGraphs.links(oldNode, nextNode)
    
    val oldLoad = solutionLoad(maxEdge)
        
    // Temporarily remove current flows 
    var i = oldIn.size
    while(i > 0) {
      i -= 1
      val edgeId = oldIn(i)
      val flow = fGraphs.flow(prevNode, oldNode, edgeId) * demandTraffics(demandId)
      solutionLoad(edgeId) -= flow
    }
    i = oldOut.size
    while(i > 0) {
      i -= 1
      val edgeId = oldOut(i)
      val flow = fGraphs.flow(oldNode, nextNode, edgeId) * demandTraffics(demandId)
      solutionLoad(edgeId) -= flow
    }
    
    // Temporarily add new flows and check if it creates a new bottleneck
    i = newIn.size
    while (i > 0) {
      i -= 1
      val edgeId = newIn(i)
      val flow   = fGraphs.flow(prevNode, newNode, edgeId) * demandTraffics(demandId)          
      val load   = solutionLoad(edgeId) + flow
      solutionLoad(edgeId) = load
      val rate   = load / capacities(edgeId)
      if (computeRate(rate) >= solutionMaxRate){
        validMove = false
      }
    }  
    i = newOut.size
    while (i > 0) {
      i -= 1
      val edgeId = newOut(i)
      val flow   = fGraphs.flow(newNode, nextNode, edgeId) * demandTraffics(demandId)
      val load   = solutionLoad(edgeId) + flow
      solutionLoad(edgeId) = load
      val rate   = load / capacities(edgeId)
      if (computeRate(rate) >= solutionMaxRate){
        validMove = false
      }
    }
    
    val value = solutionLoad(maxEdge) // do not call evaluate, it recomputes the max
    
    // Remove temporarily added flows and add the initial flows back
    i = oldIn.size
    while (i > 0) {
      i -= 1
      val edgeId = oldIn(i)
      val flow = fGraphs.flow(prevNode, oldNode, edgeId) * demandTraffics(demandId)
      solutionLoad(edgeId) += flow
    }
    i = oldOut.size
    while (i > 0) {
      i -= 1
      val edgeId = oldOut(i)
      val flow   = fGraphs.flow(oldNode, nextNode, edgeId) * demandTraffics(demandId)
      solutionLoad(edgeId) += flow
    }  
    i = newIn.size
    while (i > 0) {
      i -= 1
      val edgeId = newIn(i)
      val flow   = fGraphs.flow(prevNode, newNode, edgeId) * demandTraffics(demandId)
      solutionLoad(edgeId) -= flow
    }
    i = newOut.size
    while (i > 0) {
      i -= 1
      val edgeId = newOut(i)
      val flow   = fGraphs.flow(newNode, nextNode, edgeId) * demandTraffics(demandId)
      solutionLoad(edgeId) -= flow
    }
    
    value
  }
  
  
  /* Apply a replacement that has been validated previously to switch to a new solution */
  private def applyReplace(demandId: Int, position: Int, newNode: Int): Unit = {
    // Commits a replace move over the same four hops as replace, but the changes stay and
    // solutionFlow and solutionRate are updated with solutionLoad. maxEdge and solutionMaxRate are
    // left unchanged until optimize recomputes them in its next round.
    val nodeSequence = solutionPath(demandId)

    val oldNode  = nodeSequence(position)
    val prevNode = nodeSequence(position-1)
    val nextNode = nodeSequence(position+1)
    
    /*
     * for incoming and outcoming links, retrieve both old and new links as well as their flows
     */
    val newIn  = fGraphs.links(prevNode, newNode)
    val newOut = fGraphs.links(newNode, nextNode)
    val oldIn  = fGraphs.links(prevNode, oldNode)
    val oldOut = fGraphs.links(oldNode, nextNode)
    
    // Remove the flows of the replaced node
    var i = oldIn.size
    while(i > 0) {
      i -= 1
        val edgeId = oldIn(i)
        val flow = fGraphs.flow(prevNode, oldNode, edgeId) * demandTraffics(demandId)
        
        solutionFlow(demandId)(edgeId) -= flow
        solutionLoad(edgeId) -= flow
        solutionRate(edgeId) = solutionLoad(edgeId) / capacities(edgeId)
    }
    i = oldOut.size
    while (i > 0) {
      i -= 1
        val edgeId = oldOut(i)
        val flow = fGraphs.flow(oldNode, nextNode, edgeId) * demandTraffics(demandId)
        
        solutionFlow(demandId)(edgeId) -= flow
        solutionLoad(edgeId) -= flow
        solutionRate(edgeId) = solutionLoad(edgeId) / capacities(edgeId)
    }  
    
    // Add the new flows 
    i = newIn.size
    while (i > 0) {
      i -= 1
        val edgeId = newIn(i)
        val flow   = fGraphs.flow(prevNode, newNode, edgeId) * demandTraffics(demandId)
       
        solutionFlow(demandId)(edgeId) += flow
        solutionLoad(edgeId) += flow
        solutionRate(edgeId) = solutionLoad(edgeId) / capacities(edgeId)
              
    }  
    i = newOut.size
    while (i > 0) {
      i -= 1
        val edgeId = newOut(i)
        val flow   = fGraphs.flow(newNode, nextNode, edgeId) * demandTraffics(demandId)
        
        solutionFlow(demandId)(edgeId) += flow
        solutionLoad(edgeId) += flow
        solutionRate(edgeId) = solutionLoad(edgeId) / capacities(edgeId)
    }
    
    solutionPath(demandId)(position) = newNode
  }
  
  /* Apply an insertion that has been validated previously to switch to a new solution */
  private def applyInsert(demandId: Int, position: Int, addedNode: Int): Unit = {
    // Both neighbours are read before the shift below moves the next node one slot to the right.
    val nodeSequence = solutionPath(demandId)

    val prevNode = nodeSequence(position-1)
    val nextNode = nodeSequence(position)
    
    /*
     * for incoming, removed and outcoming links,
     * retrieve both old and new links as well as their flows
     */
    val oldEdges = fGraphs.links(prevNode, nextNode)
    val edgesIn  = fGraphs.links(prevNode, addedNode)
    val edgesOut = fGraphs.links(addedNode, nextNode)
    
    // Shift all nodes after insertion point by one position
    var i = solutionPathLength(demandId)
    while (i > position) {
      nodeSequence(i) = nodeSequence(i-1)
      i -= 1
    }
    nodeSequence(position) = addedNode
    solutionPathLength(demandId) += 1
    
    // Remove the flows of the removed link
    i = oldEdges.size
    while(i > 0) {
      i -= 1
        val edgeId = oldEdges(i)
        val flow = fGraphs.flow(prevNode, nextNode, edgeId) * demandTraffics(demandId)
        
        solutionFlow(demandId)(edgeId) -= flow
        solutionLoad(edgeId) -= flow
        solutionRate(edgeId) = solutionLoad(edgeId) / capacities(edgeId)
    }   
    
    // Add the new flows 
    i = edgesIn.size
    while (i > 0) {
      i -= 1
        val edgeId = edgesIn(i)
        val flow   = fGraphs.flow(prevNode, addedNode, edgeId) * demandTraffics(demandId)
       
        solutionFlow(demandId)(edgeId) += flow
        solutionLoad(edgeId) += flow
        solutionRate(edgeId) = solutionLoad(edgeId) / capacities(edgeId)    
    }  
    i = edgesOut.size
    while (i > 0) {
      i -= 1
        val edgeId = edgesOut(i)
        val flow   = fGraphs.flow(addedNode, nextNode, edgeId) * demandTraffics(demandId)
        
        solutionFlow(demandId)(edgeId) += flow
        solutionLoad(edgeId) += flow
        solutionRate(edgeId) = solutionLoad(edgeId) / capacities(edgeId)
    }
  }
  
  /**
   * Commits a reset: the demand's flow on every link is taken out whatever hops produced it, its
   * direct source-to-destination flows are added and the path shrinks back to [src, dest]. Every
   * rate is refreshed because any link may have changed.
   */
  private def applyReset(demandId: Int): Unit = {
    val nodeSequence = solutionPath(demandId)
    val src = demandSrcs(demandId)
    val dest = demandDests(demandId)
    val edges = fGraphs.links(src, dest)
    
    // Remove all current flows of the demand
    var edgeId = nEdges
    while(edgeId > 0) {
      edgeId -= 1
      
      // Subtracting the stored row removes exactly what this demand had added to the load.
      solutionLoad(edgeId) -= solutionFlow(demandId)(edgeId)
      solutionFlow(demandId)(edgeId) = 0.0
      solutionRate(edgeId) = solutionLoad(edgeId) / capacities(edgeId) 
    }
    
    // Add the new flows 
    var i = edges.size
    while (i > 0) {
      i -= 1
      val edgeId = edges(i)
      val flow = fGraphs.flow(src, dest, edgeId) * demandTraffics(demandId)
      
      solutionFlow(demandId)(edgeId) = flow
      solutionLoad(edgeId) += flow
      solutionRate(edgeId) = solutionLoad(edgeId) / capacities(edgeId)
    }   
    nodeSequence(0) = src
    nodeSequence(1) = dest
    solutionPathLength(demandId) = 2
  }
  
  /**
   * Estimates a reset without changing any state: the load on maxEdge minus the demand's flow
   * there, replaced by the direct-route load if maxEdge is on that route. Example: load 120 of
   * which the demand carries 30, direct route giving 10 on maxEdge, result 100. Only direct-route
   * links can gain load, so only they can clear validMove.
   */
  private def reset(demandId: Int): Double = {
    val sequence = solutionPath(demandId)
    val src = demandSrcs(demandId)
    val dest = demandDests(demandId)
    
    val edges = fGraphs.links(src, dest)
    
    var value = solutionLoad(maxEdge) - solutionFlow(demandId)(maxEdge)
    
    var i = edges.length
    while(i > 0) {
      i -= 1
      
      val edgeId = edges(i)
      
      val oldFlow = solutionFlow(demandId)(edgeId)
      // The demand's whole current flow on the link is removed, not only one hop's share.
      val load = solutionLoad(edgeId) - oldFlow

      val newFlow = fGraphs.flow(src,dest,edgeId) * demandTraffics(demandId)
      val newLoad = load + newFlow
      val rate = computeRate(newLoad / capacities(edgeId))
      
      if (edgeId == maxEdge) value = newLoad
      if (rate >= solutionMaxRate) validMove = false
    }
    
    value
  }

  /**
   * Codes stored in moveType for the best move found in a round; NONE means no move recorded yet.
   */
  final val NONE    = -1 
  final val REMOVE  = 0
  final val INSERT  = 1
  final val RESET   = 2
  final val REPLACE = 3
  
  /* Large Neighborhood Search */
  final def optimize(): Unit = {
    
    // Each outer round finds the bottleneck link and tries moves for the demands with most flow on
    // it, k bounding how many are examined. A round finding a move that lowers the bottleneck's
    // load applies the best one and lowers k by one, down to kMin; otherwise k rises and one more
    // demand is examined. The search ends once k passes kMax or the scaled max rate drops below
    // 9000, a utilization of 0.9.
    var bestMove: Double= Double.MaxValue    
    var moveType: Int   = NONE
    var demandMoved     = 0
    var moveNode        = 0
    var movePosition    = 0
    
    var stop      = false
    var bestDelta = 0.0
    
    val kMin = 1
    val kMax = 60
    
    var k: Int = kMin
    
    // The apply methods do not update solutionMaxRate, so this test sees the value computed at the
    // start of the previous round or by computeInitialSolution.
    while (k <= kMax && solutionMaxRate >= 9000){
      maxEdge = mostCongestedLink()
      solutionMaxRate = computeRate(solutionRate(maxEdge))
      solutionMaxLoad = solutionLoad(maxEdge)
      // bestMove starts at the current bottleneck load, so only moves that lower it get recorded.
      bestMove        = solutionMaxLoad
      
      // Demands carrying flow on the bottleneck, most flow first.
      var relevantDemands: Array[Int] = interestingDemands.filter(d => solutionFlow(d)(maxEdge) > 0).sortBy(d => -solutionFlow(d)(maxEdge))
      var iter = 0
      
      var improved = false
      while (k <= kMax && !improved){
        // iter is not reset when k grows: after a failed pass with k = 1 tried demand 0, the pass
        // with k = 2 tries only demand 1, and moves already recorded stay in bestMove.
        while (iter < k && iter < relevantDemands.length && !improved){
          // Pick one of the k most loaded demands
          val d                     = relevantDemands(iter)
            
          // Collect useful information on the demand
          val sequence: Array[Int]  = solutionPath(d)  
          val length: Int           = solutionPathLength(d) 
          val src: Int              = demandSrcs(d)
          val dest: Int             = demandDests(d)  
  
          // If the demand has a middlepoint, try the reset move
          if (length > 2){
            validMove         = true
            val value: Double = reset(d)
            // A reset only has to beat bestMove, while replace and insert have to beat it by more
            // than one load unit.
            if (value < bestMove && validMove){
              bestMove      = value
              moveType      = RESET
              demandMoved   = d
            }
          }
          
          // If the demand has a middlepoint, try the replace move
          if (length > 2){
            var i = middlepoints.size
            while (i > 0){
              i -= 1
              val middlepoint = middlepoints(i)
              if (middlepoint != src && middlepoint != dest){
                var position    = 1
                while (position < length-1){
                  // The new node must differ from the replaced node and both its neighbours, so no
                  // hop begins and ends at the same node.
                  if (middlepoint != sequence(position-1) && middlepoint != sequence(position) && middlepoint != sequence(position+1)){
                    validMove     = true
                    val value     = replace(d, position, middlepoint)
                    if (value < bestMove -1 && validMove){
                      bestMove    = value
                      moveType    = REPLACE
                      demandMoved = d
                      movePosition = position
                      moveNode    = middlepoint 
                    }
                  }
                  position += 1
                }
              }
            }
          }
          
          // If the demand can have items added to its path, try the insert move 
          if (length < maxLength){
            var i = nNodes
            while (i > 0){
              i -= 1
              val n = middlepoints(i)
              if (n != src && n != dest){
                // Positions 1 until length are the gaps between consecutive nodes: [s, t] offers
                // position 1 only, [s, m, t] offers 1 and 2.
                for (position <- 1 until length){
                  if (n != sequence(position-1) && n != sequence(position)){ 
                    validMove = true
                    
                    val value = insert(d, position, n)
                    if (value < bestMove-1 && validMove){
                      bestMove        = value
                      moveType        = INSERT
                      demandMoved     = d
                      movePosition    = position
                      moveNode        = n
                    }
                  }
                }
              }
            }
          }
          iter += 1
        }
        
        // A bestMove below the round's starting load means a move was recorded in this round, so
        // moveType and its fields describe that move.
        if (bestMove < solutionMaxLoad){
          improved = true
          k = math.max(kMin,k-1)
          if (moveType == INSERT){
            applyInsert(demandMoved, movePosition, moveNode)
          } else if (moveType == REPLACE){
            applyReplace(demandMoved, movePosition, moveNode)
          } else if (moveType == RESET){
            applyReset(demandMoved)
          }
        } else {
          k += 1
        }
      }
    }
  }
   
  
  /**
   * Scans from the last index with a strict comparison, so ties go to the highest index; with no
   * links it returns -1.
   */
  private def mostCongestedLink(): Int = {
    var edgeId        = nEdges
    var maxRate       = Double.MinValue
    var maxEdge       = -1
    while(edgeId > 0) {
      edgeId -= 1
      val rate = solutionRate(edgeId)
      if (rate > maxRate) {
        maxRate = rate
        maxEdge = edgeId
      }
    }
    maxEdge
  }
  
  /**
   * Recomputes loads from the stored paths and the forwarding graphs without reading solutionLoad,
   * prints every rate in descending order, then prints the fraction of demands that use at least
   * one intermediate node.
   */
  final def checkSolution(): Unit = {
    val loads  = Array.ofDim[Double](nEdges)
    val rates  = Array.ofDim[Double](nEdges) 
    
    // for each demand
    for (d <- Demands){
      // retrieve the node sequence from its path
      val sequence: Array[Int] = solutionPath(d)
      for (i <- 0 until solutionPathLength(d)-1){
        val src = sequence(i)
        val dest = sequence(i+1)
        val edges: Array[Int] = fGraphs.links(src, dest)
        for (edge <- edges){
          loads(edge) += fGraphs.flow(src,dest,edge) * demandTraffics(d)
        }
      }
    }
    
    for (edge <- topology.Edges){
      rates(edge) = loads(edge) / capacities(edge)
    }
    println(rates.sortBy(-_).mkString(" "))
    
    val nTunnels = solutionPathLength.count(_ > 2)
    println("nTunnels: " + (nTunnels.toDouble / nDemands))
  }
}
