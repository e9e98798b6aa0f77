/*
 * Rebuilds a Boolean array from one byte per element; only the byte 1 yields true, any other byte
 * false.
 */
package torch.numpy

import java.nio.ByteBuffer

package extern {

  class BooleanArrayMerger(size: Int) extends ArrayMerger(new Array[Boolean](size)) {
    override def apply(chunk: ByteBuffer): Unit =
      while (chunk.hasRemaining) { data(offset) = if (chunk.get == (1: Byte)) true else false; offset += 1; }
  }

}
