/*
 * Accumulates a 3D histogram of bead positions relative to each molecule's mSite, expressed in
 * that molecule's molecular frame, and writes it to a cube file.
 */
package fsc.qdrude.analysis

import fsc.tools.{printToFile,PDF3D}
import fsc.qdrude.trajectory.Molecule

class BeadsPDF(dv:Double,min:Double,max:Double, val baseFilename:String)
{
  val beadsDistribution = new PDF3D(dv,min,max,true)

  def addMolecule(molecule:Molecule)
  {
    val (x,y,z) = molecule.molecularFrame
    for(bead <- molecule.beads)
    {
      val MX = bead.pos - molecule.mSite
      // Each offset is projected onto the three frame axes, so the histogram coordinates are frame
      // coordinates.
      beadsDistribution += (MX dot x, MX dot y, MX dot z)
    }
  }

  def toFile()
  {
    printToFile(new java.io.File("beadsPDF_" + baseFilename + ".cube")) { p =>
      p.println(beadsDistribution.toCube)
    }
  }
}
