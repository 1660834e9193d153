/*
 * Reads a multi-frame trajectory file and yields each frame as a Sample shifted to its centre of
 * mass. The constructor takes the atom count from the first line unless it is given, then reopens
 * the file and cuts it into frames. Each call to next parses one frame and keeps the latest
 * readable box in defaultBox.
 */
package fsc.qdrude.input

import fsc.qdrude.geometry.Box
import fsc.qdrude.trajectory.Sample

class SampleReader(
    filename: String,
    var defaultBox: Box,
    val defaultNAtoms: Int = 0
) extends Iterator[Sample] {

  val source = io.Source.fromFile(filename)
  val lines = source.getLines()
  // Atom count comes from the file's first line unless given explicitly
  val nAtoms: Int =
    // The finally closes this first source whether or not the count parses.
    try { if (defaultNAtoms == 0) lines.next().trim.toInt else defaultNAtoms } finally source.close()
  // Each frame: atom count line, box line, then one line per atom
  val sampleStrings =
    // A fresh source starts again at line one, so nAtoms 3 gives groups of 5 lines.
    io.Source.fromFile(filename).getLines().grouped(nAtoms + 2)

  override def next(): Sample = {
    sampleStrings.next() match {
      case nAtomsLine :: boxLine :: atomsLines => {
        if (!nAtomsLine.trim.forall(Character.isDigit(_))) {
          println("Something is wrong with reading the input file: ")
          println("First line of frame, expected integer, got " + nAtomsLine)
          System.exit(0)
        }

        val box = Box.fromString(boxLine) match {
          // A parsed box replaces defaultBox, so later frames whose box line fails to parse reuse
          // it.
          case Some(box) => { defaultBox = box; box }
          case None      => defaultBox
        }
        val sample = Sample.fromString(atomsLines, box).get
        sample.toCentreOfMass
      }
    }
  }

  override def hasNext = sampleStrings.hasNext

}
