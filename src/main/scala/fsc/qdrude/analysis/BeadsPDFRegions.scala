/*
 * Splits molecules between two BeadsPDF accumulators by the region index that molecule.position
 * gives for the zSurfMin to zSurfMax band, then writes both at the end.
 */
package fsc.qdrude.analysis

import fsc.qdrude.trajectory.{Molecule,Sample}

class BeadsPDFRegions(val nbins:Int, dv:Double, min:Double, max:Double, val zSurfMin:Double, val zSurfMax:Double) extends SampleProcessor
{
  val beadsDistribution = Array.tabulate(2) { i =>
    val label = i match {
      case Molecule.SURFACE => "surface"
      case Molecule.BULK => "bulk"
      case _ => "gugu"
    }
    new BeadsPDF(dv,min,max,label)
  }
  
  def addSample(s:Sample)
  {
    for(molecule <- s.molecules)
    {
      val pos = molecule.position(zSurfMin,zSurfMax)
      // A negative region index means the molecule belongs to neither distribution and is dropped.
      if (pos>=0) beadsDistribution(pos).addMolecule(molecule)
    }
  }

  override def toFile()
  {
    beadsDistribution(Molecule.BULK).toFile
    beadsDistribution(Molecule.SURFACE).toFile
  }
}
