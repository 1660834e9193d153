/*
 * Sorts each molecule of every sample into a bulk or surface histogram of its flatness, using the
 * z bounds given at construction, and after sampling writes each region's histogram text to its
 * own file.
 */
package fsc.qdrude.analysis

import java.io.File

import fsc.qdrude.trajectory.{Molecule, Sample}
import fsc.tools._

class FlatnessOrderParameter(private[this] val zSurfMin: Double,
                             private[this] val zSurfMax: Double)
  extends SampleProcessor {

  val flatnessPDF = Array.fill(2)(new PDF(0.1, 0.0, 10.0))

  override def addSample(sample: Sample): Unit = {
    for (referenceMolecule <- sample.molecules) {
      val pos = referenceMolecule.position(zSurfMin, zSurfMax)
      val f = referenceMolecule.flatness(sample.molecules)

      // A negative position leaves the molecule out of both histograms.
      if (pos >= 0) flatnessPDF(pos) += f
    }
  }

  override def toFile(): Unit = {
    printToFile(new File("flatnessBulk.out")) {
      p => p.println(flatnessPDF(Molecule.BULK).toString)
    }

    printToFile(new File("flatnessSurface.out")) {
      p => p.println(flatnessPDF(Molecule.SURFACE).toString)
    }
  }
}
