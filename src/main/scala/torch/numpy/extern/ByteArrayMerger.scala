/*
 * Copies each chunk's remaining bytes into the array at the running offset, leaving the chunk
 * fully consumed.
 */
package torch.numpy

import java.nio.ByteBuffer

package extern {

  class ByteArrayMerger(size: Int) extends ArrayMerger(new Array[Byte](size)) {
    override def apply(chunk: ByteBuffer): Unit =
      while (chunk.hasRemaining) { val size = chunk.remaining; chunk.get(data, offset, size); offset += size }
  }

}
