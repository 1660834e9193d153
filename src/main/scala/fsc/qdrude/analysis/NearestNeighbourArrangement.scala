/*
 * Sorts water-like molecules in each sample into three species (double donor, double acceptor,
 * dangling donor) by where their neighbours within 3.5 sit in the molecular frame and by how the
 * frame tilts against a z normal. Each accepted molecule feeds atom and bead distributions, an
 * angle histogram and a per-sample count, all kept per position class (bulk or surface) and
 * species. addSample is called once per sample and toFile at the end writes every accumulator.
 */
package fsc.qdrude.analysis

import fsc.qdrude.geometry._
import fsc.qdrude.trajectory._
import fsc.tools._

import java.io.File

import scala.math._

/**
 * zSurfMin and zSurfMax are only passed to molecule.position, which picks the bulk or surface row;
 * a negative result drops the molecule.
 */
class NearestNeighbourArrangement(val zSurfMin: Double, val zSurfMax: Double) extends SampleProcessor {

  // Directions in which a neighbour can sit relative to the molecular frame
  val A = 0
  val Dplus = 1
  val Dminus = 2
 
  // Species identifiers
  val DOUBLE_DONOR = 0
  val DOUBLE_ACCEPTOR = 1
  val DANGLING_DONOR = 2
  
  /**
   * Indexed [position][species], built from the position name and species, e.g. DOUBLE_ACCEPTOR on
   * the surface row gives double_acceptor_surface.
   */
  val atomsPDFs  =
    Array.tabulate[Array[AtomsPDF]](2)( 
      pos => {
        val posString = pos match { case Molecule.BULK => "bulk"; case Molecule.SURFACE => "surface" }
        Array.tabulate[AtomsPDF](3)(
          i => {
            val baseFilename = i match {
              case `DOUBLE_DONOR` =>  "double_donor_"  + posString
              case `DOUBLE_ACCEPTOR` =>  "double_acceptor_"  + posString
              case `DANGLING_DONOR` =>  "dangling_donor_"  + posString
            }
            new AtomsPDF(0.1, -6, 6, baseFilename) 
          }
        )
      }
    )
    
  /**
   * Same layout as atomsPDFs but over -4 to 4.
   */
  val beadsPDFs  =
    Array.tabulate[Array[BeadsPDF]](2)( 
      pos => {
        val posString = pos match { case Molecule.BULK => "bulk"; case Molecule.SURFACE => "surface" }
        Array.tabulate[BeadsPDF](3)(
          i => {
            val baseFilename = i match {  
              case `DOUBLE_DONOR` =>  "double_donor_"  + posString
              case `DOUBLE_ACCEPTOR` =>  "double_acceptor_"  + posString
              case `DANGLING_DONOR` =>  "dangling_donor_"  + posString
            }
            new BeadsPDF(0.1, -4, 4, baseFilename) 
          }
        )
      }
    )
    
  val anglePDFs =
    // Array.fill takes its element by name, so each of the six cells gets its own PDF.
    Array.fill[PDF](2,3)( new PDF(0.01, -1, 1) )

  val averageCounts =
    Array.fill[RunningAverage](2,3)( new RunningAverage() )

  /**
   * Cosine of 45 degrees: an axis passes when it lies within 45 degrees of the normal, e.g. 0.8
   * passes.
   */
  val cos45 = 0.70710678118

