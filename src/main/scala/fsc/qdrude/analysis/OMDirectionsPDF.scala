/*
 * Per z-slice, histograms the cosine between the z axis and each water molecule's O-to-M and two
 * O-to-H bond vectors over all samples, then writes each set as blank-line-separated slice blocks.
 * The box from the latest sample positions slices, so samples should arrive before toFile.
 */
package fsc.qdrude.analysis

import java.io.File

import fsc.qdrude.geometry.{Box, Vector}
import fsc.qdrude.trajectory.Sample
import fsc.tools._

class OMDirectionsPDF(val nbins: Int) extends SampleProcessor {
  /**
   * Both arrays hold one PDF per slice over [-1, 1], the range of a cosine.
   */
  val omDirections = Array.fill[PDF](nbins)( new PDF(0.05, -1.0, 1.0) )
  val ohDirections = Array.fill[PDF](nbins)( new PDF(0.05, -1.0, 1.0) )
  var box = new Box(new Vector(-42.0, -42.0, -42.0), new Vector(42.0, 42.0, 42.0))

  override def addSample(s: Sample) {
    val slices = s.binnedZ(nbins)
    for {
      sliceBin <- 0 until nbins
      molecule <- slices(sliceBin).molecules
    } {
      val O = molecule.oxygen
      val M = molecule.mSite
      val Hs = molecule.hydrogens
      val OM = M - O
      val OH_1 = Hs(0) - O
      val OH_2 = Hs(1) - O
      // Dividing z by length gives the direction cosine along z.
      omDirections(sliceBin) += (OM.z / OM.length)
      ohDirections(sliceBin) += (OH_1.z / OH_1.length)
      // Both hydrogens feed one PDF, so OH counts double the molecules.
      ohDirections(sliceBin) += (OH_2.z / OH_2.length)
    }

    // Only the last sample's box is kept.
    box = s.box
  }

  override def toFile() {
    val dz = box.lz / nbins
    printToFile(new File("omDirection.out")) { p =>
      for (sliceBin <- 0 until nbins) {
        // Slice centre: dz 2.0 with min.z -10 puts slice 0 at -9.0.
        val z = (sliceBin + 0.5) * dz + box.min.z
        for (pdfBin <- 0 until omDirections(sliceBin).nbins) {
          p.println(z + " " + omDirections(sliceBin).binCentre(pdfBin) + " " + omDirections(sliceBin).pdf(pdfBin))
        }
        p.println()
      }
    }

    printToFile(new File("ohDirection.out")) { p =>
      for (sliceBin <- 0 until nbins) {
        val z = (sliceBin + 0.5) * dz + box.min.z
        for (pdfBin <- 0 until ohDirections(sliceBin).nbins) {
          p.println(z + " " + ohDirections(sliceBin).binCentre(pdfBin) + " " + ohDirections(sliceBin).pdf(pdfBin))
        }
        p.println()
      }
    }
  }
}
