/*
 * Checks that DType.set stores into plain element arrays: a Float16 value into an Array[Double]
 * and a Bool into an Array[Boolean].
 */
package torch.numpy.enums

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DTypeTest {
  @Test def float16AndBoolValuesAreSetInTheirElementArrays(): Unit = {
    val halves = new Array[Double](2)
    DType.Float16.set(halves, 1, 1.5)
    assertArrayEquals(Array(0.0, 1.5), halves)
    val flags = Array(DType.Bool.getDefaultValue[Boolean], false)
    DType.Bool.set(flags, 1, true)
    assertArrayEquals(Array(false, true), flags)
  }
}
