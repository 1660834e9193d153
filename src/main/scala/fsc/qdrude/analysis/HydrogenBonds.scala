/*
 * Counts water hydrogen bonds for each molecule, bins those counts along z, and sorts molecules in
 * a central bulk slab and two surface slabs into D, DD and AA classes by how their OH bonds point
 * relative to the outward normal. For surface molecules whose one outward OH donates nothing, it
 * also collects orientation histograms and 3D densities in a frame fixed on that molecule.
 * addSample splits each sample into z-bins and compares each molecule only with the same and
 * adjacent bins. It folds per-sample counts into the running averages held as fields. toFile then
 * writes every average and distribution to fixed file names in the working directory.
 */
package fsc.qdrude.analysis

import java.io.File
import fsc.tools.{
  PDF3D,
  RunningAverage,
  printToFile,
  PDF
}
import fsc.qdrude.trajectory.{Molecule, Sample}
import fsc.qdrude.geometry.{Vector, Box}

/**
 * The surface slabs are zmin < |z| < zmax and the bulk slab is |z| < zmin, so both slabs are
 * placed symmetrically about z = 0.
 */
class HydrogenBonds(val nbins: Int,
                    box: Box,
                    zmin: Double,
                    zmax: Double) extends SampleProcessor {

  /**
   * Holds one average per z-bin of hydrogen bonds per molecule; bins 0 and nbins-1 never receive
   * values because addSample skips them.
   */
  val averageHBondsProfile = Array.fill(nbins){new RunningAverage}

  val averageHBondsBulk = new RunningAverage
  val averageHBondsSurface = new RunningAverage

  val averageD_surface = new RunningAverage
  val averageDD_surface = new RunningAverage
  val averageAA_surface = new RunningAverage

  val averageD_bulk = new RunningAverage
  val averageDD_bulk = new RunningAverage
  val averageAA_bulk = new RunningAverage

  val danglingBeadsPDF = new PDF3D(0.1, -4.0, 4.0, true)
  val oxygenDistribution = new PDF3D(0.1, -5.0, 5.0, false)
  val hydrogenDistribution = new PDF3D(0.1, -5.0, 5.0, false)

  val danglingBondsOrientation = new PDF(0.05, -1.0, 1.0)
  val freeHydrogenBondsOrientation = new PDF(0.05, -1.0, 1.0)

  val z = new Vector(0.0, 0.0, 1.0)

  /**
   * This is cos 30°, so criterion accepts a D–H–A angle under 30 degrees.
   */
  val cos30: Double = 0.86602540378

  override def addSample(sample: Sample) {
    val slices = sample.binnedZ(nbins)

    var nD_surface = 0
    var nDD_surface = 0
    var nAA_surface = 0

    var nD_bulk = 0
    var nDD_bulk = 0
    var nAA_bulk = 0

    // The edge bins are skipped so that slices(i-1) and slices(i+1) always exist.
    for (i <- 1 until (nbins - 1)) {

      for (centreMolecule <- slices(i).molecules) {
        // The centre molecule is in this list too; the filter below and drop(1) further down rely
        // on that.
        val possibleNeighbours = slices(i).molecules ++ slices(i-1).molecules ++
                                 slices(i+1).molecules
        
        val hBonds = Array.fill(3){0}   //(HBs donated by first H,
                                        // HBs donated by second H, 
                                        // HBs accepted by centre) 
        val centreO = centreMolecule.oxygen
        val centreHs = centreMolecule.hydrogens
        for (otherMolecule <- possibleNeighbours
             if otherMolecule != centreMolecule) {
          val otherO = otherMolecule.oxygen
          val otherHs = otherMolecule.hydrogens
          // Hbond format: Donor, Hydrogen, Acceptor
          if (criterion(centreO, centreHs(0), otherO))
            hBonds(0) += 1
          else if (criterion(centreO, centreHs(1), otherO))
            hBonds(1) += 1
          else if (criterion(otherO, otherHs(0), centreO) ||
                   criterion(otherO, otherHs(1), centreO))
            hBonds(2) += 1
        }
        this.averageHBondsProfile(i) += hBonds.sum

        val comZ = centreMolecule.centreOfMass.z
        // location returns 42 outside all slabs, so such molecules add only to the z-profile.
        val centreLocation = location(comZ)
         
        if (centreLocation == 0) {
          this.averageHBondsBulk += hBonds.sum
          val OH_0 = centreHs(0) - centreO
          val OH_1 = centreHs(1) - centreO
          // The normal points away from z = 0; at comZ exactly 0 it is the zero vector, and
          // isAligned then holds for both OH bonds, which gives DD.
          val normal = z * math.signum(comZ)
          val aligned_0  = isAligned(OH_0, normal)
          val aligned_1  = isAligned(OH_1, normal)
          // Exactly one OH along the normal gives D, two give DD and none gives AA; the last test
          // always holds when it is reached.
          if ((aligned_0 && !aligned_1) || (aligned_1 && !aligned_0))
            nD_bulk += 1
          else if (aligned_0 && aligned_1)
            nDD_bulk += 1
          else if (!aligned_0 && !aligned_1)
            nAA_bulk += 1
        } else if (centreLocation == 1 || centreLocation == -1) {
          this.averageHBondsSurface += hBonds.sum
          
          val OH_0 = centreHs(0) - centreO
          val OH_1 = centreHs(1) - centreO
          val normal = z * centreLocation
          val aligned_0  = isAligned(OH_0, normal)
          val aligned_1  = isAligned(OH_1, normal)
          // On the surface, D and DD also require each aligned OH to donate no bond, while AA has
          // no bond condition.
          if ((aligned_0 && !aligned_1 && hBonds(0) == 0) ||
              (aligned_1 && !aligned_0 && hBonds(1) == 0))
             nD_surface += 1
          else if ((aligned_0 && aligned_1) &&
                   (hBonds(0) == 0 && hBonds(1) == 0))
                       nDD_surface += 1
          else if (!aligned_0 && !aligned_1)
             nAA_surface += 1

          // The cosine of each non-donating OH with the normal is recorded whether or not that OH
          // is aligned.
          if (hBonds(0) == 0)
            this.freeHydrogenBondsOrientation += OH_0.dot(normal)/OH_0.length
          if (hBonds(1) == 0)
            this.freeHydrogenBondsOrientation += OH_1.dot(normal)/OH_1.length

          if ((aligned_0 && !aligned_1 && hBonds(0) == 0) ||
              (aligned_1 && !aligned_0 && hBonds(1) == 0)) {
            val M = centreMolecule.mSite
            val O = centreMolecule.oxygen
            // hydrogens sorted by height in bulk-to-surface direction
            var H = centreMolecule.hydrogens.sortBy(_.z)
            if (centreLocation == -1) H = H.reverse

            val OM = M - O
            val HH = H(0) - H(1)
            val OHdangling = H(1) - O
            this.danglingBondsOrientation +=
                               (OHdangling.dot(z) * centreLocation)/
                                OHdangling.length

            // The frame has mx along O→M and my along H0−H1, with mz their cross product.
            val mx = OM/OM.length
            val my = HH/HH.length

            val mz = mx.cross(my)

            //Positions of the molecule's "x" beads
            //in mx-my-mz coordinate system
            for (bead <- centreMolecule.atoms
                 if bead.species.name == "x") {
              val MX = bead.pos - M
              this.danglingBeadsPDF += (MX.dot(mx), MX.dot(my), MX.dot(mz))
            }

            //Atom positions of the four nearest neighbouring molecules
            //in the dangling-OH-based reference frame
            val sortedMolecules = possibleNeighbours.sortBy{m =>
              m.oxygen.minimumDistance(O)(box).length
            }
            for (otherMolecule <- sortedMolecules.drop(1).take(4)) {
              val otherO = otherMolecule.oxygen
              val otherH = otherMolecule.hydrogens

              // These are minimum-image vectors from the centre oxygen, projected onto the
              // molecular frame.
              val OO = otherO.minimumDistance(O)(box)
              val OHs = otherH.map(_.minimumDistance(O)(box))
              this.oxygenDistribution += (OO.dot(mx), OO.dot(my), OO.dot(mz))
              for (OH <- OHs)
                this.hydrogenDistribution += (OH.dot(mx), OH.dot(my), OH.dot(mz))
            }

          }
        }
      }
    }

    // Counts are added once per sample, so these averages give molecules per sample and not
    // per-molecule fractions.
    this.averageD_surface += nD_surface
    this.averageDD_surface += nDD_surface
    this.averageAA_surface += nAA_surface

    this.averageD_bulk += nD_bulk
    this.averageDD_bulk += nDD_bulk
    this.averageAA_bulk += nAA_bulk

  }

  /**
   * With zmin=5 and zmax=10, 7 gives 1, -7 gives -1, 3 gives 0 and 12 gives 42; values exactly at
   * ±zmin or ±zmax fall through to 42.
   */
  def location(comZ: Double): Int = {
    if ((comZ > -this.zmax) && (comZ < -this.zmin))
      -1
    else if ((comZ > this.zmin) && (comZ < this.zmax))
      1
    else if ((comZ > -this.zmin) && (comZ < this.zmin))
      0
    else
      42
  }

  /**
   * Tests both directions of donation between a and b using the same criterion.
   */
  def hydrogenBonded(a: Molecule, b: Molecule): Boolean = {
    val ao = a.oxygen
    val ahs = a.hydrogens
    val bo = b.oxygen
    val bhs = b.hydrogens

    criterion(ao, ahs(0), bo) ||
    criterion(ao, ahs(1), bo) ||
    criterion(bo, bhs(0), ao) ||
    criterion(bo, bhs(1), ao)
  }

  /**
   * D is the donor, H the hydrogen and A the acceptor, and all vectors are minimum-image from D. A
   * zero-length vector makes cosBeta NaN, and the comparison then returns false.
   */
  def criterion(D: Vector, H: Vector, A: Vector): Boolean = {
    val DH = H.minimumDistance(D)(this.box)
    val DA = A.minimumDistance(D)(this.box)

    val cosBeta = (DH dot DA)/(DH.length * DA.length)

    (DA.length < 3.5) && (cosBeta > cos30)
  }

  /**
   * A dot product of exactly zero, meaning perpendicular, counts as aligned.
   */
  def isAligned(target: Vector, reference: Vector): Boolean = {
    (target dot reference) >= 0.0
  }
  
  override def toFile() {
    // Bin centres come from the box length; with lz=40, nbins=20 and min.z=-20, bin 0 is centred
    // at -19.
    val dz = this.box.lz/this.nbins     
    printToFile(new File("hBondsNumberProfile.out")) { p =>
      for (bin <- 0 until this.nbins) {
        val zCentre = (bin + 0.5) * dz + box.min.z
        p.println(zCentre+" "+this.averageHBondsProfile(bin).average)
      }
    }

    printToFile(new File("hBonds.out")) { p =>
      p.println("Bulk: "+this.averageHBondsBulk.average)
      p.println("Surface: "+this.averageHBondsSurface.average)
      p.println("\n --- Bulk")
      p.println("D: "+this.averageD_bulk.average)
      p.println("DD: "+this.averageDD_bulk.average)
      p.println("AA:"+this.averageAA_bulk.average)
      p.println("\n --- Surface")
      p.println("D: "+this.averageD_surface.average)
      p.println("DD: "+this.averageDD_surface.average)
      p.println("AA:"+this.averageAA_surface.average)
    }

    printToFile(new File("danglingOHBeadsPDF.cube")) {p =>
      p.println(this.danglingBeadsPDF.toCube)
    }
    printToFile(new File("danglingOH_AtomOO_PDF.cube")) {p =>
      p.println(this.oxygenDistribution.toCube)
    }
    printToFile(new File("danglingOH_AtomOH_PDF.cube")) {p =>
      p.println(this.hydrogenDistribution.toCube)
    }
    printToFile(new File("danglingOHDirection.out")) { p =>
      // Each histogram line holds a bin centre and its pdf value.
      for (pdfBin <- 0 until this.danglingBondsOrientation.nbins) {
        p.println(this.danglingBondsOrientation.binCentre(pdfBin)+" "+
                  this.danglingBondsOrientation.pdf(pdfBin))
      }
    }
    printToFile(new File("freeOHDirection.out")) { p =>
      for (pdfBin <- 0 until this.freeHydrogenBondsOrientation.nbins) {
        p.println(this.freeHydrogenBondsOrientation.binCentre(pdfBin)+" "+
                  this.freeHydrogenBondsOrientation.pdf(pdfBin))
      }
    }
  }  
}
