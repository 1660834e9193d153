package fsc.qdrude

import java.io.{ByteArrayOutputStream, File}
import scala.io.Source
import fsc.tools.printToFile

/**
 * Runs SurfaceAnalyse.main as a user does, in the working directory that Surefire gives the tests
 * (target/test-run), on a config.in and a trajectory written here, and reads the result files back.
 */
object TestRun {
  type V = (Double, Double, Double)

  /** One water molecule's lines: O at o, the other sites as offsets from it (default: flat in z). */
  def water(o: V, h1: V = (0.8, 0.6, 0), h2: V = (-0.8, 0.6, 0), m: V = (0, 0.15, 0),
            beads: List[V] = Nil): List[String] = {
    def at(name: String, d: V) = name + " " + (o._1 + d._1) + " " + (o._2 + d._2) + " " + (o._3 + d._3)
    at("OW", (0, 0, 0)) :: at("HW", h1) :: at("HW", h2) :: at("MW", m) :: beads.map(at("x", _))
  }

  /** A frame: the atom-count line, the box line, then the atoms. */
  def frame(molecules: List[String]*): List[String] = {
    val atoms = molecules.toList.flatten
    atoms.length.toString :: "box 10 10 20" :: atoms
  }

  /** Two flat molecules with their oxygens 2.8 apart along z, centres of mass at z = +-1.4. */
  val pair = frame(water((0, 0, 1.4)), water((0, 0, -1.4)))

  /** Writes config.in (box 10 10 20 and zslices 4 unless config sets them) and traj.xyz, runs main, returns what it printed. */
  def run(config: String, frames: List[String]*): String = {
    new File(".").listFiles.foreach(_.delete)
    printToFile(new File("traj.xyz"))(p => frames.flatten.foreach(p.println))
    printToFile(new File("config.in"))(_.println("trajectory traj.xyz\nbox 10 10 20\nzslices 4\n" + config))
    val out = new ByteArrayOutputStream
    Console.withOut(out)(SurfaceAnalyse.main(Array()))
    out.toString
  }

  def lines(file: String): List[String] = Source.fromFile(file).getLines.toList

  /** The rows of numbers in a result file, blank lines left out. */
  def rows(file: String): List[Array[Double]] =
    lines(file).map(_.trim).filter(_.nonEmpty).map(_.split(" +").map(_.toDouble))

  /** The row whose first two numbers are a and b. */
  def row(file: String, a: Double, b: Double): Array[Double] =
    rows(file).find(r => math.abs(r(0) - a) < 1e-9 && math.abs(r(1) - b) < 1e-9).get

  /** A .cube file's values, in the order x, y, z; index (i*n + j)*n + k. */
  def cube(file: String): Array[Double] =
    lines(file).drop(10).flatMap(_.split(" ").filter(_.nonEmpty)).map(_.toDouble).toArray
}
