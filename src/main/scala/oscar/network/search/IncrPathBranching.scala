package oscar.network.search

import oscar.cp.Branching
import oscar.network.constraints.paths.{Remove, Visit}
import oscar.network.core.IncrPathVar

/**
 * Takes the unbound path i of lowest varHeuristic(i), its possible next node j of lowest
 * valHeuristic(i, j), and tries visiting j, then removing it.
 */
class IncrPathBranching(paths: Array[IncrPathVar], varHeuristic: Int => Int, valHeuristic: (Int, Int) => Int) extends Branching {

  override def alternatives(): Seq[() => Unit] = {
    var i = -1
    var p = 0
    while (p < paths.length) {
      if (!paths(p).isBound && (i < 0 || varHeuristic(p) < varHeuristic(i))) i = p
      p += 1
    }
    if (i < 0) Nil
    else {
      val path = paths(i)
      val j = path.possible.minBy(valHeuristic(i, _))
      List(() => path.store.add(new Visit(path, j)), () => path.store.add(new Remove(path, j)))
    }
  }
}

/** The same for one path. */
class IncrPathBranchingSingle(path: IncrPathVar, valueHeuristic: (IncrPathVar, Int) => Int)
  extends IncrPathBranching(Array(path), _ => 0, (_, j) => valueHeuristic(path, j))
