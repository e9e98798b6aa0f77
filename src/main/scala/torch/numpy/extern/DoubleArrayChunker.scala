/*
 * Writes a slice of a Double array through a double view of the buffer, eight bytes each, in the
 * buffer's byte order.
 */
package torch.numpy

import java.nio.{ByteBuffer, ByteOrder}

package extern {

  class DoubleArrayChunker(data: Array[Double], order: ByteOrder) extends ArrayChunker(data, data.length, order) {
    override def bytes = 8
    override def put(buffer: ByteBuffer, data: Array[Double], offset: Int, size: Int): Unit =
      buffer.asDoubleBuffer.put(data, offset, size)
  }

}
