/*
 * Builds a cubic histogram of 3D points over [min, max) on each axis and turns it into a density,
 * printed as plain text or in cube layout. += updates the shared counts and nvalues, pdf and
 * pdfMinusGaussian build fresh arrays from them, and toString and toCube print one of those
 * arrays.
 */
package fsc.tools

import scala.util.Random

object PDF3D {
  /**
   * Uses 60 bins per axis over [-3, 3) and one million standard-normal triples; points outside the
   * grid are dropped.
   */
  def gausianPDF3D() = {
    val pdf = new PDF3D(0.1, -3.0, 3.0)
    val rand = new Random()
    0.until(1000000).foreach { i =>
      pdf += (rand.nextGaussian, rand.nextGaussian, rand.nextGaussian)
    }
    pdf
  }
}

/** A 3D probability density function */
class PDF3D(val dv: Double, val min: Double, val max: Double, val substractGaussian: Boolean = true) {
  var nvalues = 0
  val nbins = math.floor((max - min) / dv).toInt
  val counts = Array.fill(nbins, nbins, nbins)(0.0)
  
  /**
   * With min -3 and dv 0.1, x = 0.05 goes to bin floor(30.5) = 30; a point with any coordinate off
   * the grid is ignored and does not add to nvalues.
   */
  def +=(x: Double, y: Double, z: Double) {
    val xbin = math.floor((x - min) / dv).toInt
    val ybin = math.floor((y - min) / dv).toInt
    val zbin = math.floor((z - min) / dv).toInt
    if (xbin >= 0 && xbin < nbins &&
        ybin >= 0 && ybin < nbins &&
        zbin >= 0 && zbin < nbins) {
      nvalues += 1
      counts(xbin)(ybin)(zbin) += 1.0
    }
  }
    
  /**
   * Divides by bin volume times kept points, so the values times dv³ sum to 1.
   */
  def pdf = {
    // Conversion of the counts to a density
    if (nvalues == 0) counts.clone
    else counts.map(_.map(_.map { count => count / (dv * dv * dv * nvalues) }))
  }
  
  /**
   * Returns the empirical density minus a Gaussian with variance sigma2 per axis, taken at bin
   * centres, then smoothed; the outermost layer of bins stays 0.
   */
  def pdfMinusGaussian = {
    // Conversion to density, subtraction of a Gaussian, and averaging over the neighbouring bins
    if (nvalues == 0) counts.clone
    else {
      val values = Array.fill(nbins, nbins, nbins)(0.0)
      val BOHR = 0.529
      val m = 0.3656
      val omega = 0.6287
      // pre normalises the Gaussian so its integral is 1.
      val sigma2 = 1/(2*m*omega) * BOHR * BOHR
      val pre = math.pow(2*math.Pi*sigma2, -3.0/2.0)
      0.until(nbins).foreach { v1 =>
        0.until(nbins).foreach { v2 =>
          0.until(nbins).foreach { v3 =>
            values(v1)(v2)(v3) = counts(v1)(v2)(v3) / (dv * dv * dv * nvalues)
            val x = min + (v1 + 0.5) * dv
            val y = min + (v2 + 0.5) * dv
            val z = min + (v3 + 0.5) * dv
            values(v1)(v2)(v3) -= pre * math.exp(-0.5 * (x*x+y*y+z*z) / sigma2)
          }
        }
      }
      val result = Array.fill(nbins, nbins, nbins)(0.0)
      1.until(nbins-1).foreach { v1 =>
        1.until(nbins-1).foreach { v2 =>
          1.until(nbins-1).foreach { v3 =>
            // The centre counts six times against its six face neighbours; a centre of exactly 0
            // gets no weight, so centre 1 with zero neighbours gives 6/12 = 0.5.
            var sum = 6 * values(v1)(v2)(v3)
            var n = if (sum == 0) 0 else 6
            sum += values(v1+1)(v2)(v3) + values(v1 - 1)(v2)(v3)
            n += 2
            sum += values(v1)(v2+1)(v3) + values(v1)(v2-1)(v3)
            n += 2
            sum += values(v1)(v2)(v3+1) + values(v1)(v2)(v3-1)
            n += 2
            result(v1)(v2)(v3) = sum/n
          }
        }
      }
      result
    }
  }
    
  /**
   * Prints with z varying fastest, one line per y and blank lines between x blocks.
   */
  override def toString() = {
    val b = new StringBuilder
    val result = pdf
    0.until(nbins).foreach { x =>
      0.until(nbins).foreach { y =>
        0.until(nbins).foreach { z =>
          b append result(x)(y)(z)
          b append ' '
        }
        b append "\n"
      }
      b append "\n\n"
    }
    b.toString
  }
  
  /**
   * Writes two blank lines, then the origin at min and nbins steps of dv per axis, then four fixed
   * atom lines and the chosen density grid.
   */
  def toCube = {
    val b = new StringBuilder
    b append "\n"
    b append '\n'
    b append "4 %.4f %.4f %.4f\n".format(min, min, min)
    b append "%d %.4f 0.0000 0.0000\n".format(nbins, dv)
    b append "%d 0.00000 %.4f 0.0000\n".format(nbins, dv)
    b append "%d 0.0000 0.0000 %.4f\n".format(nbins, dv)
    
    val OM = 0.15
    val OH = 0.9572
    val angle = 104.52.toRadians
    val o = (-OM, 0.0, 0.0)
    val h1 = (-OM + OH * math.cos(angle / 2), OH * math.sin(angle / 2), 0.0)
    val h2 = (-OM + OH * math.cos(angle / 2), -OH * math.sin(angle / 2), 0.0)
    
    b append "%d 0.0000 %.4f %.4f %.4f\n".format(0, o._1, o._2, o._3)
    b append "%d 0.0000 %.4f %.4f %.4f\n".format(1, h1._1, h1._2, h1._3)
    b append "%d 0.0000 %.4f %.4f %.4f\n".format(1, h2._1, h2._2, h2._3)
    b append "%d 0.0000 %.4f %.4f %.4f\n".format(2, 0.0, 0.0, 0.0)
    
    val currentPDF = if (substractGaussian) pdfMinusGaussian else pdf
    0.until(nbins).foreach { x =>
      0.until(nbins).foreach { y =>
        0.until(nbins).foreach { z =>
          b append "%.4f ".format(currentPDF(x)(y)(z))
          // Breaks after z = 6, 12, … and again at each row end.
          if (z > 0 && z % 6 == 0) b append '\n'
        }
        b append '\n'
      }
    }
    b.toString
  }
    
}
