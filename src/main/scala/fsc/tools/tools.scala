/*
 * Package-level helpers: splitting a list on a delimiter, echoing a value while returning it,
 * writing a file with a guaranteed close, a pair extractor for infix patterns, and block averaging
 * of a series.
 */
package fsc

import java.io.{PrintWriter, File}

package object tools {

  def split[A](xs: List[A], delimiter: A) = {
    def splitter(result: List[List[A]], item: A): List[List[A]] = {
      // A delimiter opens a new empty group at the head, so groups accumulate reversed.
      if(item == delimiter) List[A]() :: result
      else (item :: result.head) :: result.tail
    }

    // For example, split(List(1,0,2), 0) gives List(List(1), List(2)).
    xs.foldLeft(List[List[A]](Nil))(splitter).map(_.reverse).reverse
  }

  def trace[A](x: A): A = {
    println(x.toString)
    x
  }

  def printToFile(f: File)(op: PrintWriter => Unit) {
    val p = new PrintWriter(f)
    try { op(p) } finally { p.close() }
  }

  object -> {
    /**
     * Lets a pair be matched as a -> b.
     */
    def unapply[A, B](x: (A, B)): Option[(A, B)] = Some(x)
  }

  // For block sizes 2, 4, 8, ... below the list length: mean of the squared block averages
  // (incomplete trailing blocks count as 0).
  def blockAverage(l: List[Double]): Map[Int, Double] = {
    var m = Map[Int, Double]()
    var b = 2; while(b < l.length) {
      // The divisor counts only complete blocks.
      var n = l.length / b;
      var avg = l.grouped(b).map(ls => if(ls.length == b) ls.sum / b else 0.0).map(x => x * x).sum / n
      m += (b -> avg)
      b *= 2
    }
    return m
  }

}
