/*
 * Adds each z slice's density from the current sample into running per-slice totals, written to
 * density.out.
 */
package fsc.qdrude.analysis

import fsc.qdrude.trajectory.Sample
import fsc.qdrude.geometry.Box

class Density(nbins:Int, box:Box, outputFolded:Boolean = true) extends ScalarProcessor(nbins,box,outputFolded)
{
  filename = "density.out" 
  override def addSample(s:Sample)
  {
    val slices = s.binnedZ(nbins)
    for (i <- 0 until nbins)
      values(i) += slices(i).density 
  }
}
