package oscar.defo.modeling

abstract class DEFOConstraint
