/*
 * Writes a slice of a Float array through a float view of the buffer, four bytes each, in the
 * buffer's byte order.
 */
package torch.numpy

import java.nio.{ByteBuffer, ByteOrder}

package extern {

  class FloatArrayChunker(data: Array[Float], order: ByteOrder) extends ArrayChunker(data, data.length, order) {
    override def bytes = 4
    override def put(buffer: ByteBuffer, data: Array[Float], offset: Int, size: Int): Unit =
      buffer.asFloatBuffer.put(data, offset, size)
  }

}
