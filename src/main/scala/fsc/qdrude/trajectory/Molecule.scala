/*
 * Builds molecules from parsed atoms and derives their geometry and neighbour measures. Atoms of
 * species X become beads that split X's charge equally, and every other atom forms the frame.
 * Neighbour queries rank or filter other molecules by the minimum-image oxygen–oxygen distance in
 * the box. The nearest four feed the tetrahedral order parameter, and the hydrogen-bond test feeds
 * flatness. The lazy geometry values need one OW and one MW atom and at least two HW atoms in the
 * frame, and fail when first read otherwise.
 */
package fsc.qdrude.trajectory
import scala.math._

import fsc.qdrude.geometry._
import Species._

object Molecule {
    def apply(rawAtoms: List[Atom], box: Box) : Molecule = {
        // The frame is every non-X atom and the beads are the X atoms. With four beads, each gets
        // X.charge / 4.
        val (frame, rawBeads) = rawAtoms.partition{_.species != X}
        val nBeads = rawBeads.length
        val beadSpecies = new X_REDUCED(X.charge / nBeads)
        val beads = rawBeads.map{bead => new Atom(beadSpecies, bead.pos)}
        new Molecule(frame, beads, box)
    }

    def fromString(lines: List[String], box: Box) : Option[Molecule] = {
        // Lines that do not parse are dropped, and an input where nothing parses gives None.
        val atoms = lines.map{Atom.fromString}.flatten
        if(atoms.isEmpty) None else Some(Molecule(atoms, box))
    }

    val SURFACE = 0
    val BULK = 1
    val OTHER = -1
}

class Molecule(val frame: List[Atom], val beads: List[Atom], val box: Box) {
    val atoms = frame ++ beads
    val mass = atoms.map{_.mass}.sum
    val centreOfMass = {
        val weightedSum = atoms.map{atom => atom.pos * atom.mass}
        // reduce needs at least one atom, which fromString ensures before it builds a molecule.
        weightedSum.reduce{_ + _} / mass
    }

    def findAtoms(species: Species) = frame filter {_.species == species}

    lazy val oxygen = findAtoms(OW).head.pos
    lazy val hydrogens = findAtoms(HW) map {_.pos}
    lazy val mSite = findAtoms(MW).head.pos

    lazy val vOM = mSite - oxygen

    lazy val vHH = hydrogens(1) - hydrogens(0)
    lazy val vOH = hydrogens map {_ - oxygen}

    def |+ (that: Vector) : Molecule =
        new Molecule(frame.map{atom => atom |+ that}, beads.map{bead => bead |+ that}, box)

    def |- (that: Vector) : Molecule =
        new Molecule(frame.map{atom => atom |- that}, beads.map{bead => bead |- that}, box)

    def pbcWrap(box: Box) : Molecule = {
        // Every atom is shifted by the offset of the heaviest atom, so the molecule stays in one
        // piece across the boundary. maxBy keeps the first atom on a mass tie.
        val (_, offset) = atoms.map{atom =>
            (atom.mass, atom.pos.pbcOffset(box))
        }.maxBy{_._1}
        new Molecule(frame.map{_.wrap(box, offset)} , beads.map{_.wrap(box, offset)}, box)
    }

    lazy val molecularFrame = {
        // The hydrogens are sorted by z so that y runs from the lower to the higher hydrogen. It
        // is then flipped when the centre of mass lies below z = 0, and is zero when it lies
        // exactly at z = 0.
        val H = hydrogens.sortBy{_.z}

        val OM = vOM
        val HH = H(1) - H(0)

        val sign = signum(centreOfMass.z)
        
        val x = OM/OM.length
        val y = (HH/HH.length)*sign
        val z = x cross y
        (x, y, z)
    }

    def dipoleMoment(originSpecies: Species, includeFrame: Boolean) : Vector = {
        // head throws when no atom of originSpecies exists.
        val origin = atoms.find{_.species == originSpecies}
        val r0 = origin.head.pos

        // Dividing by this value gives the charge-weighted displacement sum in debye.
        val debye = 0.20819434
        val zero = new Vector(0, 0, 0)
        val frameDipole = {
            if(includeFrame){
                frame.map{atom => (atom.pos - r0) * atom.charge}.foldLeft(zero){_ + _}/debye
            } else {
                zero
            }
        }
        frameDipole + beads.map{bead => (bead.pos - r0) * bead.charge}.foldLeft(zero){_ + _}/debye
    }

    def dipoleProjection(v: Vector) : Double = {
        val dmoment = dipoleMoment(MW, true)
        // This is the dipole component along v; a zero-length v gives NaN.
        dmoment.dot(v)/v.length
    }

