/*
 * Counts the hydrogen-bonded neighbours of each molecule in every sample and tallies them
 * separately for bulk and surface molecules, with the region taken from the z bounds given at
 * construction. Each count feeds a histogram and a running average, and the molecule with its
 * neighbours feeds a per-region atom distribution. Molecules with exactly five bonded neighbours
 * also feed a second distribution. toFile writes all of these from whatever addSample has gathered
 * so far.
 */
package fsc.qdrude.analysis

import java.io.File

import fsc.qdrude.trajectory.{Molecule, Sample}
import fsc.tools.{PDF, RunningAverage, printToFile}

class HydrogenBondsPDF(val zSurfMin: Double, val zSurfMax: Double)
  extends SampleProcessor {

  val hBondsPDF = Array.fill(2)(new PDF(1.0, 0.0, 6.0))
  val averageNumberHBonds = Array.fill(2)(new RunningAverage)
  /**
   * The tabulated indices 0 and 1 must match Molecule.SURFACE or Molecule.BULK, or the match
   * throws a MatchError.
   */
  val fiveHBondedPDF = Array.tabulate(2) { pos =>
    val baseFilename = pos match {
      case Molecule.SURFACE => "fiveHBonded_surface"
      case Molecule.BULK => "fiveHBonded_bulk"
    }
    new AtomsPDF(0.1, -6.0, 6.0, baseFilename)
  }
  val hBondedNeighboursPDF = Array.tabulate(2) { pos =>
    val baseFilename = pos match {
      case Molecule.SURFACE => "hBondedNeighbours_surface"
      case Molecule.BULK => "hBondedNeighbours_bulk"
    }
    new AtomsPDF(0.1, -6.0, 6.0, baseFilename)
  }

  override def addSample(sample: Sample): Unit = {
    for (referenceMolecule <- sample.molecules) {
      val position = referenceMolecule.position(zSurfMin, zSurfMax)
      // A negative position skips the bond lookup, so only bulk or surface molecules are counted.
      if (position >= 0) {
        val hBondedNeighbours = referenceMolecule.hydrogenBondedNeighbours(sample.molecules)
        val nHBondedNeighbours = hBondedNeighbours.length
        hBondsPDF(position) += nHBondedNeighbours
        averageNumberHBonds(position) += nHBondedNeighbours
        hBondedNeighboursPDF(position).addMolecule(referenceMolecule, hBondedNeighbours)
        if (nHBondedNeighbours == 5) {
          fiveHBondedPDF(position).addMolecule(referenceMolecule, hBondedNeighbours)
        }
      }
    }
  }

  override def toFile(): Unit = {
    printToFile(new File("hBondsPDF_bulk.out")) {
      p => {
        // Each line pairs a bin index with that bin's value from pdf.
        for (ibin <- 0 until hBondsPDF(Molecule.BULK).nbins) {
          p.println(ibin.toString + " " + hBondsPDF(Molecule.BULK).pdf(ibin).toString)
        }
      }
    }

    printToFile(new File("hBondsPDF_surface.out")) {
      p => {
        for (ibin <- 0 until hBondsPDF(Molecule.SURFACE).nbins) {
          p.println(ibin.toString + " " + hBondsPDF(Molecule.SURFACE).pdf(ibin).toString)
        }
      }
    }

    printToFile(new File("hBondsOverview.out")) {
      p => {
        p.println("Average number of hydrogen bonds")
        p.println("Bulk: " + averageNumberHBonds(Molecule.BULK).toString)
        p.println("Surface: " + averageNumberHBonds(Molecule.SURFACE).toString)
      }
    }

    fiveHBondedPDF.foreach(_.toFile())
    hBondedNeighboursPDF.foreach(_.toFile())
  }
}
