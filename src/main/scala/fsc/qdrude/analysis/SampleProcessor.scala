/*
 * Base for analyses that accumulate samples and write their toString to a file.
 */
package fsc.qdrude.analysis

import java.io.File
import fsc.qdrude._

import trajectory._
import fsc.tools.printToFile

trait SampleProcessor {
  var filename = "foo.out" 

  def addSample(s: Sample)

  /**
   * Returns this for chaining.
   */
  def withFilename(str: String) = {
    filename = str
    this
  }

  def toFile() {
    printToFile(new File(filename)) { p => p.println(toString) }
  }

}
