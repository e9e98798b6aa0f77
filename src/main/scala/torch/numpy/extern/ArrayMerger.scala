/*
 * Base of chunk consumers filling one preallocated array at a running offset.
 */
package torch.numpy

import java.nio.ByteBuffer

package extern {

  abstract class ArrayMerger[+T](protected val data: T) extends (ByteBuffer => Unit) {
    protected var offset = 0
    def result(): T = data
  }

}