  override def addSample(sample: Sample) {
    // Reset for each sample so averageCounts averages per-sample totals.
    val count = Array.fill[Int](2,3)(0)

    for ( molecule <- sample.molecules ) {
      val pos = molecule.position(zSurfMin, zSurfMax)
      // Molecules with negative z get normal (0,0,-1); at z exactly 0 the normal is zero, both
      // cosines are 0 and no species test passes.
      val sign = signum(molecule.centreOfMass.z)
      val normal = new Vector(0, 0, sign)
      val box = molecule.box
      val (frameX, frameY, frameZ) = molecule.molecularFrame
      
      val neighbourCount = Array.fill[Int](3)(0)

      val nearestNeighbours = molecule.neighboursInShell(3.5, sample.molecules)

      for ( neighbour <- nearestNeighbours ) {
        val OO = neighbour.oxygen.minimumDistance(molecule.oxygen)(box)
        
		val OOx = OO dot frameX
		val OOy = OO dot frameY
		
		// Each neighbour lands in one direction at most: negative frameX projection means A,
		// otherwise the sign of the frameY projection; OOx >= 0 with OOy exactly 0 is not counted.
		if (OOx < 0) 
		  neighbourCount(A) += 1
		else if (OOy > 0) 
          neighbourCount(Dplus) += 1
		else if (OOy < 0)
		  neighbourCount(Dminus) += 1
		  
      } // next neighbour
      
      val cosOM = frameX dot normal
      val cosHH = frameY dot normal
      // The species tests below rely on frameY never pointing away from the normal; this throws if
      // assertions are enabled and it does.
      assert(cosHH >= 0)

      // Requires no neighbour on either D side and frameX tilted toward the normal.
      if ( ( neighbourCount(Dminus)==0 && neighbourCount(Dplus)==0 ) && cosOM > cos45 && pos >= 0 ) {
        atomsPDFs(pos)(DOUBLE_DONOR).addMolecule(molecule, sample.molecules)
        beadsPDFs(pos)(DOUBLE_DONOR).addMolecule(molecule)
        anglePDFs(pos)(DOUBLE_DONOR) += cosOM
        count(pos)(DOUBLE_DONOR) += 1
      }
      
      // The three tests are independent, so a molecule that meets several is counted in each.
      if ( ( neighbourCount(A)==0 ) && cosOM < -cos45 && pos >= 0 ) {
        atomsPDFs(pos)(DOUBLE_ACCEPTOR).addMolecule(molecule, sample.molecules)
        beadsPDFs(pos)(DOUBLE_ACCEPTOR).addMolecule(molecule)
        anglePDFs(pos)(DOUBLE_ACCEPTOR) += cosOM
        count(pos)(DOUBLE_ACCEPTOR) += 1
      }
      
      if ( ( neighbourCount(Dplus)==0 ) && cosHH > cos45 && pos >= 0 ) {
        atomsPDFs(pos)(DANGLING_DONOR).addMolecule(molecule, sample.molecules)
        beadsPDFs(pos)(DANGLING_DONOR).addMolecule(molecule)
        // The dangling-donor histogram records cosHH, not cosOM.
        anglePDFs(pos)(DANGLING_DONOR) += cosHH
        count(pos)(DANGLING_DONOR) += 1
      }
    } // next molecule

    for { 
      pos <- 0 until 2
      species <- 0 until 3 
    } 
      // Zero counts are added too, so a sample with no matches pulls the average down.
      averageCounts(pos)(species) += count(pos)(species)
  }
 
  override def toFile() {
    atomsPDFs(Molecule.BULK).foreach(_.toFile())
    atomsPDFs(Molecule.SURFACE).foreach(_.toFile())

    beadsPDFs(Molecule.BULK).foreach(_.toFile())
    beadsPDFs(Molecule.SURFACE).foreach(_.toFile())

    // Lists surface averages before bulk ones.
    printToFile(new File("species.out")) { p =>
      import p._
          
      println("-- Surface")
      println("double donor: " + averageCounts(Molecule.SURFACE)(DOUBLE_DONOR).average)
      println("double acceptor: " + averageCounts(Molecule.SURFACE)(DOUBLE_ACCEPTOR).average)
      println("dangling donor: " + averageCounts(Molecule.SURFACE)(DANGLING_DONOR).average)
      println()
      println("-- Bulk")
      println("double donor: " + averageCounts(Molecule.BULK)(DOUBLE_DONOR).average)
      println("double acceptor: " + averageCounts(Molecule.BULK)(DOUBLE_ACCEPTOR).average)
      println("dangling donor: " + averageCounts(Molecule.BULK)(DANGLING_DONOR).average)
    }
    
        // Each file name states which cosine its histogram holds.
        printToFile(new File("cosOM_double_donor_surface.out")) {
            _.println(anglePDFs(Molecule.SURFACE)(DOUBLE_DONOR).toString)
        }
        printToFile(new File("cosOM_double_acceptor_surface.out")) { 
            _.println(anglePDFs(Molecule.SURFACE)(DOUBLE_ACCEPTOR).toString)
        }
        printToFile(new File("cosHH_dangling_donor_surface.out")) { 
            _.println(anglePDFs(Molecule.SURFACE)(DANGLING_DONOR).toString)
        }
        printToFile(new File("cosOM_double_donor_bulk.out")) { 
            _.println(anglePDFs(Molecule.BULK)(DOUBLE_DONOR).toString)
        }
        printToFile(new File("cosOM_double_acceptor_bulk.out")) { 
            _.println(anglePDFs(Molecule.BULK)(DOUBLE_ACCEPTOR).toString)
        }
        printToFile(new File("cosHH_dangling_donor_bulk.out")) { 
            _.println(anglePDFs(Molecule.BULK)(DANGLING_DONOR).toString)
        }
  }
}
