package fsc.qdrude

import org.junit.Test
import org.junit.Assert._
import TestRun._
import scala.math._

/** One run of the program for each `out` analysis, with numbers worked out from the molecules placed. */
class AnalysisTest {
  val amu = 1.660538921e-27 * 1e30 // kg/m3 for 1 amu in 1 A3
  val waterMass = 15.9994 + 2 * 1.00794

  @Test def density(): Unit = {
    // two molecules in slice 2, one in slice 0, each slice 10 x 10 x 5; folded, slices 1 and 2 are
    // averaged at 2.5, slices 0 and 3 at 7.5
    run("out density", frame(water((-2, 0, 3)), water((2, 0, 3)), water((0, 0, -6))))
    val rho = waterMass * amu / 500
    assertArrayEquals(Array(2.5, rho, 0), rows("density.out")(0), 1e-9)
    assertArrayEquals(Array(7.5, rho / 2, 0), rows("density.out")(1), 1e-9)
  }

  @Test def chargeDensity(): Unit = {
    // upright molecule: re-centred, its O and bead lie below z = 0 and its H and M sites above
    run("zslices 2\nfolded false\nout chargeDensity",
      frame(water((0, 0, 0), (0.8, 0, 0.6), (-0.8, 0, 0.6), (0, 0, 0.15), List((0, 0, -1)))))
    assertEquals(-1.1973 / 1000, rows("chargeDensity.out")(0)(1), 1e-9)
    assertEquals(1.1973 / 1000, rows("chargeDensity.out")(1)(1), 1e-9)
  }

  @Test def dipoleMoment(): Unit = {
    // about M: H charges 0.605 at y = 0.45 each, the bead's -1.1973 at y = -0.5; in debye
    val withBead = water(_: V, beads = List((0, -0.35, 0)))
    run("zslices 2\nout dipoleMoment", frame(withBead((0, 0, 5)), withBead((0, 0, -5))))
    assertEquals((2 * 0.605 * 0.45 + 1.1973 * 0.5) / 0.20819434, rows("dipole_OM.out")(0)(1), 1e-6)
  }

  @Test def ooDistance(): Unit = {
    run("zgibbs 2\ndelta 1\nout ooDistance", pair)
    assertEquals(2.8, lines("ooDistance.out")(1).split(" ")(1).toDouble, 1e-9)
    assertTrue(lines("ooDistance.out")(1).startsWith("Surface: "))
    assertEquals(2.8, rows("ooDistanceProfile.out")(2)(1), 1e-9)
  }

  @Test def rdfCentre(): Unit = {
    // both ordered O-O pairs at 2.8, in a 10 x 10 x 10 centre slab holding 2 oxygens; no oxygen is
    // paired with itself at 0
    run("zgibbs 5\nout rdfCentre 0 3 0.5", pair)
    val g = 2 / (4 * Pi * 2.75 * 2.75 * 0.5) * 1000 / (1 * 2)
    assertArrayEquals(Array(2.75, g, 0), rows("rdfCentre.out")(5), 1e-4)
    assertArrayEquals(Array(0.25, 0, 0), rows("rdfCentre.out")(0), 0)
  }

  @Test def omDirection(): Unit = {
    // OM at cos 5/13 to z: bin 27 of 0.05 from -1, centred on 0.375; one value gives 1/0.05
    run("zslices 2\nout omDirection", frame(water((0, 0, 0), m = (0, 0.12, 0.05))))
    assertEquals(20.0, row("omDirection.out", 5.0, 0.375)(2), 1e-9)
  }

  // In a molecule's frame x runs along OM; a bead 4 beyond M along it lies in cell (10, 6, 6) of 13
  // cells of 1 from -6.5, and the smoothing halves a lone count there.
  val farBead = water(_: V, beads = List((0, 4.15, 0)))
  def cell(i: Int, j: Int, k: Int, n: Int) = (i * n + j) * n + k

  @Test def beadsPDFSlices(): Unit = {
    run("out beadsPDFSlices -6.5 6.5 1", frame(farBead((0, 0, 2.5)), farBead((0, 0, -2.5))))
    assertEquals(0.5, cube("beadsPDF_2.5.cube")(cell(10, 6, 6, 13)), 1e-9)
  }

