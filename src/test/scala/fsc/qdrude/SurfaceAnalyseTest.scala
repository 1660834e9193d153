package fsc.qdrude

import org.junit.Test
import org.junit.Assert._
import TestRun._

class SurfaceAnalyseTest {
  @Test def configurationKeywordsAndOutOptions(): Unit = {
    val out = run("box 12 14 30\nzslices 6\nzgibbs 10\ndelta 2\nfolded false\nnatoms 8\n# a comment\nbogus 1\n" +
      "out rdfCentre 1.5 6 0.5\nout pmf .5\nout nothing", pair)
    assertTrue(out.contains("-- Box: box: -6.0 -7.0 -15.0 -> 6.0 7.0 15.0\n"))
    assertTrue(out.contains("-- Z slices: 6\n"))
    assertTrue(out.contains("-- Atoms in each frame: 8\n"))
    assertTrue(out.contains("-- average negative and positive surfaces: false\n"))
    // delta*ln(9)/2 on each side of zgibbs
    val extent = out.linesIterator.find(_.startsWith("-- surface extent: ")).get.drop(19).split(" -> ").map(_.toDouble)
    assertEquals(10 - 2.1972246, extent(0), 1e-6)
    assertEquals(10 + 2.1972246, extent(1), 1e-6)
    assertTrue(out.contains("-- RDF Centre\n   rmin: 1.5\n   rmax: 6.0\n     dr: 0.5\n"))
    // ".5" is not taken as a number, so pmf keeps its default rmin
    assertTrue(out.contains("-- PMF\n   rmin: 2.0\n"))
    assertTrue(out.contains("Cannot understand bogus 1\n"))
    assertTrue(out.contains("Cannot understand \"out nothing\"\n"))
    assertFalse(out.contains("Cannot understand # a comment"))
  }

  @Test def trajectoryFramesAreRecentredAndWrappedInTheirOwnBox(): Unit = {
    // B lies a box length (20) above its place and its H and M sites stick out of the box top once
    // it is wrapped back by its oxygen; re-centred, A's centre of mass is at z = -1 and B's at +1.
    val up = water(_: V, (0.6, 0, 0.8), (-0.6, 0, 0.8), (0, 0, 0.15))
    val atoms = frame(up((0, 0, 7.9)), up((0, 0, 29.9)))
    val rho = 18.01528 * 1.660538921e-27 / (10 * 10 * 5 * 1e-30)
    def check(): Unit = {
      assertEquals(List(0.0, rho, rho, 0.0), rows("density.out").map(_(1)))
      assertEquals(rows("dipole_OM.out")(1)(1), rows("dipole_OM.out")(2)(1), 1e-9)
    }
    val outputs = "box 30 30 60\nfolded false\nout density\nout dipoleMoment"
    // natoms 0: the atom count comes from the file's first line
    run(outputs, atoms, atoms)
    check()
    // natoms given: the count lines are not used for it
    val miscounted = "3" :: atoms.tail
    run(outputs + "\nnatoms 8", miscounted, miscounted)
    check()
  }
}
