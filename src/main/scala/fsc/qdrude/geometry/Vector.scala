/*
 * Immutable 3D vector with per-component and geometric arithmetic, plus periodic-boundary helpers
 * taking a Box. pbcOffset counts whole box lengths past box.min per axis, and wrap subtracts that
 * many lengths, so they are used as a pair with the same box.
 */
package fsc.qdrude.geometry

import scala.math._

case class Vector(x: Double, y: Double, z: Double) {

  lazy val length = sqrt(x*x + y*y + z*z)

  def +(that: Vector) = Vector(x + that.x, y + that.y, z + that.z)
  def -(that: Vector) = Vector(x - that.x, y - that.y, z - that.z)
  
  def *(d: Double) = Vector(x*d, y*d, z*d)
  /**
    *  element-by-element multiplication.
    */
  def *(that: Vector) = Vector(x*that.x, y*that.y, z*that.z)
  
  def /(d: Double) = Vector(x/d, y/d, z/d)
  /**
    *  element-by-element division.
    */
  def /(that: Vector) = Vector(x/that.x, y/that.y, z/that.z)

  def unary_- = Vector(-x, -y, -z)

  /**
    *  Cross product.
    */
  def cross(that: Vector) =
    Vector(
      y*that.z - z*that.y,
      z*that.x - x*that.z,
      x*that.y - y*that.x
    )

  def dot(that: Vector) = x*that.x + y*that.y + z*that.z
  def cosAngle(that: Vector) = (this dot that)/(length*that.length)
  def normalised = this/length

  def wrap(box: Box, offset: Vector): Vector = this - offset*(box.max - box.min)

  def pbcOffset(box: Box): Vector = {
    // Example: min -5, max 5, x 12 gives 17/10 = 1.7, floored to 1; wrap then yields 12 - 10 = 2.
    val offset = (this - box.min)/(box.max - box.min)
    Vector(scala.math.floor(offset.x), scala.math.floor(offset.y), scala.math.floor(offset.z))
  }

  override def toString = List(x, y, z).mkString(" ")

  def minimumDistance(that: Vector)(implicit box: Box): Vector = {
    var dx = this.x - that.x
    var dy = this.y - that.y
    var dz = this.z - that.z

    // One shift per axis only: lx 10, dx 7 becomes -3; a difference beyond 1.5 lengths stays
    // outside half the box.
    if (abs(dx) > box.lx*0.5)
      dx -= abs(box.lx)*signum(dx)
    if (abs(dy) > box.ly*0.5)
      dy -= abs(box.ly)*signum(dy)
    if (abs(dz) > box.lz*0.5)
      dz -= abs(box.lz)*signum(dz)

    if (abs(dx) > box.lx*0.5) println(abs(dx))
    if (abs(dy) > box.ly*0.5) println(abs(dy))
    if (abs(dz) > box.lz*0.5) println(abs(dz))

    Vector(dx, dy, dz)
  }
}
