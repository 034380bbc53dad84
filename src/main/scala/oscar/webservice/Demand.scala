/*
 * Holds one traffic demand: its source node, destination node and traffic amount.
 */
package oscar.webservice

class Demand(val from: Int, val to: Int, val traffic: Int) {}
