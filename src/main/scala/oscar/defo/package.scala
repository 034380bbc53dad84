package oscar

package object defo {

  /** Units of the modelling programs: traffic in kbit/s, time limits in ms, loads in %. */
  implicit class DEFOUnits(val n: Int) extends AnyVal {
    def Mbps: Int = n * 1000
    def minutes: Int = n * 60000
    def pct: Int = n
  }
}
