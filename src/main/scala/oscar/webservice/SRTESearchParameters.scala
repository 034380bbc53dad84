/*
 * Carries the search settings for a run, a time limit and a maximum load.
 */
package oscar.webservice

class SRTESearchParameter(val timeLimit: Int, val maxLoad: Int){}
