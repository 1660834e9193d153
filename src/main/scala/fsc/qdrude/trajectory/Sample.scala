/*
 * Builds a snapshot of molecules in a simulation box from text lines and derives whole-sample
 * views from it: mass density, a copy recentred on the overall centre of mass, and partitions
 * along z. Each transform returns a new Sample rather than changing this one. Z partitions assign
 * whole molecules by their centre of mass z, while binnedAtomsZ assigns single atoms.
 */
package fsc.qdrude.trajectory

import fsc.qdrude.geometry.{Vector, Box}

object Sample {
  def apply(molecules: List[Molecule], box: Box) = new Sample(molecules, box)
  
  def fromString(strs: List[String], box: Box): Option[Sample] = {
    val lines = strs.filter(_ != "")
    // the first token of the first line marks where each molecule starts
    val markerAtom = lines.head.takeWhile(_ != ' ')
    // The first group's length fixes every molecule's line count: for lines O,H,H,O,H,H the group
    // is 3 lines, giving two groups.
    val firstGroup = lines.head :: (lines.tail.takeWhile(!_.startsWith(markerAtom)))
    val moleculeGrouping = lines.grouped(firstGroup.length)
    // Groups that Molecule.fromString yields nothing for are dropped by flatten.
    val molecules = moleculeGrouping.map { Molecule.fromString(_, box) }.flatten
    
    if (molecules.isEmpty) None 
    else Some(Sample(molecules.toList, box))
  }
}

class Sample(val molecules: List[Molecule], val box: Box) {
  lazy val atoms: List[Atom] = molecules.flatMap(_.atoms)
  
  lazy val density = {
    val AA = 1e-10 //angstrom in meters
    val AMU = 1.660538921e-27 // atomic mass unit in kg
    
    // Mass in atomic mass units over volume in cubic angstroms, converted to kg per cubic metre.
    molecules.map(_.mass).sum * AMU / (box.volume * AA * AA * AA)
  }
  
  def toCentreOfMass(): Sample = {
    val totalMass = molecules.map(_.mass).sum
    
    val wrappedMolecules = molecules.map(_.pbcWrap(box))
    val com = wrappedMolecules.map(molecule => molecule.centreOfMass * molecule.mass)
    // reduce needs at least one molecule.
    val centreOfMass = com.reduce(_ + _) / totalMass
    val comMolecules = wrappedMolecules.map(molecule => molecule |- centreOfMass)
    
    Sample(comMolecules, box)
  }
  
  def binnedAtomsZ(nbins: Int): Array[List[Atom]] = {
    val dz = (box.max.z - box.min.z) / nbins
    // Atoms on or beyond box.max.z get an index outside 0 until nbins and are dropped below: with
    // z from 0 to 10 and 5 bins, z = 10 gives bin 5.
    val binnedAtomsMap = atoms.groupBy(a => math.floor((a.pos.z - box.min.z) / dz).toInt)
    val binnedAtoms = Array.fill[List[Atom]](nbins)(Nil)
    for (bin <- 0 until nbins) binnedAtoms(bin) = binnedAtomsMap.getOrElse(bin, Nil)
    binnedAtoms
  }
  
  def binnedZ(nbins: Int): Array[Sample] = {
    val dz = (box.max.z - box.min.z) / nbins
    val samples: Array[Sample] = new Array(nbins)
    for (i <- 0 until nbins) {
      val zmin = box.min.z + i * dz
      val zmax = box.min.z + (i + 1) * dz
      val rmin = Vector(box.min.x, box.min.y, zmin)
      val rmax = Vector(box.max.x, box.max.y, zmax)
      samples(i) = new Sample(Nil, new Box(rmin, rmax))
    }
    
    val binnedMolecules = molecules.groupBy(molecule => math.floor((molecule.centreOfMass.z - box.min.z) / dz).toInt)
    for ((bin, molecules) <- binnedMolecules) {
      // Out-of-range bins are skipped, and empty bins keep Nil with their sub-box.
      if (bin >= 0 && bin < nbins) samples(bin) = Sample(molecules, samples(bin).box)
    }
    
    samples
  }
  
  /**
   * Bounds are strict, so a centre exactly at zmin or zmax is excluded.
   */
  def slice(zmin: Double, zmax: Double): Sample = new Sample(
    molecules.filter(molecule => molecule.centreOfMass.z > zmin && molecule.centreOfMass.z < zmax),
    new Box(
      Vector(box.min.x, box.min.y, zmin),
      Vector(box.max.x, box.max.y, zmax)
    )
  )
}
