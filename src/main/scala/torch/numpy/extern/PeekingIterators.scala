/*
 * Gives one-element lookahead over an iterator, tracked by a flag beside the stored item; visible
 * only inside the extern package.
 */
package torch.numpy.extern

private[extern] class PeekingIterators[+T](private val iter: Iterator[T]) extends Iterator[T] {
  private var hasPeeked: Boolean = false
  private var peekedItem: Option[T] = None

  override def hasNext: Boolean = hasPeeked || iter.hasNext

  override def next(): T =
    if (!hasPeeked) {
      iter.next
    } else {
      hasPeeked = false
      peekedItem.get
    }

  // Returns the next element without consuming it
  def peek(): T =
    if (!hasPeeked) {
      // On an exhausted source this throws before the flag is set.
      peekedItem = Some(iter.next)
      hasPeeked = true
      peekedItem.get
    } else {
      peekedItem.get
    }
}
