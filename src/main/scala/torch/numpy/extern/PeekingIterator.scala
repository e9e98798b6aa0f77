/*
 * Wraps an iterator so its next element can be inspected without consuming it, buffering at most
 * one element.
 */
package torch.numpy.extern

class PeekingIterator[A](underlying: Iterator[A]) extends Iterator[A]:
  private var peeked: Option[A] = None

  override def hasNext: Boolean = 
    peeked.isDefined || underlying.hasNext

  override def next(): A =
    peeked match {
      case Some(value) => 
        // Clearing the buffer makes the following call read from the underlying iterator again.
        peeked = None
        value
      case None =>
        underlying.next
    }

  // Returns the next element without consuming it
  def peek(): A =
    peeked match {
      case Some(value) => value
      case None =>
        val nextValue = underlying.next
        peeked = Some(nextValue)
        nextValue
    }
