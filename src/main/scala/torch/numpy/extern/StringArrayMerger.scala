package torch.numpy

import java.nio.charset.StandardCharsets
import java.nio.ByteBuffer

package extern {

  class StringArrayMerger(size: Int, private val bytes: Int) extends ArrayMerger(new Array[String](size)) {
    override def apply(chunk: ByteBuffer): Unit =
      while (chunk.remaining >= bytes) { val b = new Array[Byte](bytes); chunk.get(b); data(offset) = new String(b, StandardCharsets.US_ASCII).reverse.dropWhile(_ == '\u0000').reverse; offset += 1 }
  }

}
