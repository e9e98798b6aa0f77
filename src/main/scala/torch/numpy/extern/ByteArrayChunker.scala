/*
 * Splits a byte array into buffer chunks, one byte per element, copying each range straight in
 * without byte reordering.
 */
package torch.numpy

import java.nio.{ByteBuffer, ByteOrder}

package extern {

  class ByteArrayChunker(data: Array[Byte]) extends ArrayChunker(data, data.length, ByteOrder.nativeOrder) {
    override def bytes = 1
    override def put(buffer: ByteBuffer, data: Array[Byte], offset: Int, size: Int): Unit =
      buffer.put(data, offset, size)
  }

}
