package fsc.qdrude.geometry

case class Box(min: Vector, max: Vector) {
  val centre = (max + min)/2.0
  def binRange(bin: Int, nbins: Int) = {
    // Splits z into nbins equal slabs; z from -5 to 5 with 10 bins puts bin 2 at -3 to -2.
    val binSize = (max.z - min.z)/nbins
    (min.z + bin*binSize, min.z + (bin + 1)*binSize)
  }

  def binCentre(bin: Int, nbins: Int) = {
    val binRange_ = binRange(bin, nbins)
    (binRange_._1 + binRange_._2)/2.0
  }

  override def toString = "box: " + min.toString + " -> " + max.toString
  val lx = max.x - min.x
  val ly = max.y - min.y
  val lz = max.z - min.z

  val volume = lx*ly*lz
}

object Box {
  // Expects a leading keyword followed by the three box lengths; the box is centred on the origin.
  def fromString(line: String) = {
    // Needs exactly four single-space tokens, else None.
    line.trim.split(" ").toList match {
      case _ :: x :: y :: z :: Nil => {
	val size = Vector(x.toDouble, y.toDouble, z.toDouble)
	Some(Box(-size/2.0, size/2.0))
      }
      case _ => None
    }
  }
}
