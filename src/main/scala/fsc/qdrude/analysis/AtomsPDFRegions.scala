/*
 * Splits molecules into surface and bulk regions by z. It feeds each molecule, with its neighbours
 * from nearby z-slices, into that region's AtomsPDF.
 */
package fsc.qdrude.analysis

import fsc.qdrude.geometry._
import fsc.qdrude.trajectory._

class AtomsPDFRegions(val nbins: Int, val box: Box, dv: Double, min: Double, max: Double, val zSurfMin: Double, val zSurfMax: Double) extends SampleProcessor {
    /**
     * Indexed by the Molecule.SURFACE and Molecule.BULK values; the label becomes the output file
     * suffix.
     */
    val atomsDistribution = Array.tabulate(2) { i =>
    	val label = i match {
    	    case Molecule.SURFACE => "surface"
    	    case Molecule.BULK => "bulk"
    	    case _ => "gugu"
    	}
    	new AtomsPDF(dv, min, max, label)
    }
    
    def addSample(s: Sample) = {
        val slices = s.binnedZ(nbins)
        // The first and last slices are skipped because they lack a neighbour slice on one side.
        for (v <- 1 until nbins - 1){
            for (molecule <- slices(v).molecules) {
                val position = molecule.position(zSurfMin, zSurfMax)
                // A negative position means the molecule is in neither region and is ignored.
                if (position >= 0) {
                    // neighbours are taken from the slice itself and the two adjacent ones
                    atomsDistribution(position).addMolecule(molecule,
                            slices(v - 1).molecules ++ slices(v).molecules ++ slices(v + 1).molecules)
                }
            }
        }
    }
    
    override def toFile() = {
        atomsDistribution(Molecule.BULK).toFile
        atomsDistribution(Molecule.SURFACE).toFile
    }
}
