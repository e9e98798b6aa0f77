/*
 * Writes a slice of a Short array through a short view of the buffer, two bytes each, in the
 * buffer's byte order.
 */
package torch.numpy

import java.nio.{ByteBuffer, ByteOrder}

package extern {

  class ShortArrayChunker(data: Array[Short], order: ByteOrder) extends ArrayChunker(data, data.length, order) {
    override def bytes = 2
    override def put(buffer: ByteBuffer, data: Array[Short], offset: Int, size: Int): Unit =
      buffer.asShortBuffer.put(data, offset, size)
  }

}
