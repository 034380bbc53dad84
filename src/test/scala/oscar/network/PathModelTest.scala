/*
 * Exercises path constraints on a path from 0 to 2 over a triangle, plus a node 3 linked only to
 * 0. It covers next-node pruning, flow propagation between the path and per-link flows, LoadToRate
 * and depth-first search. JUnit builds a new instance for each test, so each test gets a fresh
 * store and fresh variables.
 */
package oscar.network

import org.junit.Assert.{assertArrayEquals, assertEquals, assertTrue}
import org.junit.Test
import oscar.cp._
import oscar.defo.utils.Topology
import oscar.network.constraints.LoadToRate
import oscar.network.constraints.paths._
import oscar.network.core.{IncrPathVar, NetworkStore}
import oscar.network.preprocessing.{ConnectStructure, ECMPStructure}
import oscar.network.search.IncrPathBranchingSingle

import scala.collection.mutable.ArrayBuffer

class PathModelTest {

  // a triangle 0, 1, 2 and a node 3 that only reaches 0; unit weights, so 0 -> 2 takes link 4
  val topology = Topology(Array((0, 1), (1, 0), (1, 2), (2, 1), (0, 2), (2, 0), (3, 0)))
  val ecmp = ECMPStructure(topology, Array.fill(7)(1), Array.fill(7)(1))
  implicit val store: NetworkStore = new NetworkStore(Strong)
  val path = IncrPathVar(0, 2, 4, "path")
  val flows = Array.fill(7)(CPIntVar(0, 10))

  @Test def lengthPassThroughAndReach(): Unit = {
    store.add(new CanReach(path, ConnectStructure(topology)))
    // Node 3 cannot reach node 2, so CanReach drops it.
    assertArrayEquals(Array(1, 2), path.possible)
    store.add(new PassThrough(path, Set(1)))
    store.add(path.length <= 3)
    // Node 1 must be passed and node 2 ends the path, so 1 is the only next node left.
    assertArrayEquals(Array(1), path.possible)
    store.add(new Visit(path, 1))
    assertArrayEquals(Array(2), path.possible)
  }

  @Test def flowsAndNextNodes(): Unit = {
    store.add(new SegmentToNetwork(path, flows, ecmp, 10))
    store.add(new NetworkToSegment(path, flows, ecmp, 10))
    // Link 4 is the direct link from 0 to 2. Capping its flow below 10 removes 2 as a next node.
    store.add(flows(4) < 10)
    assertArrayEquals(Array(1, 3), path.possible)
    store.add(new Visit(path, 1))
    assertEquals(10, flows(0).value)
    store.add(new Visit(path, 2))
    assertTrue(path.isBound && path.length.value == 3 && flows(2).value == 10 && flows(4).value == 0)
    // posted on the bound path, each replayed step keeps its own flow
    val replayed = Array.fill(7)(CPIntVar(0, 10))
    assertEquals(Suspend, store.add(new SegmentToNetwork(path, replayed, ecmp, 10)))
    assertTrue(replayed(0).value == 10 && replayed(2).value == 10 && replayed(4).value == 0)
  }

  @Test def loadToRate(): Unit = {
    val load = CPIntVar(25, 1000)
    val rate = CPIntVar(0, 100)
    store.add(new LoadToRate(load, rate, 10))
    // The bounds match rate being load divided by 10 and rounded down: 25 gives 2, rate 5 allows a
    // load of at most 59, and a load of 29 caps the rate at 2.
    assertEquals(2, rate.min)
    store.add(rate <= 5)
    assertEquals(59, load.max)
    store.add(load < 30)
    assertEquals(2, rate.max)
  }

  @Test def searchBacktracksThePath(): Unit = {
    val solutions = ArrayBuffer[Seq[Int]]()
    store.search(new IncrPathBranchingSingle(path, (p, j) => j))
    store.onSolution(solutions += path.visited.toSeq)
    store.startSubjectTo() {
      store.add(new CanReach(path, ConnectStructure(topology)))
      store.add(path.length <= 3)
    }
    assertEquals(Seq(Seq(0, 1, 2), Seq(0, 2)), solutions)
    // startSubjectTo restores the store afterwards, so the path is back at node 0 with every node
    // possible.
    assertTrue(path.nVisited == 1 && path.possible.sameElements(Array(1, 2, 3)) && path.length.max == 4)
  }
}
