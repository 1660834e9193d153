/*
 * Exercises the numeric helpers of fsc.tools on inputs whose results are worked by hand. The
 * helpers are list splitting, block averaging and a map that fills itself from a default function.
 * Also checked are 1D, 2D and 3D histograms that normalise counts to densities, and a running
 * block average with its error.
 */
package fsc.tools

import org.junit.Test
import org.junit.Assert._

class ToolsTest {
  @Test def helpersOfferedToCallers(): Unit = {
    // The separator is dropped, and a trailing separator leaves an empty last group.
    assertEquals(List(List(1), List(2, 3), Nil), split(List(1, 0, 2, 3, 0), 0))
    // blocks of 2: means 1.5, 3.5, ..., 9.5; of 4: 2.5, 6.5 and an incomplete one; of 8: 4.5
    val blocks = blockAverage((1 to 10).map(_.toDouble).toList)
    assertEquals(Set(2, 4, 8), blocks.keySet)
    // Each entry is the mean of the squared block means.
    assertEquals((1.5 * 1.5 + 3.5 * 3.5 + 5.5 * 5.5 + 7.5 * 7.5 + 9.5 * 9.5) / 5, blocks(2), 1e-12)
    assertEquals((2.5 * 2.5 + 6.5 * 6.5) / 2, blocks(4), 1e-12)
    assertEquals(4.5 * 4.5, blocks(8), 1e-12)

    // Reading a missing key computes the value and stores it, while empty gives a new map with the
    // same default.
    val lengths = DefaultingMap[String]((s: String) => s.length)
    assertEquals(3, lengths("abc"))
    assertTrue(lengths.contains("abc"))
    assertEquals(2, lengths.empty("xy"))

    // 1e6 normal points: a share (erf(0.2/sqrt 2))^3 = 0.158519^3 falls within 0.2 of the origin
    val gauss = PDF3D.gausianPDF3D()
    assertEquals(1e6 * 0.9973 * 0.9973 * 0.9973, gauss.nvalues, 2000)
    val centre = (for (i <- 28 until 32; j <- 28 until 32; k <- 28 until 32) yield gauss.counts(i)(j)(k)).sum
    assertEquals(1e6 * math.pow(0.158519, 3), centre, 400)
  }

  @Test def pdfNormalisesAndDropsOutOfRange(): Unit = {
    // Four bins of 0.5 over 0 to 2. Out-of-range values are not counted, and each kept value
    // weighs 1 / (2 * 0.5) = 1.
    val pdf = new PDF(0.5, 0, 2)
    pdf += 0.2
    pdf += 0.7
    pdf += 5
    pdf += -0.1
    assertEquals(2, pdf.nvalues)
    assertEquals(List(1.0, 1.0, 0.0, 0.0), pdf.pdf.toList)
  }

  @Test def pdf2dNormalisesOverTheGrid(): Unit = {
    // A 4 x 4 grid: (0.2, 0.2) falls in bin (0, 2) and (1.2, -0.7) in bin (2, 0). Counts are
    // divided by the cell area 0.25 times the three kept points.
    val pdf = new PDF2D(0, 2, 0.5, -1, 1, 0.5)
    pdf.add(0.2, 0.2)
    pdf.add(0.2, 0.2)
    pdf.add(1.2, -0.7)
    pdf.add(5, 0)
    assertEquals(2 / (0.25 * 3), pdf.pdf(0)(2), 1e-12)
    assertEquals(1 / (0.25 * 3), pdf.pdf(2)(0), 1e-12)
    assertEquals(3, pdf.counts.map(_.sum).sum)
  }

  @Test def pdf3dSubtractsTheGaussianAndSmooths(): Unit = {
    // Thirteen cells of 1 from -6.5, so the origin falls in cell 6.
    val pdf = new PDF3D(1.0, -6.5, 6.5)
    pdf += (0, 0, 0)
    // Gaussian of sigma^2 = 0.529^2/(2 * 0.3656 * 0.6287) = 0.6087: 0.133685 at 0, 0.058799 at 1;
    // the centre weighs 6 of 12 against its six neighbours
    val result = pdf.pdfMinusGaussian
    assertEquals((6 * (1 - 0.133685) - 6 * 0.058799) / 12, result(6)(6)(6), 1e-6)
    assertEquals(0.0, result(0)(6)(6), 0)
  }

  @Test def blockAverageError(): Unit = {
    // blocks of 2: means 1.5 and 3.5 against the mean 2.5
    val b = new BlockAverage
    List(1.0, 2.0, 3.0, 4.0).foreach(b += _)
    assertEquals(2.5, b.average, 1e-12)
    // The error is the square root of the mean squared block mean minus the squared mean.
    assertEquals(math.sqrt((1.5 * 1.5 + 3.5 * 3.5) / 2 - 2.5 * 2.5), b.error, 1e-12)
    val single = new BlockAverage
    List(1.0, 2.0).foreach(single += _)
    // Two values form one block of 2, whose mean equals the average, so the error is 0.
    assertEquals(0.0, single.error, 0)
  }
}
