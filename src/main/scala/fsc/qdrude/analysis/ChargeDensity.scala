/*
 * Accumulates over samples, for each z slice, the total atomic charge divided by the slice volume;
 * ScalarProcessor handles the output.
 */
package fsc.qdrude.analysis

import fsc.qdrude.trajectory.{Atom,Sample}
import fsc.qdrude.geometry.Box

class ChargeDensity(nbins:Int, box:Box, outputFolded:Boolean = true) extends ScalarProcessor(nbins,box,outputFolded)
{
  filename = "chargeDensity.out" 
  override def addSample(s:Sample)
  {
    val slices = s.binnedAtomsZ(nbins)
    // Slice volume is the sample box volume over nbins, for example 1000/10 = 100.
    val chargeDensities = for( slice <- slices) yield slice.map( (atom:Atom) => atom.charge).sum / (s.box.volume / nbins)
    for (i <- 0 until nbins)
      values(i) += chargeDensities(i) 
  }
}