  @Test def beadsPDFRegions(): Unit = {
    // surface from 2.9 to 5.1: the molecule at z = 4 has its bead 4 along x, the two bulk ones at -4
    val backBead = water(_: V, beads = List((0, -3.85, 0)))
    run("zgibbs 4\ndelta 1\nout beadsPDFRegions -6.5 6.5 1",
      frame(farBead((0, 0, 4)), backBead((-3, 0, -2)), backBead((3, 0, -2))))
    assertEquals(0.5, cube("beadsPDF_surface.cube")(cell(10, 6, 6, 13)), 1e-9)
    assertEquals(0.5, cube("beadsPDF_bulk.cube")(cell(2, 6, 6, 13)), 1e-9)
  }

  @Test def atomsPDFSlices(): Unit = {
    // each oxygen sees the other 2.8 along -z of its frame: cell (12, 12, 6) of 25 cells of 0.5
    run("out atomsPDFSlices -6.25 6.25 0.5", pair)
    assertEquals(1 / 0.125, cube("ooPDF_2.5.cube")(cell(12, 12, 6, 25)), 1e-9)
    assertEquals(1 / 0.125, cube("ooPDF_-2.5.cube")(cell(12, 12, 6, 25)), 1e-9)
  }

  @Test def atomsPDFRegions(): Unit = {
    // surface 1.4 to 3.6: A (z 3) and C (-3.4) at the surface, B (0.4) in the bulk; pairs 6.4
    // apart fall off the grid
    run("zgibbs 2.5\ndelta 1\nout atomsPDFRegions -6.25 6.25 0.5",
      frame(water((0, 0, 3)), water((0, 0, 0.4)), water((0, 0, -3.4))))
    // B sees A 2.6 above and C 3.8 below; A and C each see B, 2.6 and 3.8 behind in their frames
    assertEquals(1 / (0.125 * 2), cube("ooPDF_bulk.cube")(cell(12, 12, 17, 25)), 1e-9)
    assertEquals(1 / (0.125 * 2), cube("ooPDF_surface.cube")(cell(12, 12, 7, 25)), 1e-9)
  }

  // A donates its first hydrogen straight down to B's oxygen; B's hydrogens point away
  val dimer = frame(
    water((0, 0, 1.4), (0, 0, -1), (0.94, 0, 0.34), (0.12, 0, -0.09)),
    water((0, 0, -1.4), (0.8, 0, -0.6), (-0.8, 0, -0.6), (0, 0, -0.15)))

  @Test def hBonds(): Unit = {
    run("zgibbs 5\ndelta 1\nout hBonds", dimer)
    val text = lines("hBonds.out")
    assertEquals(List("Bulk: 1.0", "Surface: 0.0"), text.take(2))
    // A has one hydrogen along the outward normal (D), B both (DD)
    assertEquals(List("D: 1.0", "DD: 1.0", "AA:0.0"), text.slice(4, 7))
    assertEquals(1.0, rows("hBondsNumberProfile.out")(1)(1), 1e-9)
    // D, at the box's x edge, dangles its first hydrogen; N's oxygen lies 2.85 beyond the edge, four
    // others 3.4 to 3.7 away inside the box. N is one of the four nearest, at (2.85, 1.45, 0.05) in
    // D's frame: cell (78, 64, 50) of 100 cells of 0.1, one value of four
    run("zgibbs 0.7\ndelta 0.5\nout hBonds", frame(
      water((3.6, 0, 0.725), (0.6, 0, 0.8), (0.6, 0, -0.8), (0.15, 0, 0)), water((-3.55, 0.05, -0.725)),
      water((3.6, 3.4, 0.725)), water((3.6, -3.4, 0.725)), water((3.6, 3.4, -0.725)), water((3.6, -3.4, -0.725))))
    assertEquals(1 / (0.001 * 4), cube("danglingOH_AtomOO_PDF.cube")(cell(78, 64, 50, 100)), 1e-9)
  }

  @Test def pmf(): Unit = {
    // every O-H is at 90 degrees to the O-O line: 4 weights 1/(2 pi sin(beta) dBeta R^2 dR)
    run("zgibbs 5\nout pmf 2 4 0.5 0.5", pair)
    val g = 4 / (2 * Pi * 1 * 0.5 * 2.8 * 2.8 * 0.5) * 1000 / (1 * 2)
    assertEquals(-log(g), row("PMF_bulk.out", 2.75, toDegrees(1.75))(2), 1e-9)
    // across the x edge: A's two O-H at acos(0.6), in bin 4 of 0.2
    run("zgibbs 5\nout pmf 2 4 0.5 0.2", acrossEdge)
    val gEdge = 2 / (2 * Pi * 0.8 * 0.2 * 2.8 * 2.8 * 0.5) * 1000 / (1 * 2)
    assertEquals(-log(gEdge), row("PMF_bulk.out", 2.75, toDegrees(0.9))(2), 1e-9)
  }

