/*
 * Counts (x, y) pairs in a grid of dx by dy cells, dropping pairs outside either range, and turns
 * counts into a density on request.
 */
package fsc.tools

class PDF2D(val xmin: Double, val xmax: Double, val dx: Double,
            val ymin: Double, val ymax: Double, val dy: Double) {
  var nvalues = 0
  val nxbins = math.floor((xmax - xmin) / dx).toInt
  val nybins = math.floor((ymax - ymin) / dy).toInt
  val counts: Array[Array[Int]] = Array.fill(nxbins, nybins)(0)
  
  def add(x: Double, y: Double) {
    val xbin = math.floor((x - xmin)/dx).toInt
    val ybin = math.floor((y - ymin)/dy).toInt
    
    if (xbin < 0 || xbin >= nxbins) return
    if (ybin < 0 || ybin >= nybins) return
    
    nvalues += 1
    
    counts(xbin)(ybin) += 1
  }
  
  def pdf: Array[Array[Double]] = {
    if (nvalues == 0)
      Array.fill(nxbins, nybins)(0.0)
    else {
      for (row <- counts) yield {
        for (count <- row) yield {
          // Dividing by cell area and accepted count makes the cells times dx*dy sum to one.
          count/(dx*dy*nvalues)
        }
      }
    }
  }
}
