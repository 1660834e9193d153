/*
 * Keeps a mean and count, updating the mean incrementally per value.
 */
package fsc.tools

class RunningAverage {
  var average = 0.0
  var nValues = 0
  
  def +=(value: Double): RunningAverage = {
    average = (average*nValues + value)/(nValues + 1)
    nValues += 1
    
    this
  }
  
  override def toString(): String = average.toString
}
