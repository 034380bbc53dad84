/*
 * Reads a router topology's link latencies and link weights from two space-separated files, gives
 * every node label a dense integer id, and writes the result as a .graph file and a .demands file.
 * Edges are recorded while reading the weight file, so edge i lines up with weights(i). The edges
 * feed a Topology and an ECMPStructure, whose per-edge segment counts decide each link's capacity.
 * A generated traffic matrix supplies one demand per ordered node pair.
 */
package oscar

import oscar.network.preprocessing.ECMPStructure
import oscar.defo.utils.Topology
import oscar.network.utils.TrafficMatrixGenerator
import oscar.util.OutFile

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.io.Source

object Parser extends App {

  val wScale = 100
  val tScale = 1000000

  val directory = "data/topologies/rocketfuel"
  val file = "6461"

  val latencyFile = s"$directory/$file/latencies.intra"
  val weightFile = s"$directory/$file/weights.intra"

  val nodes = new ArrayBuffer[String]()
  val edges = new ArrayBuffer[(Int, Int)]()
  val latencies = new ArrayBuffer[Double]()
  val weights = new ArrayBuffer[Double]()

  var nodeId = 0
  val nodeToId = mutable.Map[String,Int]()

  /**
   * Returns the label's existing id, or assigns the next free one; the getOrElse default runs only
   * on a miss. For labels a, b, a this yields 0, 1, 0.
   */
  def node(label: String): Int = {
    nodeToId.getOrElse(label, {
      nodeToId += (label -> nodeId)
      nodes.append(label)
      nodeId += 1
      nodeId - 1
    })
  }

  val edgeLabels = scala.collection.mutable.Set[String]()

  // Registers the label; the result is always false
  def edge(label: String): Boolean = {
    if(edgeLabels.contains(label)) true
    else edgeLabels += label
    false
  }

  val latencySource = Source.fromFile(latencyFile)
  val latencyLines = latencySource.getLines()
  while (latencyLines.hasNext) {
    val line = latencyLines.next()
    val data = line.split(" ")
    val fromLabel = data(0)
    val toLabel = data(1)
    val fromId = node(fromLabel)
    val toId = node(toLabel)
    val edgeLabel = s"$fromLabel -> $toLabel"
    if(edge(edgeLabel)) edges.append((fromId,toId))
    latencies.append(data(2).toDouble)
  }
  latencySource.close()

  val weightsSource = Source.fromFile(weightFile)
  val weightsLines = weightsSource.getLines()
  while(weightsLines.hasNext) {
    val line = weightsLines.next()
    val data = line.split(" ")
    val fromLabel = data(0)
    val toLabel = data(1)
    val fromId = node(fromLabel)
    val toId = node(toLabel)
    val edgeLabel = s"$fromLabel->$toLabel"
    if(!edge(edgeLabel)) edges.append((fromId,toId))
    weights.append(data(2).toDouble)
  }
  weightsSource.close()

  val graph = Topology(edges.toArray)
  /**
   * Weights and latencies are scaled by 10 and truncated to Int, so 1.27 becomes 12.
   */
  val ecmp = ECMPStructure(graph,weights.map(w => (w*10).toInt).toArray,latencies.map(l => (l*10).toInt).toArray)
  val score = (0 until graph.nEdges).map(e => ecmp.segments(e).size.toDouble).toArray
  val sortedEdges = (0 until graph.nEdges).sortBy(score)
  /**
   * Takes the score found 30% of the way up the sorted order; with 20 edges this is the score at
   * position 6.
   */
  val threshold = score(sortedEdges(score.length*30/100))
  /**
   * Only edges strictly below the threshold get the lower capacity, so edges tied with it get the
   * higher one.
   */
  val capacities = (0 until graph.nEdges).map(e => if (score(e) < threshold) 2400000 else 10000000).toArray
  val tm = TrafficMatrixGenerator.generate(nodes.length,0)
  /**
   * Lists all n*n ordered pairs in row-major order, including each node paired with itself.
   */
  val demands = (0 until nodes.length).flatMap(from => (0 until nodes.length).map(to => (from,to,tm(from)(to))))

  val outTopo = OutFile(s"$directory/$file/$file.graph")
  outTopo.writeln("NODES")
  outTopo.writeln("label x y")
  for(label <- nodes) outTopo.writeln("\"" + label + "\" 0 0")
  outTopo.writeln()
  outTopo.writeln("EDGES")
  outTopo.writeln("src dest weight bw delay")
  var i = 0
  while(i < edges.length) {
    val edge = edges(i)
    // The weight is multiplied by wScale and rounded, so 1.27 is written as 127; the latency is
    // written unscaled.
    outTopo.writeln(edge._1 + " " + edge._2 + " " + (weights(i)*wScale).round.toInt + " " + capacities(i) + " " + latencies(i))
    i += 1
  }
  outTopo.close()

  val outDemands = OutFile(s"$directory/$file/$file.demands")
  outDemands.writeln("DEMANDS")
  outDemands.writeln("label src dest bw")
  i = 0
  while(i < demands.length) {
    val demand = demands(i)
    val label = "demand_" + i
    // The traffic value is multiplied by tScale and rounded, so 0.5 is written as 500000.
    outDemands.writeln(label + " " + demand._1 + " " + demand._2 + " "+ (demand._3*tScale).round.toInt)
    i += 1
  }
  outDemands.close()

}
