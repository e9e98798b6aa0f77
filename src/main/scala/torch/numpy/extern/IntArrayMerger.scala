/*
 * Decodes each chunk as 4-byte ints in the chunk's byte order; linked then moves the chunk's
 * position, which the view's reads leave unchanged.
 */
package torch.numpy

import java.nio.ByteBuffer

package extern {

  class IntArrayMerger(size: Int) extends ArrayMerger(new Array[Int](size)) {
    override def apply(chunk: ByteBuffer): Unit = linked(chunk, 4) { chunk =>
      val chunkView = chunk.asIntBuffer
      while (chunkView.hasRemaining) { val size = chunkView.remaining; chunkView.get(data, offset, size); offset += size }
    }
  }

}
