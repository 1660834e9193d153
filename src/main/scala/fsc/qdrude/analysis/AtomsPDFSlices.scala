/*
 * Keeps one AtomsPDF per z-slice, so the neighbour distributions can be compared at each depth.
 */
package fsc.qdrude.analysis

import fsc.qdrude.geometry._
import fsc.qdrude.trajectory._

class AtomsPDFSlices(val nbins: Int, val box: Box, dv: Double, min: Double, max: Double) extends SampleProcessor {
    /**
     * For example, lz = 30 and nbins = 10 give dz = 3, so slice 0 is centred at min.z + 1.5.
     */
    val dz = box.lz / nbins
    val centres = Array.tabulate(nbins) { v =>
        (v + 0.5) * dz + box.min.z
    }
    val atomsDistribution = Array.tabulate(nbins) { i =>
    	new AtomsPDF(dv, min, max, centres(i).toString)
    }
    
    def addSample(s: Sample) = {
        val slices = s.binnedZ(nbins)
        for (v <- 1 until nbins - 1){
            for (molecule <- slices(v).molecules) {
            	// neighbours are taken from the slice itself and the two adjacent ones
            	atomsDistribution(v).addMolecule(molecule,
            	    slices(v - 1).molecules ++ slices(v).molecules ++ slices(v + 1).molecules)
            }
        }
    }
    
    /**
     * Only inner slices are written, since addSample never fills the first or last.
     */
    override def toFile() = 
        for (v <- 1 until nbins - 1){
            atomsDistribution(v).toFile
        }
}
