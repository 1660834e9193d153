/*
 * Measures, for each z-slab of a sample, the distance from each molecule's oxygen to its nearest
 * other oxygen. addSample bins molecules by z and searches for neighbours in the same slab and the
 * two adjacent ones. The nearest distance feeds a per-slab block average and PDF, plus either a
 * bulk or a surface average chosen by centre-of-mass z. toFile reads those accumulators and writes
 * them out.
 */
package fsc.qdrude.analysis

import java.io.File

import fsc.tools.{
    printToFile,
    PDF,
    BlockAverage
}
import fsc.qdrude.geometry.Box
import fsc.qdrude.trajectory._

class OODistance(val nbins: Int, box: Box, zmin: Double, zmax: Double,
                     rmin: Double, rmax: Double, dr: Double) extends SampleProcessor {
    val ooDistance = Array.fill(nbins) { new BlockAverage }
    val ooDistancePDF = Array.fill(nbins) { new PDF(dr, rmin, rmax) }
    val ooDistanceBulk = new BlockAverage
    val ooDistanceSurface = new BlockAverage

    override def addSample(sample: Sample) {
        val slices = sample.binnedZ(nbins)
        // The outermost slabs are skipped because each lacks a neighbour slab on one side, so
        // their profile rows come from empty accumulators.
        for (i <- 1 until nbins - 1) {
            for (centreMolecule <- slices(i).molecules) {
                val oxygen = centreMolecule.oxygen

                val possibleNeighbours = slices(i).molecules ++ slices(i - 1).molecules ++ slices(i + 1).molecules

                // After an ascending sort, the first entry is the centre oxygen's zero distance to
                // itself, so drop(1) leaves the nearest other oxygen at the head; a lone molecule
                // yields an empty list and records nothing.
                val ooDistances = possibleNeighbours.map(_.oxygen.minimumDistance(oxygen)(box).length).sortWith(_ < _).drop(1) // Make sure we discard the molecule's own oxygen!
                val comZ = centreMolecule.centreOfMass.z
                if (!ooDistances.isEmpty) {
                    val ooMin = ooDistances.head
                    ooDistance(i) += ooMin
                    ooDistancePDF(i) += ooMin

                    // Because && binds tighter than ||, this tests two mirrored windows: with
                    // zmin=5 and zmax=10, z=7 or z=-7 counts as surface, and z=2 counts as bulk.
                    if (comZ > zmin && comZ < zmax || comZ > -zmax && comZ < -zmin) {
                        ooDistanceSurface += ooMin
                    } else {
                        ooDistanceBulk += ooMin
                    }
                }
            }
        }
    }

    override def toFile() {
        // -- OO Distance
        val dz = box.lz / nbins
        printToFile(new File("ooDistanceProfile.out")) { p =>
            for (i <- 0 until nbins) {
                // Slab midpoint, e.g. lz=30, nbins=10 and min.z=-15 give -13.5 for i=0.
                val z = (i + 0.5) * dz + box.min.z
                p.println(z + " " + ooDistance(i).average + " " + ooDistance(i).error)
            }
        }
        printToFile(new File("ooDistancePDF.out")) { p =>
            for (i <- 0 until nbins) {
                val z = (i + 0.5) * dz + box.min.z
                for (j <- 0 until ooDistancePDF(i).nbins) {
                    p.println(z + " " + ooDistancePDF(i).binCentre(j) + " " + ooDistancePDF(i).pdf(j))
                }
                // A blank line separates each slab's block of rows.
                p.println()
            }
        }

        printToFile(new File("ooDistance.out")) { p =>
            p.println("Bulk: " + ooDistanceBulk.average + " " + ooDistanceBulk.error)
            p.println("Surface: " + ooDistanceSurface.average + " " + ooDistanceSurface.error)
        }
    }
}
