/*
 * Tests TorchNumpy's element-wise arithmetic and bitwise operations on one-dimensional Int32 and
 * Float64 arrays, then broadcasting of a matrix against a row or column, then the errors for
 * shapes that cannot broadcast and for bitwise operations on doubles. The helpers build flat
 * arrays from varargs and flatten each result into a Seq, so every assertion compares plain
 * values.
 */
package torch.numpy.operate

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import torch.numpy.enums.DType
import torch.numpy.exception.{ShapeException, UnsupportedDataTypeException}
import torch.numpy.matrix.NDArray
import torch.numpy.serve.TorchNumpy as np

class ArithmaticOperationsTest {
  /**
   * Builds a one-dimensional Int32 array whose shape is the argument count; the third argument
   * matches the number of entries in the shape, 1 here.
   */
  private def ints(values: Int*) = np.array[Int, Int](values.toArray, Array(values.length), 1, DType.Int32)
  private def doubles(values: Double*) = np.array[Double, Double](values.toArray, Array(values.length), 1, DType.Float64)
  /**
   * Flattens the backing array, nested or flat, into a Seq so results compare directly with Seq
   * literals.
   */
  private def values(array: NDArray[?]) = np.yieldFlatten(array.getArray).toSeq

  @Test def elementWiseOperationsOnIntegers(): Unit = {
    assertEquals(Seq(4, 6), values(np.add(ints(1, 2), ints(3, 4))))
    assertEquals(Seq(2, 2), values(np.subtract(ints(3, 4), ints(1, 2))))
    assertEquals(Seq(4, 9), values(np.multiply(ints(2, 3), ints(2, 3))))
    // Int division stays integral: 4/2 = 2 and 9/3 = 3. The next test shows Float64 giving 5/2 =
    // 2.5.
    assertEquals(Seq(2, 3), values(np.divide(ints(4, 9), ints(2, 3))))
    assertEquals(Seq(2, 4), values(np.bitwiseAnd(ints(2, 4), ints(6, 12))))
    assertEquals(Seq(6, 12), values(np.bitwiseOr(ints(2, 4), ints(6, 12))))
    assertEquals(Seq(4, 8), values(np.bitwiseXor(ints(2, 4), ints(6, 12))))
    // Bitwise NOT in two's complement gives -(x+1), so 3 becomes -4 and 4 becomes -5.
    assertEquals(Seq(-4, -5), values(np.invert(ints(3, 4))))
    assertEquals(DType.Int32, np.add(ints(1), ints(2)).getDType)
  }

  @Test def doublesDivideAsDoubles(): Unit = {
    assertEquals(Seq(2.5, 0.25), values(np.divide(doubles(5, 1), doubles(2, 4))))
  }

  @Test def nestedRowsBroadcastAgainstARow(): Unit = {
    val matrix = ints(1, 2, 3, 4, 5, 6).reshape(2, 3)
    val sum = np.add(matrix, ints(10, 20, 30))
    assertEquals(Seq(2, 3), sum.getShape)
    // The length-3 row is added to each row of the 2x3 matrix, e.g. the second row gives 4+10,
    // 5+20 and 6+30.
    assertEquals(Seq(11, 22, 33, 14, 25, 36), values(sum))
    val column = doubles(1, 2).reshape(2, 1)
    // A 2x1 column against a length-2 row expands to 2x2: 1/1, 1/2, 2/1, 2/2.
    assertEquals(Seq(1.0, 0.5, 2.0, 1.0), values(np.divide(column, doubles(1, 2))))
  }

  @Test def shapesThatDoNotBroadcastAndBitsOfDoublesAreRejected(): Unit = {
    // The trailing sizes 3 and 2 differ and neither is 1, so the shapes cannot broadcast.
    assertThrows(classOf[ShapeException], () => np.add(ints(1, 2, 3, 4, 5, 6).reshape(2, 3), ints(1, 2)))
    assertThrows(classOf[UnsupportedDataTypeException], () => np.bitwiseAnd(doubles(1), doubles(2)))
  }
}