    def ooDistance(that: Molecule) = {
        (oxygen minimumDistance that.oxygen)(box).length
    }

    def cosHOO(that: Molecule) = {
        val oo = (that.oxygen minimumDistance oxygen)(box)

        vOH.map {oh => (oh dot oo)/(oh.length * oo.length)}
    }

    override def toString() = {
        atoms.mkString("\n")
    }  

    def position(zSurfMin: Double, zSurfMax: Double) = {
        val z = centreOfMass.z
        // With zSurfMin = 10 and zSurfMax = 20, z = 15 or -15 is SURFACE, z = 5 is BULK, and z =
        // 25 or exactly 10 is OTHER.
        if((z > zSurfMin && z < zSurfMax) || (z < -zSurfMin && z > -zSurfMax)){
            Molecule.SURFACE
        } else if ((z > -zSurfMin) && (z < zSurfMin)) {
            Molecule.BULK
        } else {
            Molecule.OTHER
        }
    }

    def nearestNeighbours(others: List[Molecule], n: Int = 4) = {
        val sortedOthers = others.sortBy{
            molecule => (molecule.oxygen minimumDistance oxygen)(box).length
        }
        // If others contains this molecule, it sorts first at distance 0 and is dropped so it is
        // not counted as its own neighbour.
        if(sortedOthers(0) == this){
            sortedOthers.drop(1).take(n)
        } else {
            sortedOthers.take(n)
        }
    }

    def neighboursInShell(R: Double, others: List[Molecule]) = {
        others.filter{other => other != this && (other.oxygen minimumDistance oxygen)(box).length < R}
    }

    // Tetrahedral order parameter over the four nearest neighbours
    def q(others: List[Molecule]) = {
        val third = 1/3d
        val nns = nearestNeighbours(others, 4)
        val connectionVectors = nns.map{_.oxygen.minimumDistance(oxygen)(box)}.toArray
        var sumSquares = 0.0
        // Fewer than four other molecules makes this assertion fail.
        assert(connectionVectors.length == 4)
        // This loop covers the six pairs of the four connection vectors.
        for(i <- 0 to 2; j <- (i+1) to 3){
            val value = (connectionVectors(i) cosAngle connectionVectors(j)) + third
            sumSquares += value*value
        }
        // For a perfect tetrahedron every cosine is -1/3, so sumSquares is 0 and q is 1.
        1 - 3/8d*sumSquares
    }

    def flatness(otherMolecules: List[Molecule]) : Double = {
        val hydrogenBondedNeighbours =
            this.hydrogenBondedNeighbours(otherMolecules).sortBy{nn =>
                (nn.oxygen minimumDistance oxygen)(box).length
            }

        
        // -1.0 marks molecules with too few bonded neighbours to define a plane and measure
        // another oxygen against it.
        if(hydrogenBondedNeighbours.length <= 2) {
            -1.0
        } else {
            val closest = hydrogenBondedNeighbours.take(2).map{_.oxygen}
            val others = hydrogenBondedNeighbours.drop(2).map{_.oxygen}


            val OO_1 = (closest(0) minimumDistance oxygen)(box)
            val OO_2 = (closest(1) minimumDistance oxygen)(box)

            // This is the normal of the plane through this oxygen and the two closest bonded
            // neighbours. The result averages how far the remaining neighbours' oxygens lie off
            // that plane.
            val normal = (OO_1 cross OO_2).normalised

            val distances = others.map {ox => abs((ox minimumDistance oxygen)(box) dot normal)}
            distances.sum / distances.length
        }
    }

    def hydrogenBonded(that: Molecule) = {
        // The pair counts as bonded if either molecule donates through either of its hydrogens.
        hydrogenBondCriterion(this.oxygen, this.hydrogens(0), that.oxygen) ||
        hydrogenBondCriterion(this.oxygen, this.hydrogens(1), that.oxygen) ||
        hydrogenBondCriterion(that.oxygen, that.hydrogens(0), this.oxygen) ||
        hydrogenBondCriterion(that.oxygen, that.hydrogens(1), this.oxygen)
    }

    def hydrogenBondedNeighbours(others: List[Molecule]) = {
        others.filter{that => that != this && this.hydrogenBonded(that)}
    }

    // Donor-acceptor distance below 3.5 and H-D-A angle below 40 degrees
    def hydrogenBondCriterion(D: Vector, H: Vector, A: Vector): Boolean = {
        val DH = (H minimumDistance D)(box)
        val DA = (A minimumDistance D)(box)

        // cosBeta above cos40 means the H-D-A angle is under 40 degrees.
        val cosBeta = (DH dot DA)/(DH.length * DA.length)
        DA.length < 3.5 && cosBeta > cos40
    }

    val cos40 = 0.76604444311
}