  // A's hydrogens point along +x, to B's oxygen 2.8 away across the box's x edge
  val acrossEdge = frame(water((3.6, 0, 0), (0.6, 0.8, 0), (0.6, -0.8, 0), (0.15, 0, 0)), water((-3.6, 0, 0)))

  @Test def rdf2d(): Unit = {
    // steps of 0.3 do not divide 2: 6 x 6 bins; 4 counts at R 2.8, cos(beta) 0, in the shell from
    // 2.6 to 2.9
    run("zgibbs 5\nout rdf2d 2 4 0.3 0.3", pair)
    assertEquals(36, rows("RDF_bulk.out").length)
    val shell = 4 * Pi / 3 * (pow(2.9, 3) - pow(2.6, 3)) * 0.3
    assertEquals(4 * 1000 / (shell * 1 * 2), row("RDF_bulk.out", 2.75, 0.05)(2), 1e-9)
    // across the x edge: A's two cosines 0.6, in the bin centred on 0.625
    run("zgibbs 5\nout rdf2d 2 4 0.3 0.25", acrossEdge)
    assertEquals(2 * 1000 / (shell / 0.3 * 0.25 * 1 * 2), row("RDF_bulk.out", 2.75, 0.625)(2), 1e-9)
  }

  @Test def q(): Unit = {
    // a tetrahedron stretched along z: cosines 1/5 twice and -3/5 four times give
    // q = 1 - 3/8 * 192/225 = 0.68
    val c = sqrt(3.0) * 1.6
    run("zgibbs 0.5\nout q", frame(water((0, 0, 0)), water((1.6, 1.6, c)), water((-1.6, -1.6, c)),
      water((1.6, -1.6, -c)), water((-1.6, 1.6, -c))))
    val bin = rows("qBulk.out").find(r => abs(r(0) - 0.68) < 0.025).get
    assertEquals(1 / 0.05, bin(1), 1e-9)
  }

  // C donates to N1 and N2 in its plane and accepts from N3 and N4, 1.75 above and 1.15 below it
  val cluster = frame(water((0, 0, 0)), water((2.08, 1.56, 0)), water((-2.08, 1.56, 0)),
    water((0, -2.4, 1.75), (0, 2.4 / 2.9703, -1.75 / 2.9703), (0.9, 0, 0.4), (0.1, 0.06, -0.05)),
    water((0, -2.4, -1.15), (0, 2.4 / 2.6614, 1.15 / 2.6614), (0.9, 0, -0.4), (0.1, 0.06, 0.05)))

  @Test def flatness(): Unit = {
    run("zgibbs 5\nout flatness", cluster)
    // mean height of N3 and N4 over the plane: 1.45, in bin 14 of 0.1
    assertArrayEquals(Array(1.45, 1 / 0.1), rows("flatnessBulk.out")(14), 1e-9)
  }

  @Test def hbondsPDF(): Unit = {
    run("zgibbs 5\nout hbondsPDF", cluster)
    // C has 4 bonded neighbours, the others 1 each
    assertEquals(0.8, rows("hBondsPDF_bulk.out")(1)(1), 1e-9)
    assertEquals(0.2, rows("hBondsPDF_bulk.out")(4)(1), 1e-9)
    assertEquals("Bulk: 1.6", lines("hBondsOverview.out")(1))
  }

  @Test def nearestNeighbourArrangement(): Unit = {
    // two lone surface molecules with OM along the outward normal: double donors
    run("zgibbs 3\ndelta 1\nout nearestNeighbourArrangement",
      frame(water((0, 0, 3), (0.8, 0, 0.6), (-0.8, 0, 0.6), (0, 0, 0.15)),
        water((0, 0, -3), (0.8, 0, -0.6), (-0.8, 0, -0.6), (0, 0, -0.15))))
    assertEquals(List("-- Surface", "double donor: 2.0", "double acceptor: 0.0", "dangling donor: 0.0"),
      lines("species.out").take(4))
  }
}
