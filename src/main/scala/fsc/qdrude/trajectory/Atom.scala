/*
 * Atoms pair a species with a position, and shifting or wrapping one returns a new atom. Text
 * lines of a name and three coordinates, optionally followed by three ignored values, parse into
 * atoms, and unknown names fall back to a zero-mass, zero-charge species.
 */
package fsc.qdrude.trajectory

import fsc.qdrude.geometry.{Vector, Box}

case class Species(name : String, mass : Double, charge : Double) {
  override def toString = name
}

case class Atom(species : Species, pos : Vector) {
  def mass = species.mass
  def charge = species.charge

  def |+(that : Vector) = new Atom(species, pos + that)
  def |-(that : Vector) = new Atom(species, pos - that)


  def wrap(box : Box, offset : Vector) : Atom = {
    val newPos = pos.wrap(box, offset)
    Atom(species, newPos)
  }

  override def toString = species.name + " " + pos.toString
}

object Atom {
  def fromString(line : String) : Option[Atom] = {
    // Trimming and dropping empty tokens let repeated spaces pass, so "HW  1 2 3" yields four
    // tokens; a non-numeric coordinate throws rather than giving None.
    line.trim.split(" ").filter{_ != ""}.toList match {
      case s :: x :: y :: z :: Nil =>
        Some(Atom(Species.speciesOf(s), Vector(x.toDouble, y.toDouble, z.toDouble)))

      // trailing velocity components are ignored
      case s :: x :: y :: z :: vx :: vy :: vz :: Nil =>
        Some(Atom(Species.speciesOf(s), Vector(x.toDouble, y.toDouble, z.toDouble)))

      // Any other token count, such as five or none, gives None.
      case other =>
        None
    }
  }
}

object Species {
  object OW extends Species("OW", 15.9994, 0.0)
  object HW extends Species("HW", 1.00794, 0.605)
  object MW extends Species("MW", 0.0,      -0.012699999999999934)
  object X  extends Species("x",  0.0,      -1.1973)
  /**
   * Unlisted in all, so parsing "x" always yields X and its fixed charge.
   */
  class X_REDUCED(charge : Double) extends Species("x",  0.0,  charge)
  object CW extends Species("CTR", 0.0, 0.0)
  object VOID extends Species("void", 0.0, 0.0)

  val all = List(OW, HW, MW, X, CW)
  def speciesOf(name : String) : Species =
    // The first listed species whose trimmed name matches wins.
    all.find(_.name.trim == name).getOrElse(VOID)
}
