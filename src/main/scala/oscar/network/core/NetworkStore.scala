package oscar.network.core

import oscar.cp.{CPPropagStrength, CPSolver}

/**
 * The solver on which the network models (paths, flows, loads) are built and searched.
 */
class NetworkStore(strength: CPPropagStrength) extends CPSolver(strength)
