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
    assertInstanceOf(classOf[ShapeException], error.getCause)
  }

  @Test def reshapeToAnotherSizeIsRejected(): Unit = {
    val error = assertThrows(classOf[ShapeException], () => doubles(1, 2, 3, 4, 5, 6).reshape(4, 2))
    assertTrue(error.getMessage.contains("6"))
  }
}
