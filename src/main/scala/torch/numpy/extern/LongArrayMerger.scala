/*
 * Decodes each chunk as 8-byte longs in the chunk's byte order; linked then moves the chunk's
 * position, which the view's reads leave unchanged.
 */
package torch.numpy

import java.nio.ByteBuffer

package extern {

  class LongArrayMerger(size: Int) extends ArrayMerger(new Array[Long](size)) {
    override def apply(chunk: ByteBuffer): Unit = linked(chunk, 8) { chunk =>
      val chunkView = chunk.asLongBuffer
      while (chunkView.hasRemaining) { val size = chunkView.remaining; chunkView.get(data, offset, size); offset += size }
    }
  }

}
