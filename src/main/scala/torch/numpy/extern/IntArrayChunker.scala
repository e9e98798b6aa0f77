/*
 * Writes a slice of an Int array through an int view of the buffer, four bytes each, in the
 * buffer's byte order, for ArrayChunker.
 */
package torch.numpy

import java.nio.{ByteBuffer, ByteOrder}

package extern {

  class IntArrayChunker(data: Array[Int], order: ByteOrder) extends ArrayChunker(data, data.length, order) {
    println("chunker data is " + data.mkString(","))
    override def bytes = 4
    override def put(buffer: ByteBuffer, data: Array[Int], offset: Int, size: Int): Unit =
      println("put buffer data ")
      buffer.asIntBuffer.put(data, offset, size)
  }

}
