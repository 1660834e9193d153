package fsc.qdrude.analysis

import fsc.qdrude.geometry._
import fsc.qdrude.trajectory._

/**
 * Each sample adds one slice mean, so every non-empty slice counts equally whatever its molecule
 * count.
 */
class Dipole(nbins: Int, box: Box, outputFolded: Boolean = true) extends ScalarProcessor(nbins, box, outputFolded) {
  filename = "dipole_OM.out"

  override def addSample(s: Sample): Unit = {
    val slices = s.binnedZ(nbins)

    for (i <- 0 until nbins) {
      val nmolecules = slices(i).molecules.length

      /* Avoid counting areas with no molecules */
      if (nmolecules != 0) {
        /* Compute the average value of OM dipole projected onto OM */
        val averageDipole = slices(i).molecules.map(m => m.dipoleProjection(m.vOM)).sum / nmolecules
        values(i) += averageDipole
      }
    }
  }
}
