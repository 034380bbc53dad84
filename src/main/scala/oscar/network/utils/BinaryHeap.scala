/*
 * Stores keys and values in parallel arrays that form an implicit binary tree, with the children
 * of i at 2i+1 and 2i+2. Enqueue sifts a new entry up; dequeue moves the last entry into the
 * root's hole and sifts it down.
 */
package oscar.network.utils

/**
 * A min-heap of values ordered by an integer key; it grows past its initial capacity.
 */
class BinaryHeap[T](capacity: Int) {
  private var keys = new Array[Int](math.max(capacity, 1))
  private var values = new Array[Any](math.max(capacity, 1))
  private var size = 0

  @inline final def isEmpty: Boolean = size == 0

  final def enqueue(key: Int, value: T): Unit = {
    // Full arrays double in size; max(capacity, 1) keeps the doubled size above zero.
    if (size == keys.length) {
      keys = java.util.Arrays.copyOf(keys, size * 2)
      values = java.util.Arrays.copyOf(values.asInstanceOf[Array[AnyRef]], size * 2).asInstanceOf[Array[Any]]
    }
    var i = size
    size += 1
    // Parents with larger keys shift down a level. A repeated value is just another entry.
    while (i > 0 && keys((i - 1) / 2) > key) {
      keys(i) = keys((i - 1) / 2)
      values(i) = values((i - 1) / 2)
      i = (i - 1) / 2
    }
    keys(i) = key
    values(i) = value
  }

  /** Removes and returns the value of smallest key. */
  final def dequeue(): T = {
    val top = values(0).asInstanceOf[T]
    size -= 1
    val key = keys(size)
    val value = values(size)
    var i = 0
    var done = false
    while (!done) {
      var child = 2 * i + 1
      if (child + 1 < size && keys(child + 1) < keys(child)) child += 1
      // The hole takes the smaller child while that child's key beats the moved last key.
      if (child < size && keys(child) < key) {
        keys(i) = keys(child)
        values(i) = values(child)
        i = child
      } else done = true
    }
    keys(i) = key
    values(i) = value
    top
  }
}
