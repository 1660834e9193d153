/*
 * Reads settings from config.in in the working directory, derives a z range around zgibbs, builds
 * one analysis object for each "out" line, then streams every trajectory sample through all of
 * them and has each write its results. config.in is scanned twice: the first pass fills Config and
 * the second creates the processors. Every processor is therefore built from final settings,
 * whatever the order of lines in the file. The processors are the only state shared between
 * reading and output, and toFile is called only after the reader is exhausted.
 */
package fsc.qdrude

import scala.io._
import fsc.qdrude.analysis._
import fsc.qdrude.geometry.Box
import fsc.qdrude.geometry.Vector
import fsc.qdrude.input.SampleReader
import fsc.qdrude.trajectory.Sample
import fsc.qdrude.trajectory.Species

/**
 * Mutable holder filled in place by the first pass over config.in. Any key missing from the file
 * keeps the default given here.
 */
case class Config(
  var trajectory: String = "", 
  var natoms: Int = 0, 
  var box: Box = Box(Vector(-10.40063, -10.40063, -40.0), Vector(10.40063, 10.40063, 40.0)), 
  var nbins: Int = 40, 
  var zgibbs: Double = 0.0, 
  var delta: Double = 0.0,
  var rhoL: Double = 0.0, 
  var folded: Boolean = true)

object SurfaceAnalyse {
  
