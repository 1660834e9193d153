/*
 * Keeps one bead distribution per z layer of the box, each labelled by its layer's centre height.
 */
package fsc.qdrude.analysis

import fsc.qdrude.trajectory.{Molecule,Sample}
import fsc.qdrude.geometry.Box

class BeadsPDFSlices(val nbins:Int,val box:Box, dv:Double, min:Double, max:Double) extends SampleProcessor
{
  val dz = box.lz/nbins
  /**
   * For example, lz 20, nbins 10 and min z 0 give centres 1, 3, …, 19.
   */
  val centres = Array.tabulate(nbins)((i:Int) => (i+0.5)*dz + box.min.z)

  val beadsDistribution:Array[BeadsPDF] = Array.tabulate(nbins) { i =>
    new BeadsPDF(dv,min,max,centres(i).toString)
  }
  
  def addSample(s:Sample)
  {
      val slices = s.binnedZ(nbins) 
      // Only inner slices 1 to nbins-2 are filled and written, and both boundary slices are
      // skipped.
      for (i <- 1 until nbins-1){
          slices(i).molecules.foreach( (x:Molecule) => beadsDistribution(i).addMolecule(x) )
      }
  }   

  override def toFile()
  {
    for( i <- 1 until nbins-1 )
      beadsDistribution(i).toFile
  }
}
