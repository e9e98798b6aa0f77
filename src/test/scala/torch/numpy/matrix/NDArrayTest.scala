/*
 * Tests NDArray construction and shape changes. Ragged nested literals and reshapes to a different
 * size are rejected, reshape and flatten keep row-major order, nested literals take their
 * elements' dtype, and train_test_split_2d neither loses nor repeats rows.
 */
package torch.numpy.matrix

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import torch.numpy.enums.DType
import torch.numpy.exception.ShapeException
import torch.numpy.serve.TorchNumpy as np

class NDArrayTest {
  private def doubles(values: Double*) = np.array[Double, Double](values.toArray, Array(values.length), 1, DType.Float64)

  @Test def raggedNestedInputIsRejected(): Unit = {
    val error = assertThrows(classOf[RuntimeException], () => np.array[Array[Int], Array[Int]](Array(Array(1, 2), Array(3))))
    // The ShapeException arrives as the cause of another RuntimeException, so the test checks
    // getCause rather than the thrown type.
    assertInstanceOf(classOf[ShapeException], error.getCause)
  }

  @Test def reshapeToAnotherSizeIsRejected(): Unit = {
    val error = assertThrows(classOf[ShapeException], () => doubles(1, 2, 3, 4, 5, 6).reshape(4, 2))
    assertTrue(error.getMessage.contains("6"))
  }

  @Test def aReshapedArrayCanBeFlattenedAndReshapedAgain(): Unit = {
    val array = doubles(1, 2, 3, 4, 5, 6)
    // The result of reshape(3, 2) is discarded, and flatten and a second reshape on the same array
    // are still expected to work from its six values.
    array.reshape(3, 2)
    assertArrayEquals(Array(1.0, 2.0, 3.0, 4.0, 5.0, 6.0), array.flatten.getArray)
    assertEquals(Seq(2, 3), array.reshape(2, 3).getShape)
  }

  @Test def nestedLiteralsTakeTheDTypeOfTheirElements(): Unit = {
    val nestedDoubles = np.array[Array[Double], Array[Double]](Array(Array(0.1, 2.5), Array(3.0, 4.0)))
    assertEquals(DType.Float64, nestedDoubles.getDType)
    assertArrayEquals(Array(0.1, 2.5, 3.0, 4.0), nestedDoubles.flatten.getArray.asInstanceOf[Array[Double]])
    val nestedLongs = np.array[Array[Long], Array[Long]](Array(Array(1L, 2L), Array(3L, 4L)))
    assertArrayEquals(Array(1L, 2L, 3L, 4L), nestedLongs.flatten.getArray.asInstanceOf[Array[Long]])
    val nestedFlags = np.array[Array[Boolean], Array[Boolean]](Array(Array(true, false), Array(false, true)))
    assertEquals(DType.Bool, nestedFlags.getDType)
    assertArrayEquals(Array(true, false, false, true), nestedFlags.flatten.getArray.asInstanceOf[Array[Boolean]])
  }

  @Test def trainTestSplit2dKeepsEveryRow(): Unit = {
    val data = np.array[Double, Double]((1 to 20).map(_.toDouble).toArray, Array(20), 1, DType.Float64).reshape(10, 2)
    val (train, test) = np.train_test_split_2d(data)
    val rows = Seq(train, test).flatMap(_.getArray.asInstanceOf[Array[AnyRef]]).map(_.asInstanceOf[Array[Double]].toSeq)
    // Rows are compared as a set and also counted, so they may be split in any order, but each of
    // the ten pairs appears exactly once.
    assertEquals((1 to 20).map(_.toDouble).grouped(2).toSet, rows.toSet)
    assertEquals(10, rows.size)
  }
}
