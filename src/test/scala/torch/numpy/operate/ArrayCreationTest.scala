/*
 * Tests the array constructors zeros, ones, identity, eye and arange. It checks their fill values
 * on the flat row-major backing array and the exceptions they raise for invalid offsets, steps and
 * shapes.
 */
package torch.numpy.operate

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import torch.numpy.enums.DType
import torch.numpy.exception.ShapeMismatchException
import torch.numpy.serve.TorchNumpy as np

class ArrayCreationTest {
  @Test def zerosOnesAndIdentityFillTheShape(): Unit = {
    val zeros = np.zeros[Double](Array(2, 3), DType.Float64)
    assertEquals(Seq(2, 3), zeros.getShape)
    assertArrayEquals(Array.fill(6)(0.0), zeros.getArray)
    assertArrayEquals(Array.fill(4)(1), np.ones(Array(2, 2)).getArray)
    // identity puts the given value on the main diagonal, which is flat positions 0 and 3 of a 2x2
    // array.
    assertArrayEquals(Array(7, 0, 0, 7), np.identity(Array(2, 2), 7).getArray)
  }

  @Test def eyeSetsTheKthDiagonal(): Unit = {
    assertArrayEquals(Array(1, 0, 0, 1), np.eye[Int](2).getArray)
    // eye(2, 3, 1) sets cells (0,1) and (1,2), one above the main diagonal, which are flat indices
    // 1 and 5.
    assertArrayEquals(Array(0, 1, 0, 0, 0, 1), np.eye(2, 3, 1).getArray)
    // A negative offset moves below the diagonal: cells (1,0) and (2,1) of a 3x2 array are flat
    // indices 2 and 5.
    assertArrayEquals(Array(0, 0, 1, 0, 0, 1), np.eye(3, 2, -1).getArray)
  }

  @Test def eyeRejectsAnOffsetPastTheColumnsOrRows(): Unit = {
    // An offset of 3 in a three-column array leaves no cell on the diagonal, and the message names
    // the offset. An offset of -2 in two rows fails the same way.
    val pastColumns = assertThrows(classOf[IllegalArgumentException], () => np.eye(2, 3, 3))
    assertTrue(pastColumns.getMessage.contains("3"))
    assertThrows(classOf[IllegalArgumentException], () => np.eye(2, 3, -2))
  }

  @Test def arangeRejectsANegativeStepAndAShapeOfAnotherSize(): Unit = {
    val step = assertThrows(classOf[IllegalArgumentException], () => np.arange[Int](0, 10, DType.Int32, -1))
    assertTrue(step.getMessage.contains("-1"))
    // Stepping by 1 from 0 to 6 yields six values, which a shape of 4 cannot hold.
    assertThrows(classOf[ShapeMismatchException], () => np.arange[Int](0, 6, DType.Int32, 1, Array(4)))
  }
}
