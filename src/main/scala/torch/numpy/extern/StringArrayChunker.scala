/*
 * Encodes strings as fixed-width ASCII records, shorter ones padded with zero bytes.
 */
package torch.numpy

import java.nio.charset.StandardCharsets
import java.nio.{ByteBuffer, ByteOrder}

package extern {

  class StringArrayChunker(data: Array[String])
    extends ArrayChunker(data, data.length, ByteOrder.nativeOrder) {
    /**
     * Width is the longest string's length, or 0 for an empty array; ["ab","xyz"] gives 3, so "ab"
     * becomes 'a','b',0.
     */
    override lazy val bytes = data.map(_.length).maxOption.getOrElse(0)
    override def put(buffer: ByteBuffer, data: Array[String], offset: Int, size: Int): Unit =
      (offset until offset + size).foreach(i => buffer.put(data(i).getBytes(StandardCharsets.US_ASCII).padTo(bytes, 0: Byte))) // padded with zero bytes
  }

}
