/*
 * Feeds a Boolean array to ArrayChunker as one-byte native-order elements, writing 1 for true and
 * 0 for false at the buffer's position.
 */
package torch.numpy

import java.nio.{ByteBuffer, ByteOrder}

package extern {

  class BooleanArrayChunker(data: Array[Boolean]) extends ArrayChunker(data, data.length, ByteOrder.nativeOrder) {
    override def bytes = 1
    override def put(buffer: ByteBuffer, data: Array[Boolean], offset: Int, size: Int): Unit =
      (offset until offset + size).foreach(i => buffer.put(if (data(i)) 1: Byte else 0: Byte))
  }

}
