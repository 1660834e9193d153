/*
 * Accumulates a scalar profile along z by splitting the box height into nbins equal slabs, each
 * with its own BlockAverage. Subclasses fill the values array through the SampleProcessor
 * interface. toString then writes one line per bin as centre, average and error. It can instead
 * fold the profile about the box mid-plane, merging mirror-image bins into nbins/2 rows.
 */
package fsc.qdrude.analysis

import fsc.tools._
import fsc.qdrude.geometry._

abstract class ScalarProcessor(
  val nbins: Int,
  box: Box,
  outputFolded: Boolean = true
) extends SampleProcessor
{
  val values = Array.fill(nbins)(new BlockAverage())
  
  // Bin step
  val dz = box.lz / nbins
  /**
   * Each centre sits half a step above its bin's lower edge, offset by box.min.z; for example, lz
   * 10.0 and nbins 5 give dz 2.0 and centres at min.z plus 1, 3, 5, 7 and 9.
   */
  val centres = Array.tabulate(nbins)(v => (v+0.5)*dz + box.min.z)
  
  // symmetric box mean
  def fold = {
    // With an odd bin count the middle bin would have no partner, so folding requires an even
    // count.
    assert(nbins % 2 == 0)
    val (valuesLeft, valuesRight) = values.splitAt(nbins/2)
    val (centresLeft, centresRight) = centres.splitAt(nbins/2)
    // Reversing the left half pairs bins that mirror each other about the middle: with 4 bins the
    // pairs are (1,2) and then (0,3), and each pair is labelled by its right-hand centre.
    val foldedCentres = (
      centresLeft.reverse.zip(centresRight) map {
        case (cl, cr) =>
          assert(math.abs(cl - cr) < 1e5)
          cr
      }
    )
    val foldedValues = (
      valuesLeft.reverse.zip(valuesRight) map {
        case (vl, vr) =>
          (vl.average + vr.average)/2.0
      }
    )
    val foldedErrors = (
      valuesLeft.reverse.zip(valuesRight) map {
        case (vl, vr) =>
          // Combines the two bin errors in quadrature.
          math.sqrt(vl.error*vl.error + vr.error*vr.error)
      }
    )
    (0 until nbins/2).toArray map { i => (foldedCentres(i), foldedValues(i), foldedErrors(i)) }
  }
  
  override def toString() = {
    val b = new StringBuilder()
    
    // Folded output has nbins/2 rows and unfolded output has nbins rows, each written as
    // space-separated centre, value and error.
    if (outputFolded) {
      val result = fold
      for (i <- 0 until result.length) {
        val (centre, value, error) = result(i)
        b append centre.toString
        b append ' '
        b append value.toString
        b append ' '
        b append error.toString
        b append '\n'
      }
    } else {
      for (i <- 0 until nbins) {
        b append centres(i).toString
        b append ' '
        b append values(i).average.toString
        b append ' '
        b append values(i).error.toString
        b append '\n'
      }
    }
    
    b.toString
  }
}
