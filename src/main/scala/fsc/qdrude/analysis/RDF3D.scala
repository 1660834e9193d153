/*
 * Estimates the radial distribution function between species A and B: each sample, after
 * chopSample, has its minimum-image pair distances binned, divided by shell volume and fed to
 * per-bin block averages, which toString scales by average volume over average pair count.
 */
package fsc.qdrude.analysis

import math._
import fsc.qdrude._

import trajectory._
import fsc.tools.{RunningAverage, BlockAverage}

class RDF3D(rmin: Double, rmax: Double, dr: Double, A: Species, B: Species)
           (val chopSample: Sample=>Sample = s => s)
  extends SampleProcessor {

  val nbins = round((rmax - rmin) / dr).toInt

  val counts = Array.fill(nbins)(new BlockAverage)

  val nA = new RunningAverage
  val nB = new RunningAverage

  val volume = new RunningAverage 

  filename = "rdf3d.out"

  override def addSample(s: Sample) {

    val sample = chopSample(s)

    val atomsA = sample.atoms.filter( _.species == A)
    val atomsB = sample.atoms.filter( _.species == B)

    nA += atomsA.length
    nB += atomsB.length
    volume += sample.box.volume

    // Skips only pairing an atom with itself, so when A == B each pair is counted twice.
    val distances = for (a <- atomsA; b <- atomsB if a ne b) yield 
      (a.pos.minimumDistance(b.pos)(s.box)).length

    // With rmin 0 and dr 0.1, a distance of 0.25 lands in bin 2; bins outside 0 until nbins are
    // dropped.
    val binnedDistances = distances.groupBy{ d => floor((d-rmin)/dr).toInt }

    for (bin <- 0 until nbins) {
      val r = rmin + bin * dr + dr/2
      if (binnedDistances.isDefinedAt(bin)) {
        counts(bin) += 
          binnedDistances(bin).length / (4 * Pi * r*r*dr)
      } else {
        // Keeps every bin's sample count equal.
        counts(bin) += 0.0
      }
    }
  }

  override def toString = {
    val correction = if (A == B) 1 else 0
    val b = new StringBuilder
    for (i <- 0 until nbins) {
      b.append("%.4f" format (rmin + i * dr + dr/2))
      b += ' '
      b.append("%.4f" format 
        (counts(i).average * volume.average / 
         ((nA.average - correction) * nB.average)))
      b += ' '
      b.append("%.4f" format 
        (counts(i).error * volume.average / 
         ((nA.average - correction) * nB.average)))
      b += '\n'
    }
    b.toString
  }

}
