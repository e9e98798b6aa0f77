package torch.numpy

import java.nio.ByteBuffer

package extern {

  /**
   * 65536 bytes, a multiple of 1, 2, 4 and 8, so a full buffer never ends partway through a
   * numeric element.
   */
  private[extern] val DEFAULT_BUFFER_SIZE = 64 * 1024

  // Runs block on the buffer, then moves its position past the whole elements of `bytes` width
  private[extern] def linked(buffer: ByteBuffer, bytes: Int)(block: ByteBuffer => Unit): Unit = {
    val start = buffer.position
    block(buffer)
    // Counted from the starting position to capacity, so the advance is the whole-element part of
    // that span. With capacity 10, start 0 and bytes 4, position moves by 8.
    val consumedCeiling = buffer.capacity - start
    buffer.position(buffer.position + consumedCeiling - consumedCeiling % bytes)
  }

}
