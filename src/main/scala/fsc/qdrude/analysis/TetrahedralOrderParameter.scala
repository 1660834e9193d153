/*
 * For each molecule in every sample, adds its tetrahedral value q to one of two histograms, chosen
 * by the molecule's position relative to zSurfMin and zSurfMax, and writes the two histograms to
 * separate files.
 */
package fsc.qdrude.analysis

import fsc.tools._
import java.io.File
import fsc.qdrude.trajectory._

class TetrahedralOrderParameter(zSurfMin: Double, zSurfMax: Double) extends SampleProcessor
{
  // Distributions of q, indexed by molecule position
  val qPDF = Array.fill(2)(new PDF(dv = 0.05, min = -1, max = 2))
  
  // Sample processing
  override def addSample(sample: Sample) {    
    for (referenceMolecule <- sample.molecules) {
      val position = referenceMolecule.position(zSurfMin, zSurfMax)
      val q = referenceMolecule.q(sample.molecules)
      // Molecules with a negative position are added to neither histogram.
      if (position >= 0) 
        qPDF(position) += q  
    }
  }
  
  // Output
  override def toFile() {
    import Molecule._
    printToFile(new File("qBulk.out"))(_.println(qPDF(BULK).toString()))
    printToFile(new File("qSurface.out"))(_.println(qPDF(SURFACE).toString()))
  }
}
