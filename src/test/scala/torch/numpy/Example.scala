package torch.numpy

import torch.numpy.enums.DType
import torch.numpy.serve.TorchNumpy as np

import java.nio.file.Files

/**
 * A short tour of the library: build an array, reshape it, add two arrays, reduce, then save and
 * reload an .npy file in a temporary folder.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val a = np.array[Double, Double](Array(1.0, 2.0, 3.0, 4.0, 5.0, 6.0), Array(6), 1, DType.Float64)
    val matrix = a.reshape(2, 3)
    val ones = np.ones[Double](Array(2, 3), DType.Float64)
    val sum = np.add(matrix, ones)
    val columnMeans = np.mean(sum, 0)

    val path = Files.createTempDirectory("torch-numpy-example").resolve("sum.npy")
    np.saveNpyFile(path.toString, sum)
    val loaded = np.loadNDArray[Double](path.toString)

    println(s"shape after reshape: ${matrix.getShape.mkString("(", ", ", ")")}")
    println(s"a + 1: ${sum.getArray.mkString("[", ", ", "]")}")
    println(s"column means: ${columnMeans.getArray.mkString("[", ", ", "]")}")
    println(s"reloaded from $path: ${np.yieldFlatten(loaded.getArray).mkString("[", ", ", "]")}")
  }
}