  def main(args: Array[String]): Unit = {
    def isBoolean(s: String):Boolean = s.toLowerCase == "true" || s.toLowerCase == "false"
    // Accepts an optional minus sign, digits, then an optional dot and digits, so "2", "-1.5" and
    // "3." pass but ".5", "+1" and "1e-3" do not. The callers below then silently keep their
    // default for that value.
    def isNumber(s: String):Boolean = s.matches("-?\\d+\\.?\\d*")
    
    val config = new Config()
    
    // Parse input file
    val source = Source.fromFile("config.in")
    // toList reads every line before the finally closes the file. This is needed because getLines
    // is lazy and the lines are iterated twice below.
    val lines = try source.getLines().toList finally source.close()
    for(line <- lines) {
      // Tokens must be separated by exactly one space: a run of spaces yields empty tokens, so
      // elements(1) would be "". A blank line becomes Array(""), which matches the "" case. A key
      // with no value throws when indexing elements(1).
      val elements= line.trim().split(" ")
      elements(0) match {
        case "trajectory" => config.trajectory = elements(1)
        case "natoms" => config.natoms = elements(1).toInt
        // The whole line is handed to Box.fromString, and .get throws if it returns None, stopping
        // the program.
        case "box" => config.box = Box.fromString(line).get
        case "zslices" => config.nbins = elements(1).toInt
        
        case "zgibbs" => config.zgibbs = elements(1).toDouble
        case "delta" => config.delta = elements(1).toDouble
        case "rhoL" => config.rhoL = elements(1).toDouble
        case "folded" => config.folded = elements(1).toBoolean
        
        case "out" =>
        // Only "#" followed by a space is skipped; a token such as "#note" falls to the default
        // case and is reported.
        case "#" =>
        case "" =>

        // Unknown keys are reported but do not stop parsing.
        case _ => println("Cannot understand "+line)
      }
    }
    
    // Determine surface limits
    val ln9 = 2.19722457734
    // ln9 holds ln 9. For zgibbs = 10 and delta = 2, delta*ln9/2 ≈ 2.197, giving zSurfMin ≈ 7.803
    // and zSurfMax ≈ 12.197. With the defaults of 0 both bounds are 0.
    val zSurfMin = config.zgibbs - config.delta * ln9/2
    val zSurfMax = config.zgibbs + config.delta * ln9/2

    // Report parameters
    println("Using following configuration")
    println("-- Trajectory: "+config.trajectory)
    println("-- Atoms in each frame: "+config.natoms)
    println("-- Box: "+config.box)
    println("-- Z slices: "+config.nbins)
    println("-- zgibbs: "+config.zgibbs)
    println("-- delta: "+config.delta)
    println("-- rhoL: "+config.rhoL)
    println("-- surface extent: "+zSurfMin+" -> "+zSurfMax)
    println("-- average negative and positive surfaces: "+config.folded)
    println()
    println("Outputting the following:")
    
    // Collect properties to calculate
    var properties: List[SampleProcessor] = Nil
    // Second pass, building processors from "out" lines only. Prepending with ::= leaves the list
    // in reverse file order, which is the order samples are fed and files are written. Repeated
    // "out" lines create repeated processors.
    for(line <- lines) {
      val elements= line.trim().split(" ")
      elements(0) match {
        case "out" => {
          // An "out" line with no kind after it throws when indexing elements(1).
          elements(1) match {
          case "density" => {
            properties ::= new Density(config.nbins, config.box, config.folded)
            println("-- Density")
          }
          case "chargeDensity" => {
            properties ::= new ChargeDensity(config.nbins, config.box, config.folded)
            println("-- Charge Density")
          }
          case "dipoleMoment" => {
            properties ::= new Dipole(config.nbins, config.box, config.folded)
            println("-- Dipole Moment")
          }
          case "ooDistance" => {
            // Provide sensible defaults
            var rmin = 0.0
            var rmax = 10.0
            var dr = 0.1
            // Use other values if provided
            if(elements.length > 2 && isNumber(elements(2))) rmin = elements(2).toDouble
            if(elements.length > 3 && isNumber(elements(3))) rmax = elements(3).toDouble
            if(elements.length > 4 && isNumber(elements(4))) dr = elements(4).toDouble
            
            // Besides nbins and box, this one receives the surface bounds computed above.
            properties ::= new OODistance(config.nbins, config.box, zSurfMin, zSurfMax, rmin, rmax, dr)
            println("-- OO Distance")
          }
          case "rdfCentre" => {
            // Provide sensible defaults
            var rmin = 1.25
            var rmax = 10.0
            var dr = 0.05
            // Use other values if provided
            if(elements.length > 2 && isNumber(elements(2))) rmin = elements(2).toDouble
            if(elements.length > 3 && isNumber(elements(3))) rmax = elements(3).toDouble
            if(elements.length > 4 && isNumber(elements(4))) dr = elements(4).toDouble
            
            // The function passed to RDF3D calls slice(-zSurfMin, zSurfMin) on each sample. With
            // zSurfMin ≈ 7.803 the arguments are -7.803 and 7.803. If zgibbs and delta are left at
            // 0, both arguments are 0.
            properties ::= new RDF3D(rmin, rmax, dr, Species.OW, Species.OW)((s:Sample) => s.slice(-zSurfMin, zSurfMin)).withFilename("rdfCentre.out")
            println("-- RDF Centre")
            println("   rmin: "+rmin)
            println("   rmax: "+rmax)
            println("     dr: "+dr)
          }
          case "omDirection" => {
            // Only the slice count is passed here, without box or surface bounds.
            properties ::= new OMDirectionsPDF(config.nbins)
            println("-- OM Direction PDF")
          }
          case "beadsPDFSlices" => {
            // Provide sensible defaults
            var min = -4.0 // v/V
            var max = 4.0
            var dv = 0.1
            // Use other values if provided
            if(elements.length > 2 && isNumber(elements(2))) min = elements(2).toDouble
            if(elements.length > 3 && isNumber(elements(3))) max = elements(3).toDouble
            if(elements.length > 4 && isNumber(elements(4))) dv = elements(4).toDouble
            
            properties ::= new BeadsPDFSlices(config.nbins, config.box, dv, min, max)
            println("-- Beads PDF Slices")
            println("   min: "+min)
            println("   max: "+max)
            println("    dv: "+dv)
          }
          case "beadsPDFRegions" => {
            // Provide sensible defaults
            var min = -4.0 // v/V
            var max = 4.0
            var dv = 0.1
            // Use other values if provided
            if(elements.length > 2 && isNumber(elements(2))) min = elements(2).toDouble
            if(elements.length > 3 && isNumber(elements(3))) max = elements(3).toDouble
            if(elements.length > 4 && isNumber(elements(4))) dv = elements(4).toDouble
            
            // Unlike the slice variant, this takes the surface bounds rather than the box.
            properties ::= new BeadsPDFRegions(config.nbins, dv, min, max, zSurfMin, zSurfMax)
            println("-- Beads PDF Regions")
            println("   min: "+min)
            println("   max: "+max)
            println("    dv: "+dv)
          }
          case "atomsPDFSlices" => {
            // Provide sensible defaults
            var min = -6.0 // v/V
            var max = 6.0
            var dv = 0.1
            // Use other values if provided
            if(elements.length > 2 && isNumber(elements(2))) min = elements(2).toDouble
            if(elements.length > 3 && isNumber(elements(3))) max = elements(3).toDouble
            if(elements.length > 4 && isNumber(elements(4))) dv = elements(4).toDouble
            
            // Same optional-token scheme as the bead variants, with defaults of -6 to 6 instead of
            // -4 to 4.
            properties ::= new AtomsPDFSlices(config.nbins, config.box, dv, min, max)
            println("-- Atoms PDF for each slice")
            println("   min: "+min)
            println("   max: "+max)
            println("    dv: "+dv)
          }
          case "atomsPDFRegions" => {
            // Provide sensible defaults
            var min = -6.0 // v/V
            var max = 6.0
            var dv = 0.1
            // Use other values if provided
            if(elements.length > 2 && isNumber(elements(2))) min = elements(2).toDouble
            if(elements.length > 3 && isNumber(elements(3))) max = elements(3).toDouble
            if(elements.length > 4 && isNumber(elements(4))) dv = elements(4).toDouble
            
            properties ::= new AtomsPDFRegions(config.nbins, config.box, dv, min, max, zSurfMin, zSurfMax)
            println("-- Atoms PDF for each region")
            println("   min: "+min)
            println("   max: "+max)
            println("    dv: "+dv)
          }
          case "hBonds" => {
            properties ::= new HydrogenBonds(config.nbins, config.box, zSurfMin, zSurfMax)
            println("-- Hydrogen Bonds")
          }
          case "pmf" => {
            // Provide sensible defaults
            var rmin = 2.0
            var rmax = 10.0
            var dr = 0.05
            var dBeta = 0.05
            // Use other values if provided
            if(elements.length > 2 && isNumber(elements(2))) rmin = elements(2).toDouble
            if(elements.length > 3 && isNumber(elements(3))) rmax = elements(3).toDouble
            if(elements.length > 4 && isNumber(elements(4))) dr = elements(4).toDouble
            // The fifth token sets dBeta; a shorter line keeps 0.05.
            if(elements.length > 5 && isNumber(elements(5))) dBeta = elements(5).toDouble
            
            properties ::= new PMF(rmin, rmax, dr, dBeta, zSurfMin, zSurfMax, config.box)
            println("-- PMF")
            println("   rmin: "+rmin)
            println("   rmax: "+rmax)
            println("     dr: "+dr)
            println("  dBeta: "+dBeta)
          }
          case "rdf2d" => {
            // Provide sensible defaults
            var rmin = 2.0
            var rmax = 10.0
            var dr = 0.05
            var dBeta = 0.05
            // Use other values if provided
            if(elements.length > 2 && isNumber(elements(2))) rmin = elements(2).toDouble
            if(elements.length > 3 && isNumber(elements(3))) rmax = elements(3).toDouble
            if(elements.length > 4 && isNumber(elements(4))) dr = elements(4).toDouble
            if(elements.length > 5 && isNumber(elements(5))) dBeta = elements(5).toDouble
            
            // Takes the same arguments in the same order as PMF above, with identical defaults.
            properties ::= new RDFAngular(rmin, rmax, dr, dBeta, zSurfMin, zSurfMax, config.box)
            println("-- RDF 2D (R and beta)")
            println("   rmin: "+rmin)
            println("   rmax: "+rmax)
            println("     dr: "+dr)
            println("  dBeta: "+dBeta)
          }
          case "q" => {
            // The four processors from here down take only the surface bounds.
            properties ::= new TetrahedralOrderParameter(zSurfMin, zSurfMax)
            println("-- Tetrahedral order parameter (q)")
          }
          case "flatness" => {
            properties ::= new FlatnessOrderParameter(zSurfMin, zSurfMax)
            println("-- Flatness order parameter")
          }
          case "hbondsPDF" => {
            properties ::= new HydrogenBondsPDF(zSurfMin, zSurfMax)
            println("-- Hydrogen bonds PDF")
          }
          case "nearestNeighbourArrangement" => {
            properties ::= new NearestNeighbourArrangement(zSurfMin, zSurfMax)
            println("-- Nearest neighbour arrangement")
          }
          // An unknown kind is reported and skipped; the remaining lines are still processed.
          case _ => println("Cannot understand \""+line+"\"")
        	
          }
        }
        
        // Settings lines were already consumed in the first pass, so they are ignored here.
        case _ =>
      }
    }
    
    // Initialise a sample reader for our system
    val reader = new SampleReader(config.trajectory, config.box, config.natoms)
    
    // Process each sample
    var nSamples = 0
    println()
    println("==== Finished initialisation, starting analysis. Processed ...")
    for(sample <- reader) {
      // Test if we are reading this sample right
      if(sample.molecules.head.atoms.head.species != Species.OW) {
        println("Something's wrong. The first atom in the trajectory is not OW, so probably trajectory read incorectly (usually, it's because natoms is incorrect). Exiting.")
        System.exit(0)
      }
      
      // Each processor sees each sample exactly once, in list order.
      for(prop <- properties)
        prop.addSample(sample)
      nSamples += 1
      // Prints a progress line after every 100 samples (100, 200, ...).
      if(nSamples % 100 == 0)	// Progress report
        println("... "+nSamples)
    }
    
    // Output
    println("-- Writing results")
    // This runs even if the reader produced no samples, so every processor writes whatever it
    // holds.
    for(prop <- properties)
      prop.toFile()
  }
}
