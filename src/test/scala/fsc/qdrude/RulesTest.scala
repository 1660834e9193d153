/*
 * Checks the rules directly, without running the program. Each test builds molecules in one box
 * centred on the origin, 10 x 10 x 20, and asserts a single rule on inputs worked by hand.
 * oxygenAt makes a one-atom molecule, so region and binning results depend on nothing but its z.
 * molecule parses a full water line set through Molecule.fromString.
 */
package fsc.qdrude

import org.junit.Test
import org.junit.Assert._
import fsc.qdrude.analysis.{Density, HydrogenBonds}
import fsc.qdrude.geometry.{Box, Vector}
import fsc.qdrude.trajectory._
import TestRun.water

/** The rules that the analyses rest on: geometry, parsing, binning, regions and criteria. */
class RulesTest {
  val box = Box(Vector(-5, -5, -10), Vector(5, 5, 10))
  def oxygenAt(z: Double) = Molecule(List(Atom(Species.OW, Vector(0, 0, z))), box)
  /**
   * The .get makes a parse that returns None throw, which fails the test.
   */
  def molecule(o: TestRun.V) = Molecule.fromString(water(o), box).get

  @Test def boxFromStringTakesFourTokens(): Unit = {
    // Edge lengths become a box centred on the origin: 10 gives -5 to 5. The two-length and
    // four-length lines both give None.
    assertEquals(Some(Box(Vector(-5, -10, -15), Vector(5, 10, 15))), Box.fromString("box 10 20 30"))
    assertEquals(None, Box.fromString("box 10 20"))
    assertEquals(None, Box.fromString("box 10 20 30 40"))
  }

  @Test def periodicImages(): Unit = {
    val cube = Box(Vector(-5, -5, -5), Vector(5, 5, 5))
    // The difference (8, 1, 0) is reduced to its nearest image in the 10-wide cube: 8 - 10 = -2.
    assertEquals(Vector(-2, 1, 0), Vector(4, 0.5, 3).minimumDistance(Vector(-4, -0.5, 3))(cube))
    // 12 lies one box length above the cube and -7 one below, so the offset is (1, -1, 0).
    assertEquals(Vector(1, -1, 0), Vector(12, -7, 0).pbcOffset(cube))
    // Shifting by the offset times the box length gives 12 - 10 = 2 and -7 + 10 = 3.
    assertEquals(Vector(2, 3, 0), Vector(12, -7, 0).wrap(cube, Vector(1, -1, 0)))
  }

  @Test def atomFromString(): Unit = {
    assertEquals(Some(Atom(Species.OW, Vector(1, 2, 3))), Atom.fromString("OW 1 2 3"))
    // Leading and repeated spaces are tolerated, and seven tokens parse as well as four; five do
    // not.
    assertEquals(Some(Atom(Species.HW, Vector(1, 2, 3))), Atom.fromString(" HW  1 2 3 4 5 6"))
    assertEquals(None, Atom.fromString("OW 1 2 3 4"))
    assertEquals(Species.VOID, Atom.fromString("Na 1 2 3").get.species)
  }

  @Test def sampleGroupsMoleculesByTheFirstAtomName(): Unit = {
    val twoBeads = water(_: TestRun.V, beads = List((0, 0, 0.3), (0, 0, -0.3)))
    // Two waters with two beads each give two molecules, each holding four sites in its frame and
    // the beads apart.
    val sample = Sample.fromString(twoBeads((0, 0, 1)) ++ twoBeads((0, 0, -1)), box).get
    assertEquals(2, sample.molecules.length)
    assertEquals(List(4, 4), sample.molecules.map(_.frame.length))
    assertEquals(List(Species.X.charge / 2, Species.X.charge / 2), sample.molecules(1).beads.map(_.charge))
  }

  @Test def binningKeepsTheBottomEdgeAndDropsTheTop(): Unit = {
    val sample = Sample(List(oxygenAt(-10), oxygenAt(10)), box)
    // With four slices of 5 over -10 to 10, z = -10 on the bottom edge counts in slice 0, while z
    // = 10 on the top edge is counted nowhere.
    assertEquals(List(1, 0, 0, 0), sample.binnedZ(4).map(_.molecules.length).toList)
    assertEquals(List(1, 0, 0, 0), sample.binnedAtomsZ(4).map(_.length).toList)
  }

  @Test def positionBoundsAreExclusive(): Unit = {
    import Molecule._
    // With bounds 2 and 4: 1 is bulk, 3 and -3 are surface, and 2, 4 and 5 are other, so the sign
    // of z does not matter and both bounds are excluded.
    assertEquals(List(BULK, OTHER, SURFACE, SURFACE, OTHER, OTHER),
      List(1.0, 2.0, 3.0, -3.0, 4.0, 5.0).map(oxygenAt(_).position(2, 4)))
  }

  @Test def hydrogenBondCriteria(): Unit = {
    val o = Vector(0, 0, 0)
    // A unit O-H in the xy plane at the given angle from the O-O line, which runs along x.
    def h(degrees: Double) = Vector(math.cos(math.toRadians(degrees)), math.sin(math.toRadians(degrees)), 0)
    val m = oxygenAt(0)
    assertTrue(m.hydrogenBondCriterion(o, h(35), Vector(3.4, 0, 0)))
    assertFalse(m.hydrogenBondCriterion(o, h(45), Vector(3.4, 0, 0)))
    assertFalse(m.hydrogenBondCriterion(o, h(0), Vector(3.6, 0, 0)))
    val hb = new HydrogenBonds(4, box, 1, 2)
    // HydrogenBonds.criterion is stricter than the molecule's: 35 degrees at 3.4 passes the
    // molecule's test but fails here.
    assertTrue(hb.criterion(o, h(25), Vector(3.4, 0, 0)))
    assertFalse(hb.criterion(o, h(35), Vector(3.4, 0, 0)))
  }

  @Test def qOfAPerfectTetrahedronIsOne(): Unit = {
    val centre = oxygenAt(0)
    val corners = List(Vector(1, 1, 1), Vector(-1, -1, 1), Vector(1, -1, -1), Vector(-1, 1, -1))
      .map(v => Molecule(List(Atom(Species.OW, v * 1.6)), box))
    assertEquals(1.0, centre.q(centre :: corners), 1e-12)
  }

  @Test def flatnessNeedsThreeBondedNeighbours(): Unit = {
    // the centre donates to two molecules only
    val centre = molecule((0, 0, 0))
    val two = List(centre, molecule((2.08, 1.56, 0)), molecule((-2.08, 1.56, 0)))
    assertEquals(2, centre.hydrogenBondedNeighbours(two).length)
    // Two bonded neighbours are too few, so flatness returns -1.
    assertEquals(-1.0, centre.flatness(two), 0)
  }

  @Test def scalarProfilesFoldMirroredSlices(): Unit = {
    def profile(folded: Boolean) = {
      val d = new Density(4, box, folded)
      for ((v, i) <- List(0.0, 1.0, 5.0, 10.0).zipWithIndex) d.values(i) += v
      d
    }
    // slices 1 and 2 pair at the centre of slice 2, then 0 and 3
    assertEquals(List((2.5, 3.0, 0.0), (7.5, 5.0, 0.0)), profile(true).fold.toList)
    assertEquals("2.5 3.0 0.0\n7.5 5.0 0.0\n", profile(true).toString)
    // Unfolded, each slice prints at its centre, -7.5 to 7.5 in steps of 5.
    assertEquals("-7.5 0.0 0.0\n-2.5 1.0 0.0\n2.5 5.0 0.0\n7.5 10.0 0.0\n", profile(false).toString)
  }
}
