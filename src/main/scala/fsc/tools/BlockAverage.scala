/*
 * Tracks a running mean and estimates its error from blocks sized in powers of blockSizeStep,
 * keeping each finished block's squared mean per size.
 */
package fsc.tools

class BlockAverage(val blockSizeStep: Int=2) {
  val _average = new RunningAverage
  val blockAverage = new DefaultingMap[Int, RunningAverage]((key: Int) => {new RunningAverage})
  // (a_i - a_{i+1})^2 = a_i^2 - 2a_ia_{i+1} + a_{i+1}^2
  val sqBlockAverage = new DefaultingMap[Int, RunningAverage]((key: Int) => {new RunningAverage})
  
  def +=(value: Double) {
    _average += value
    
    var blockSize: Int = blockSizeStep
    do {
      blockAverage(blockSize) += value
      
      // Blocks close when the total count is a multiple of their size; with step 2, the sixth
      // value closes size 2, not size 4.
      if ((_average.nValues % blockSize) == 0) {
        sqBlockAverage(blockSize) += blockAverage(blockSize).average*blockAverage(blockSize).average
        blockAverage(blockSize) = new RunningAverage
      }
      
      blockSize = blockSize*blockSizeStep
    }
    while (blockSize < _average.nValues)
  }
  
  def error: Double = {
    val stderrs =
      sqBlockAverage map { case (block, sq) =>
        if (sq.nValues > 1)
          (sq.average - _average.average*_average.average)/(sq.nValues - 1)
        else
          0.0
      }
    
    // Uses the largest per-size estimate; 0 before any block closes.
    if (stderrs.isEmpty) 0.0 else math.sqrt(stderrs.max)
  }
  
  def average: Double =
    _average.average
}
