/*
 * Builds two-dimensional distribution functions over oxygen–oxygen distance and the cosines
 * returned by cosHOO, kept separately for reference molecules whose centre of mass lies in the
 * central bulk slab or in the two surface slabs. addSample fills fresh per-sample PDF2D grids and
 * reference counts, then folds them into running averages. toFile turns those averages into
 * densities by dividing by shell volume and N(N−1) and multiplying by slab volume. Run it after
 * all samples are added.
 */
package fsc.qdrude.analysis

import java.io._

import fsc.qdrude.geometry.Box
import fsc.qdrude.trajectory
import fsc.tools.{RunningAverage, PDF2D, printToFile}
import scala.math._

class RDFAngular(rmin: Double, rmax: Double, dR: Double, dCosBeta: Double, zmin: Double, zmax: Double, box: Box)
  extends SampleProcessor {
  filename = "rdf_2d.out"

  val nbinsR = floor((rmax - rmin) / dR).toInt
  /**
   * cosBeta covers [-1, 1]; for example, dCosBeta = 0.3 gives floor(6.67) = 6 bins.
   */
  val nbinsCosBeta = floor(2 / dCosBeta).toInt

  val SURFACE  = 0
  val BULK  = 1
  val OTHER = -1

  val averageCounts = Array.fill(2)(Array.fill(nbinsR, nbinsCosBeta)(new RunningAverage))
  val averageNumbers = Array.fill(2)(new RunningAverage)

  /**
   * The bulk slab spans −zmin to zmin. The surface region is two slabs, each zmax−zmin thick.
   */
  val bulkVolume = 2*zmin*box.lx*box.ly
  val surfaceVolume = 2*(zmax-zmin)*box.lx*box.ly

  override def addSample(sample: trajectory.Sample): Unit = {
    val counts = Array.fill(2)(new PDF2D(rmin, rmax, dR, -1.0, 1.0, dCosBeta))
    val numbers = Array.fill(2)(0)
    for (referenceMolecule <- sample.molecules) {
      val z = referenceMolecule.centreOfMass.z
      // Bounds are strict. With zmin=5 and zmax=10, z=7 is SURFACE, z=−3 is BULK, and z=5 or z=12
      // is OTHER and skipped.
      val position = if ( z > zmin && z < zmax || z < -zmin && z > -zmax) SURFACE
                     else if (z > - zmin && z < zmin) BULK
                     else OTHER

      if (position >= 0) {

        numbers(position) += 1

        for (molecule <- sample.molecules)
          // The partner molecule is counted whatever its own region. Only the reference molecule
          // is classified.
          if (molecule != referenceMolecule) {
            val R        = referenceMolecule.ooDistance(molecule)
            val cosBetas = referenceMolecule.cosHOO(molecule)
            // Each value from cosHOO adds one count at the same R.
            for (cosBeta <- cosBetas)
              counts(position).add(R, cosBeta)
          }
      }
    }

    for {
      pos    <- 0 until 2
      r      <- 0 until nbinsR
      j      <- 0 until nbinsCosBeta
    }
      // Samples with empty bins still add zeros, so each average is taken over every sample.
      averageCounts(pos)(r)(j) += counts(pos).counts(r)(j)

    for (pos <- 0 until 2)
      averageNumbers(pos) += numbers(pos)
  }

  def normalisation(R: Double, cosBeta: Double) =
    // This is the spherical shell volume times the cosine bin width. cosBeta is not used. For R=1
    // and dR=0.2 it gives 4π/3·(1.331−0.729)≈2.52.
    4 * Pi / 3 * ((R + dR/2) * (R + dR/2) * (R + dR/2) - (R - dR/2) * (R - dR/2) * (R - dR/2)) * dCosBeta

  override def toFile(): Unit = {
    printToFile(new File("RDF_bulk.out")) { p =>
      for (iR <- 0 until  nbinsR) {
        for (jCosBeta <- 0 until  nbinsCosBeta) {
          val R       = (iR + 0.5) * dR + rmin
          val cosBeta = (jCosBeta + 0.5) * dCosBeta - 1

          // If the average count is 1 or less, the factor (N−1) makes this infinite or NaN.
          val rdf = averageCounts(BULK)(iR)(jCosBeta).average * bulkVolume / (normalisation(R, cosBeta) * (averageNumbers(BULK).average-1) *  averageNumbers(BULK).average )
          p.println(R + " " + cosBeta + " " + rdf)
        }
        p.println()
      }
    }

    printToFile(new File("RDF_surface.out")) { p =>
      for (iR <- 0 until  nbinsR) {
        for (jCosBeta <- 0 until  nbinsCosBeta) {
          val R       = (iR + 0.5) * dR + rmin
          val cosBeta = (jCosBeta + 0.5) * dCosBeta - 1

          val rdf = averageCounts(SURFACE)(iR)(jCosBeta).average * surfaceVolume / (normalisation(R, cosBeta) * (averageNumbers(SURFACE).average-1) *  averageNumbers(SURFACE).average)
          p.println(R + " " + cosBeta + " " + rdf)
        }
        p.println()
      }
    }
  }
}
