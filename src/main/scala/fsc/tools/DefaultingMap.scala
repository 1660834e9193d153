package fsc.tools

import collection.mutable.{HashMap, MapLike}

class DefaultingMap[K, V](defaultValue: K => V) extends
  HashMap[K, V] with MapLike[K, V, DefaultingMap[K, V]]
{
  /**
   * Maps derived from this one keep the same default.
   */
  override def empty = new DefaultingMap[K, V](defaultValue)
  
  // Missing keys get a freshly built value, which is stored before being returned
  override def default(key: K): V = {
    val result: V = defaultValue(key)
    this(key) = result
    result
  }
}

object DefaultingMap {
    /**
     * The key type is given explicitly and the value type is inferred from the function.
     */
    def apply[K] = new Factory[K]
    
    class Factory[K] {
        def apply[V](defaultValue: K => V) = new DefaultingMap[K,V](defaultValue)
    }
}
