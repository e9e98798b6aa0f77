/*
 * Decodes each chunk as 2-byte shorts in the chunk's byte order; linked then moves the chunk's
 * position, which the view's reads leave unchanged.
 */
package torch.numpy

import java.nio.ByteBuffer

package extern {

  class ShortArrayMerger(size: Int) extends ArrayMerger(new Array[Short](size)) {
    override def apply(chunk: ByteBuffer): Unit = linked(chunk, 2) { chunk =>
      val chunkView = chunk.asShortBuffer
      while (chunkView.hasRemaining) { val size = chunkView.remaining;  chunkView.get(data, offset, size); offset += size }
    }
  }

}
