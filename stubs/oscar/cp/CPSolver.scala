// Stand-in for the constraint-programming engine the project imports as oscar.cp (outside code
// that no registry serves): trailed state, the propagation queue and depth-first search.
package oscar.cp

import oscar.cp.core.Constraint

import scala.collection.mutable.ArrayBuffer

sealed abstract class CPOutcome
/** The constraint holds whatever happens next: it goes inactive. */
case object Success extends CPOutcome
case object Failure extends CPOutcome
case object Suspend extends CPOutcome

sealed abstract class CPPropagStrength
case object Strong extends CPPropagStrength

/** A value of the store that backtracking restores. */
class Reversible[T](store: CPSolver, private var v: T) {
  private var magic = -1L

  @inline final def value: T = v

  final def value_=(n: T): Unit = {
    if (magic != store.magic) {
      magic = store.magic
      store.trail(this, v)
    }
    v = n
  }

  private[cp] def restore(old: Any): Unit = v = old.asInstanceOf[T]
}

/** The choices at a search node, each a function acting on the store; none left: a solution. */
abstract class Branching {
  def alternatives(): Seq[() => Unit]
}

/**
 * The store: variables keep their state in Reversible values, constraints are posted with add and
 * propagated to a fixpoint through a queue of calls, and the search explores the branching depth
 * first, undoing the state on backtrack.
 */
class CPSolver(val strength: CPPropagStrength) {

  /** When false, each search prints a line of statistics. */
  var silent = false

  private[cp] var magic = 0L
  private val trailed = ArrayBuffer[Reversible[_]]()
  private val oldValues = ArrayBuffer[Any]()
  private var levels = List[Int]()
  private val failed = new Reversible[Boolean](this, false)

  private val queue = new java.util.ArrayDeque[(Constraint, () => CPOutcome)]()
  private var current: Constraint = null

  private var branching: Branching = null
  private val solutionListeners = ArrayBuffer[() => Unit]()

  private[cp] def trail(r: Reversible[_], old: Any): Unit = {
    trailed += r
    oldValues += old
  }

  private def pushState(): Unit = {
    levels = trailed.size :: levels
    magic += 1
  }

  private def popState(): Unit = {
    var i = trailed.size
    while (i > levels.head) {
      i -= 1
      trailed(i).restore(oldValues(i))
    }
    trailed.reduceToSize(i)
    oldValues.reduceToSize(i)
    levels = levels.tail
    magic += 1
  }

  /** Queues a call to c (skipped once c is inactive, or when c is idempotent and caused it). */
  def enqueue(c: Constraint, call: () => CPOutcome): Unit = {
    if (c.isActive && !(c.idempotent && (c eq current))) queue.addLast((c, call))
  }

  /** Queues c.propagate() unless it is queued already. */
  def enqueuePropagate(c: Constraint): Unit = {
    if (!c.inQueue && c.isActive && !(c.idempotent && (c eq current))) {
      c.inQueue = true
      queue.addLast((c, c.propagateCall))
    }
  }

  private def run(c: Constraint, call: () => CPOutcome): Unit = {
    current = c
    val out = call()
    current = null
    if (out == Failure) failed.value = true
    else if (out == Success) c.deactivate()
  }

  private def propagate(): Unit = {
    while (!queue.isEmpty && !failed.value) {
      val (c, call) = queue.pollFirst()
      if (c.isActive) run(c, call)
    }
    while (!queue.isEmpty) queue.pollFirst()._1.inQueue = false
  }

  /** Posts c and propagates to a fixpoint; a failure marks the store failed. */
  def add(c: Constraint): CPOutcome = {
    if (!failed.value) {
      run(c, () => c.setup(strength))
      propagate()
    }
    if (failed.value) Failure else Suspend
  }

  def add(cs: Iterable[Constraint]): CPOutcome = {
    cs.foreach(add(_))
    if (failed.value) Failure else Suspend
  }

  def search(b: Branching): Unit = branching = b

  def onSolution(block: => Unit): Unit = solutionListeners += (() => block)

  def start(nSols: Int = Int.MaxValue): Unit = startSubjectTo(nSols) {}

  /**
   * Depth-first search for at most nSols solutions within timeLimit seconds. The block's
   * constraints hold for this run only: the store is restored afterwards.
   */
  def startSubjectTo(nSols: Int = Int.MaxValue, timeLimit: Int = Int.MaxValue)(block: => Unit): Unit = {
    val t0 = System.currentTimeMillis()
    val deadline = t0 + timeLimit * 1000L
    val depth = levels.size
    var nNodes = 0
    var nFails = 0
    var nFound = 0
    pushState()
    block
    var stack = List[List[() => Unit]]() // per open node: its alternatives left
    var stop = false
    while (!stop) {
      nNodes += 1
      if (failed.value) nFails += 1
      else {
        val alternatives = branching.alternatives()
        if (alternatives.isEmpty) {
          nFound += 1
          solutionListeners.foreach(_())
          stop = nFound >= nSols
        } else {
          pushState()
          stack = alternatives.toList :: stack
        }
      }
      // Back to the deepest open node that has an alternative left, and take it.
      var next = false
      while (!stop && !next) {
        if (stack.isEmpty || System.currentTimeMillis() > deadline) stop = true
        else {
          popState()
          if (stack.head.isEmpty) stack = stack.tail
          else {
            pushState()
            val alternative = stack.head.head
            stack = stack.head.tail :: stack.tail
            alternative()
            next = true
          }
        }
      }
    }
    while (levels.size > depth) popState()
    if (!silent) println(s"nodes: $nNodes, failures: $nFails, solutions: $nFound, time (ms): ${System.currentTimeMillis() - t0}")
  }
}
