/*
 * Builds two 3D distributions of where neighbouring oxygens and hydrogens sit around a reference
 * molecule's oxygen, expressed in that molecule's own frame. It writes each distribution to a cube
 * file.
 */
package fsc.qdrude.analysis

import java.io.File

import fsc.qdrude.trajectory.Molecule
import fsc.tools._

class AtomsPDF(dv: Double, min: Double, max: Double, val baseFilename: String){
    val oxygenDistribution = new PDF3D(dv, min, max, false)
    val hydrogenDistribution = new PDF3D(dv, min, max, false)
    
    def addMolecule(molecule: Molecule, others: List[Molecule]) = {
        val box = molecule.box
        val (x, y, z) = molecule.molecularFrame
        val oxygen = molecule.oxygen
       
        for (otherMolecule <- others) {
            // The neighbour list passed in includes the reference molecule itself, so it is
            // skipped here.
            if (otherMolecule != molecule) {
                val otherO = otherMolecule.oxygen
                val otherH = otherMolecule.hydrogens
                
                // relative position with respect to the oxygen
                val OO = otherO.minimumDistance(oxygen)(box)
                val OHs = otherH.map(_.minimumDistance(oxygen)(box))
                
                // Dotting the displacement with the three frame axes gives its coordinates in the
                // reference molecule's frame. Each neighbour adds one oxygen sample and one
                // hydrogen sample per hydrogen.
                oxygenDistribution += (OO.dot(x), OO.dot(y), OO.dot(z))
                OHs.foreach { OH =>
                	hydrogenDistribution += (OH.dot(x), OH.dot(y), OH.dot(z))
                }
            }
        }
    }
    
    def toFile() = {
        // The file names differ only by the ooPDF_/ohPDF_ prefix, so each baseFilename must be
        // unique between instances.
        printToFile(new File("ooPDF_" + baseFilename + ".cube")) { p =>
            p.println(oxygenDistribution.toCube)
        }
        printToFile(new File("ohPDF_" + baseFilename  + ".cube")) { p =>
            p.println(hydrogenDistribution.toCube)
        }
    }
}
