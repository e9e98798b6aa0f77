/*
 * Writes a slice of a Long array through a long view of the buffer, eight bytes each, in the
 * buffer's byte order.
 */
package torch.numpy

import java.nio.{ByteBuffer, ByteOrder}

package extern {

  class LongArrayChunker(data: Array[Long], order: ByteOrder) extends ArrayChunker(data, data.length, order) {
    override def bytes = 8
    override def put(buffer: ByteBuffer, data: Array[Long], offset: Int, size: Int): Unit =
      buffer.asLongBuffer.put(data, offset, size)
  }

}
