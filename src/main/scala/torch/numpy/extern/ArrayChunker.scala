/*
 * Splits data into direct ByteBuffers in the given byte order, one per step, using the subclass's
 * element width and put. Full-size chunks reuse one cached buffer, so callers must finish with
 * each buffer before calling next.
 */
package torch.numpy.extern

import java.nio.{ByteBuffer, ByteOrder}

abstract class ArrayChunker[T](protected val data: T,
                               private val chunkSize: Int,
                               private val order: ByteOrder) extends Iterable[ByteBuffer] {
  def bytes: Int
  def put(buffer: ByteBuffer, data: T, offset: Int, size: Int): Unit
  override def iterator: Iterator[ByteBuffer] = new Iterator[ByteBuffer] {
    private var offset = 0
    private var step = DEFAULT_BUFFER_SIZE / bytes
    println(s"Iter : offset ${offset} this chunkSize ${chunkSize} if > will down ,")

    // shared buffer, reused for every full-size chunk
    private lazy val cache: ByteBuffer = ByteBuffer.allocateDirect(step * bytes).order(order)

    def hasNext: Boolean = {
      println(s"hasNext: offset ${offset} chunkSize ${chunkSize}") 
      offset < chunkSize
    }
    
    def next(): ByteBuffer = {
      println("Iterator next foreach")
      // With chunkSize 10 and step 4, chunks hold 4, 4, then 2 elements, and only the short last
      // one gets a new buffer.
      val available = math.min(chunkSize - offset, step)
      val buffer =
        if (available == step) {
          cache.rewind()
          cache
        } else {
          ByteBuffer.allocateDirect(available * bytes).order(order)
        }
      put(buffer, data, offset, available)
      // Rewinding lets callers read the chunk from position zero.
      buffer.rewind()
      offset += available
      buffer
    }
  }
}
