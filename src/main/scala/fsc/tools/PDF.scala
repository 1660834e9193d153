/*
 * Keeps a probability density over [min, max) in bins of width dv, renormalising every bin as each
 * in-range value arrives; other values are ignored.
 */
package fsc.tools

class PDF(val dv: Double, val min: Double, val max: Double) {
  var nvalues = 0
  
  val nbins = math.floor((max - min)/dv).toInt
  var pdf = Array.fill[Double](nbins)(0.0)
  
  def +=(v: Double) {
    val bin = math.floor((v - min)/dv).toInt
    
    if (bin < 0 || bin >= nbins) return
    
    // Undo the old division by count, add 1/dv, then divide by the new count.
    for (i <- 0 until nbins)
      pdf(i) *= nvalues
    
    pdf(bin) += 1/dv
    nvalues += 1
    
    for (i <- 0 until nbins)
      pdf(i) /= nvalues
  }
  
  def binRange(bin: Int): (Double, Double) =
    (min + dv*bin, min + dv*bin + dv)
  
  def binCentre(bin: Int): Double =
    min + dv*bin + dv/2
  
  override def toString(): String = {
    val b = new StringBuilder
    
    for (bin <- 0 until nbins) {
      val z = min + (bin + 0.5)*dv
      b.append(z.toString)
       .append(' ')
       .append(pdf(bin))
       .append('\n')
    }
    
    b.toString
  }
}
