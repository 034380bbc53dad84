package oscar.network.core

import oscar.cp._
import oscar.network.constraints.PathConstraint
import oscar.network.constraints.paths.PathLength

/**
 * A demand's route built incrementally: the sequence of nodes it visits (its segment end points),
 * from origId, visited from the start, to destId. The next node is chosen among the possible ones:
 * not visited and not removed since the last visit. All state is undone on backtrack.
 */
class IncrPathVar(val origId: Int, val destId: Int, nNodes: Int, val name: String, val store: NetworkStore) {

  // seq(0 until nVisited) is the sequence; position(n) is n's index in it when n is visited
  private val seq = new Array[Int](nNodes)
  private val position = new Array[Int](nNodes)
  private val size = new Reversible[Int](store, 1)
  // removedAt(n): the value of nVisited when n was last removed
  private val removedAt = Array.fill(nNodes)(new Reversible[Int](store, -1))
  private val nPossible = new Reversible[Int](store, nNodes - 1)
  private val onVisit = new Reversible[List[PathConstraint]](store, Nil)
  seq(0) = origId

  /** The number of nodes in the finished sequence, both ends included. */
  val length: CPIntVar = CPIntVar(if (origId == destId) 1 else 2, nNodes)(store)

  @inline final def nVisited: Int = size.value
  @inline final def nodeAt(i: Int): Int = seq(i)
  @inline final def lastVisited: Int = seq(size.value - 1)
  @inline final def isBound: Boolean = lastVisited == destId
  def visited: Array[Int] = java.util.Arrays.copyOf(seq, nVisited)

  private def isVisited(n: Int): Boolean = position(n) < nVisited && seq(position(n)) == n
  private def isPossible(n: Int): Boolean = !isBound && !isVisited(n) && removedAt(n).value != nVisited

  def possible: Array[Int] = (0 until nNodes).filter(isPossible).toArray

  def visit(n: Int): CPOutcome = {
    if (!isPossible(n)) Failure
    else {
      val from = lastVisited
      val i = nVisited
      seq(i) = n
      position(n) = i
      size.value = i + 1
      nPossible.value = nNodes - i - 1
      onVisit.value.foreach(c => store.enqueue(c, () => c.visited(this, from, n)))
      Suspend
    }
  }

  def remove(n: Int): CPOutcome = {
    if (isPossible(n)) {
      removedAt(n).value = nVisited
      nPossible.value = nPossible.value - 1
    }
    if (nPossible.value == 0 && !isBound) Failure else Suspend
  }

  def removeAllBut(n: Int): CPOutcome = {
    var i = 0
    while (i < nNodes) {
      if (i != n) remove(i)
      i += 1
    }
    if (isBound || isPossible(n)) Suspend else Failure
  }

  /** After each visit, the store calls c.visited(this, from, to). */
  def callVisitedWhenVisit(c: PathConstraint): Unit = onVisit.value = c :: onVisit.value
}

object IncrPathVar {
  def apply(origId: Int, destId: Int, nNodes: Int, name: String)(implicit store: NetworkStore): IncrPathVar = {
    val path = new IncrPathVar(origId, destId, nNodes, name, store)
    store.add(new PathLength(path))
    path
  }
}
