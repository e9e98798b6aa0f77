package torch.numpy.serve

import torch.numpy.enums.DType
import torch.numpy.matrix.NDArray

import scala.reflect.ClassTag
import scala.util.Random

//noinspection ScalaWeakerAccess,TypeAnnotation
object TorchNumpy {
  def concatenate[T: ClassTag](arrays: Seq[NDArray[T]], axis: Int = 0, dtype: DType): NDArray[T] = {
    require(arrays.nonEmpty, "Input array sequence cannot be empty")

    val firstArr = arrays.head
    val ndim     = firstArr.getNdim

    // Negative axes are rejected here and are not counted from the end.
    require(axis >= 0 && axis < ndim, "Axis out of bounds")
    // Every array must have the first array's rank and match its extents on all axes except axis.
    require(arrays.forall(arr => arr.getNdim == ndim && arr.getShape.zip(firstArr.getShape).zipWithIndex.forall { case ((s1, s2), i) =>
      i == axis || s1 == s2
    }
    ), "Arrays must have the same shape except along the concatenation axis")

    val newShape  = firstArr.getShape.toArray
    // Only the concatenation axis grows. [2,3] and [2,4] on axis 1 give [2,7].
    newShape(axis) = arrays.map(_.getShape(axis)).sum
    val newSize = newShape.product

    val newData = new Array[T](newSize)

    var offset = 0
    arrays.foreach {arr =>
      val size       = arr.getShape(axis)
      val startIndex = calculateIndex(arr.getShape, newShape, axis, offset)
      copyData(arr.getArray, newData, startIndex, arr.getShape, newShape, axis)
      // offset advances by each array's extent on axis, so the next array starts right after the
      // previous one.
      offset += size
    }

    new NDArray[T](newData, newShape.toSeq, ndim, dtype).reshape(newShape: _*)
  }

  /**
   * Flat position in the result of the source's first element, i.e. index (0,…,offset,…,0). For
   * axis 0, shape [1,3] and offset 2, this is 2·3 = 6. For axis 1 with result [2,7] and offset 3,
   * it is 3.
   */
  private def calculateIndex(oldShape: Seq[Int], newShape: Array[Int], axis: Int, offset: Int): Int = {
    var index  = 0
    var stride = 1
    for (i <- oldShape.indices.reverse) {
      if (i == axis) index   += offset * stride
      else index += 0 * stride
      // Strides are built right to left. On the concatenation axis the result's extent is used,
      // because the source is shorter there.
      stride *= (if (i == axis) newShape(i) else oldShape(i))
    }
    index
  }

  private def copyData[T: ClassTag](src: Any, dest: Any, destStart: Int, srcShape: Seq[Int], destShape: Array[Int], axis: Int): Unit = {
    var destIndex = destStart

    // Walks nested arrays depth-first and records the index at each depth. A leaf is written at
    // its own offset in the destination, so the visiting order does not matter.
    def flattenAndCopy(arr: Any, dim: Int, indices: Array[Int]): Unit = arr match {
      case arr: Array[_] =>
        for (i <- arr.indices) {
          indices(dim) = i
          flattenAndCopy(arr(i), dim + 1, indices)
        }
      case elem: T =>
        val destOffset = calculateDestOffset(indices)
        dest.asInstanceOf[Array[T]](destOffset + destStart) = elem

        destIndex += 1
      case _ => throw new IllegalArgumentException(s"Unsupported element type in src: ${arr.getClass}")
    }

    // Row-major offset of the source element's index tuple within destShape. For destShape [2,7],
    // index (1,2) gives 1·7 + 2 = 9, to which destStart is added.
    def calculateDestOffset(indices: Array[Int]): Int = {
      var offset = 0
      for (i <- indices.indices) {
        val stride = if (i < destShape.length - 1) destShape.drop(i + 1).product else 1
        offset += (if (i == axis) indices(i) else indices(i)) * stride
      }
      offset
    }

    flattenAndCopy(src, 0, Array.ofDim[Int](srcShape.length))
  }

  @deprecated
  private def copyData3[T: ClassTag](src: Any, dest: Any, destStart: Int, srcShape: Seq[Int], destShape: Array[Int], axis: Int): Unit = {
    val flatIndex = Array.ofDim[Int](srcShape.length)

    def loop(dim: Int, srcOffset: Int, destOffset: Int): Unit = {
      if (dim == srcShape.length) {
        logger.info(s"REAL if dim == srcShape.length, copyData dim: $dim, srcOffset: $srcOffset, destOffset: $destOffset")
        dest.asInstanceOf[Array[T]](destOffset) = src.asInstanceOf[Array[T]](srcOffset)
      } else {
        for (i <- 0 until srcShape(dim)) {
          flatIndex(dim) = i
          val stride = if (dim < srcShape.length - 1) srcShape.drop(dim + 1).product else 1
          val newSrcOffset = srcOffset + i * stride

          val destStride = if (dim < destShape.length - 1) destShape.drop(dim + 1).product else 1
          val newDestOffset = destOffset + (if (dim == axis) i else flatIndex(dim)) * destStride

          logger.info(s"copyData for dim: $dim, newSrcOffset: $newSrcOffset, newDestOffset: $newDestOffset  src(srcOffset) ${src.asInstanceOf[Array[T]](srcOffset)}")
          loop(dim + 1, newSrcOffset, newDestOffset)
        }
      }
    }

    loop(0, 0, destStart)
  }

  @deprecated
  private def copyDataOld[T](src: Array[T], dest: Array[T], destStart: Int, srcShape: Seq[Int], destShape: Array[Int], axis: Int): Unit = {
    val flatIndex = Array.ofDim[Int](srcShape.length)

    def loop(dim: Int, srcOffset: Int, destOffset: Int): Unit = {
      try {
        if (dim == srcShape.length) {
          logger.info(s"REAL if dim == srcShape.length, copyData dim: $dim, srcOffset: $srcOffset, destOffset: $destOffset")
          dest(destOffset) = src(srcOffset)
        } else {
          for (i <- 0 until srcShape(dim)) {
            flatIndex(dim) = i
            val newSrcOffset = srcOffset + i * (if (dim < srcShape.length - 1) srcShape.drop(dim + 1).product else 1)

            val newDestOffset = destOffset + (if (dim == axis) i else flatIndex(dim)) * (if (dim < destShape.length - 1) destShape.drop(dim + 1).product else 1)

            logger.info(s"copyData for dim: $dim, newSrcOffset: $newSrcOffset, newDestOffset: $newDestOffset  src(srcOffset) ${src(srcOffset)}")
            loop(dim + 1, newSrcOffset, newDestOffset)
          }
        }
      } catch {
        case ex: Exception => logger.error(s"copyData error: ${ex.getMessage}")
      }
    }

    loop(0, 0, destStart)
  }


  def linspace(start: Double, stop: Double, num: Int = 50, dtype: DType = DType.Float64): NDArray[Double] = {
    require(num > 0, "Number of samples must be greater than 0")
    // With a single sample, step is 0 and the output is [start]. Dividing by num - 1 = 0 would
    // give a non-finite step. For start 0, stop 1 and num 5, the step is 0.25: 0, 0.25, 0.5, 0.75,
    // 1.
    val step = if (num == 1) 0.0 else (stop - start) / (num - 1)

    val data = (0 until num).map(i => start + i * step).toArray
    array[Double, Double](data, Array(num), 1, dtype)
  }

  def tril[T: ClassTag](arr: NDArray[T], k: Int = 0): NDArray[T] = {
    require(arr.getNdim >= 2, "Input array must be at least 2-dimensional")

    val newData = new Array[T](arr.getArray.length)
    for (i <- 0 until arr.getShape(0)) {
      for (j <- 0 until arr.getShape(1)) {
        // Keeps entries on or below the k-th diagonal. k = 0 keeps the main diagonal, and k = -1
        // drops it. Only the first two dimensions are indexed.
        newData(i * arr.getShape(1) + j) = if (j - i <= k) {
          arr.getArray(i * arr.getShape(1) + j)
        } else {
          // The zero literal is chosen by dtype so that it matches the boxed element type. Any
          // other dtype throws.
          arr.getDType match {
            case DType.Int32 | DType.Int16 => 0.asInstanceOf[T]
            case DType.Float32 | DType.Float64 | DType.Float16 => 0.0.asInstanceOf[T]
            case _ =>
              logger.error(s"Unsupported data type: ${arr.getDType}")
              throw new IllegalArgumentException(s"Unsupported data type")
          }
        }
      }
    }

    array(newData, arr.getShape.toArray, arr.getNdim, arr.getDType)
  }

  def square[T: Numeric : ClassTag](arr: NDArray[T]): NDArray[T] = {
    val num = implicitly[Numeric[T]]
    // Uses Numeric multiplication, so integer types wrap on overflow.
    val newData = arr.getArray.map(x => num.times(x, x))
    array(newData, arr.getShape.toArray, arr.getNdim, arr.getDType)
  }

  def dot[T: Numeric : ClassTag](a: NDArray[T], b: NDArray[T]): NDArray[T] = {
    val num = implicitly[Numeric[T]]

    // Extract the matrices and their batch dimensions for broadcasting
    val (matrixA, aBatchShape, aRows, aCols) = prepareForMatrixMultiply(a)
    val (matrixB, bBatchShape, bRows, bCols) = prepareForMatrixMultiply(b)

    require(aCols == bRows, "Columns of a must be equal to rows of b for matrix multiplication")
    require(aBatchShape == bBatchShape, "Batch shapes of a and b must be equal")

    // An empty batch shape has product 1, so 1D and 2D inputs run as a single batch.
    val batchSize = aBatchShape.product
    val resultData = new Array[T](batchSize * (aRows / batchSize) * bCols)

    for (batch <- 0 until batchSize) {
      // rows came back multiplied by the batch product, and dividing recovers the per-batch row
      // count. For [2,3,4] this gives rows 6 and 3 per batch.
      for (i <- 0 until aRows / batchSize) {
        for (j <- 0 until bCols) {
          var sum = num.zero
          for (k <- 0 until aCols) {
            val aIndex = batch * (aRows / batchSize) * aCols + i * aCols + k
            val bIndex = batch * bRows * bCols + k * bCols + j
            sum = num.plus(sum, num.times(matrixA(aIndex), matrixB(bIndex)))
          }
          val resultIndex = batch * (aRows / batchSize) * bCols + i * bCols + j
          resultData(resultIndex) = sum
        }
      }
    }

    val resultShape = aBatchShape ++ Seq(aRows / batchSize, bCols)
    array(resultData, resultShape.toArray, resultShape.length, a.getDType)
  }

  // Helper function to prepare arrays for matrix multiplication
  private def prepareForMatrixMultiply[T: ClassTag](arr: NDArray[T]): (Array[T], Seq[Int], Int, Int) = {
    val shape = arr.getShape

    // Flatten the array to handle any number of dimensions
    val flatData = flattenArray(arr.getArray)

    if (shape.length <= 2) {
      // 1D or 2D array
      val rows = if (shape.length == 1) 1 else shape(0)
      val cols = if (shape.length == 1) shape(0) else shape(1)
      (flatData, Seq.empty[Int], rows, cols)
    } else {
      // nD array where n > 2
      val batchShape = shape.dropRight(2)
      val rows = shape(shape.length - 2)
      val cols = shape.last
      (flatData, batchShape, rows * batchShape.product, cols)
    }
  }

  // Helper function to flatten nested arrays
  private def flattenArray[T: ClassTag](arr: Any): Array[T] = {
    // Flattens depth-first, so nested rows come out in row-major order. Leaves are cast to T
    // without any check.
    arr.asInstanceOf[Array[_]].flatMap {
      case subArr: Array[_] => flattenArray(subArr)
      case elem => Array(elem.asInstanceOf[T])
    }
  }

  def dotzz[T: Numeric : ClassTag](a: NDArray[T], b: NDArray[T]): NDArray[T] = {
    val num = implicitly[Numeric[T]]

    // Extract the matrices and their batch dimensions for broadcasting
    val (matrixA, aBatchShape, aRows, aCols) = prepareForMatrixMultiply(a)
    val (matrixB, bBatchShape, bRows, bCols) = prepareForMatrixMultiply(b)

    require(aCols == bRows, "Columns of a must be equal to rows of b for matrix multiplication")
    require(aBatchShape == bBatchShape, "Batch shapes of a and b must be equal")

    val batchSize = aBatchShape.product
    val resultData = new Array[T](batchSize * (aRows / batchSize) * bCols)

    for (batch <- 0 until batchSize) {
      for (i <- 0 until aRows / batchSize) {
        for (j <- 0 until bCols) {
          var sum = num.zero
          for (k <- 0 until aCols) {
            val aIndex = batch * (aRows / batchSize) * aCols + i * aCols + k
            val bIndex = batch * bRows * bCols + k * bCols + j
            sum = num.plus(sum, num.times(matrixA(aIndex), matrixB(bIndex)))
          }
          val resultIndex = batch * (aRows / batchSize) * bCols + i * bCols + j
          resultData(resultIndex) = sum
        }
      }
    }

    val resultShape = aBatchShape ++ Seq(aRows / batchSize, bCols)
    array(resultData, resultShape.toArray, resultShape.length, a.getDType)
  }

  // Helper function to prepare arrays for matrix multiplication
  private def prepareForMatrixMultiply2[T: ClassTag](arr: NDArray[T]): (Array[T], Seq[Int], Int, Int) = {
    val shape = arr.getShape
    if (shape.length <= 2) {
      // 1D or 2D array
      val rows = if (shape.length == 1) 1 else shape(0)
      val cols = if (shape.length == 1) shape(0) else shape(1)
      (arr.getArray, Seq.empty[Int], rows, cols)
    } else {
      // nD array where n > 2
      val batchShape = shape.dropRight(2)
      val rows = shape(shape.length - 2)
      val cols = shape.last
      (arr.getArray, batchShape, rows * batchShape.product, cols)
    }
  }

  // Helper function to convert 1D and 2D arrays into a consistent matrix format for dot product operations
  private def toMatrix[T: ClassTag](arr: NDArray[T]): Array[Array[T]] = {
    val shape = arr.getShape
    if (shape.length == 1) {
      Array(arr.getArray) // Treat 1D array as a single row matrix
    } else if (shape.length == 2) {
      arr.getArray.grouped(shape(1)).toArray // Group elements into rows for 2D array
    } else {
      throw new IllegalArgumentException("toMatrix should only be called for 1D or 2D arrays")
    }
  }

  @deprecated
  def dotOld[T: Numeric : ClassTag](a: NDArray[T], b: NDArray[T]): NDArray[T] = {
    val num = implicitly[Numeric[T]]

    // Check valid dimensions
    require(a.getNdim >= 1 && b.getNdim >= 1, "Input arrays must be at least 1-dimensional")

    // Handle 1D x 1D (dot product of vectors)
    if (a.getNdim == 1 && b.getNdim == 1) {
      require(a.getShape(0) == b.getShape(0), "Input arrays must have the same length")
      val result = (0 until a.getShape(0)).foldLeft(num.zero) { (acc, i) =>
        num.plus(acc, num.times(a.getArray(i), b.getArray(i)))
      }
      // Vector·vector returns a one-element 1D array and not a scalar.
      return array(Array(result), Array(1), 1, a.getDType)
    }

    // Handle 2D x 2D (matrix multiplication)
    if (a.getNdim == 2 && b.getNdim == 2) {
      require(a.getShape(1) == b.getShape(0), "Matrix dimensions must be compatible for multiplication")
      val resultData = new Array[T](a.getShape(0) * b.getShape(1))
      for (i <- 0 until a.getShape(0)) {
        for (j <- 0 until b.getShape(1)) {
          var sum = num.zero
          for (k <- 0 until a.getShape(1)) {
            sum = num.plus(sum, num.times(a.getArray(i * a.getShape(1) + k), b.getArray(k * b.getShape(1) + j)))
          }
          resultData(i * b.getShape(1) + j) = sum
        }
      }
      return array(resultData, Array(a.getShape(0), b.getShape(1)), 2, a.getDType)
    }

    // Higher-dimensional arrays and mixed 1D/2D cases are not supported here

    logger.error("Dot product for higher-dimensional arrays is not fully implemented yet")
    throw new UnsupportedOperationException("Dot product for higher-dimensional arrays is not fully implemented yet")
  }

  def clamp[T: Ordering : ClassTag](arr: NDArray[T], min: Double, max: Double): NDArray[T] = {
    val ordering = implicitly[Ordering[Double]]

    def clampFn(elem: Double): Double = {
      // Bounds are compared as Double, with min checked before max.
      if (ordering.lt(elem, min)) min
      else if (ordering.gt(elem, max)) max
      else elem
    }

    val newData = flattenAndApplyLog(arr.getArray, clampFn)

    array[Double, T](newData, arr.getShape.toArray, arr.getNdim, arr.getDType).reshape(arr.getShape: _*)
  }

  def zeros_like[T: ClassTag](arr: NDArray[T]): NDArray[T] = {
    val zeroValue = arr.getDType match {
      // Only Int16/Int32 and the float dtypes have a zero here. Other dtypes throw.
      case DType.Int32 | DType.Int16 => 0.asInstanceOf[T]
      case DType.Float32 | DType.Float64 | DType.Float16 => 0.0.asInstanceOf[T]
      case _ =>
        logger.error(s"Unsupported data type: ${arr.getDType}")
        throw new IllegalArgumentException(s"Unsupported data type")
    }

    array(Array.fill(arr.getArray.length)(zeroValue), arr.getShape.toArray, arr.getNdim, arr.getDType)
  }

  def matmul[T: ClassTag](a: NDArray[T], b: NDArray[T]): NDArray[Double] = {
    require(a.getNdim >= 2 && b.getNdim >= 2, "Input arrays must be at least 2-dimensional")
    require(a.getShape(a.getNdim - 1) == b.getShape(b.getNdim - 2), "Matrix dimensions must be compatible for multiplication")

    // Convert input arrays to Double for computation
    val aData = a.getArray.map(_.asInstanceOf[Double])
    val bData = b.getArray.map(_.asInstanceOf[Double])

    // Calculate the broadcasted shape
    val broadcastShape = broadcastShapes(a.getShape.dropRight(1), b.getShape.dropRight(2))
    val newShape = broadcastShape ++ Seq(a.getShape(a.getNdim - 2), b.getShape(b.getNdim - 1))

    val resultData = Array.ofDim[Double](newShape.product)
    val aIndices = Array.ofDim[Int](a.getNdim)
    val bIndices = Array.ofDim[Int](b.getNdim)
    val resultIndices = Array.ofDim[Int](newShape.length)

    // Recurses over every combination of leading result indices, then computes one full matrix
    // product for that batch position.
    def iterateResultIndices(dim: Int): Unit = {
      if (dim == newShape.length) {

        // Calculate corresponding indices for a and b, accounting for broadcasting
        for (i <- 0 until a.getNdim - 2) {
          // A leading size-1 dimension is broadcast, so every result index reads its single slice
          // at 0.
          aIndices(i) = if (a.getShape(i) == 1) 0 else resultIndices(i)
        }
        for (i <- 0 until b.getNdim - 2) {
          bIndices(i) = if (b.getShape(i) == 1) 0 else resultIndices(i)
        }

        val aRowCount = a.getShape(a.getNdim - 2)
        val bColCount = b.getShape(b.getNdim - 1)
        val innerDim = a.getShape(a.getNdim - 1)

        for (i <- 0 until aRowCount) {
          for (j <- 0 until bColCount) {
            var sum = 0.0
            for (k <- 0 until innerDim) {
              // Update indices for matrix multiplication
              val aFlatIndex = calculateFlatIndex(a.getShape, aIndices ++ Seq(i, k))
              val bFlatIndex = calculateFlatIndex(b.getShape, bIndices ++ Seq(k, j))
              sum += aData(aFlatIndex) * bData(bFlatIndex)
            }
            val resultFlatIndex = calculateFlatIndex(newShape, resultIndices ++ Seq(i, j))
            resultData(resultFlatIndex) = sum
          }
        }
      } else {
        for (i <- 0 until newShape(dim)) {
          resultIndices(dim) = i
          iterateResultIndices(dim + 1)
        }
      }
    }

    iterateResultIndices(0)
    array(resultData, newShape.toArray, newShape.length, DType.Float64)
  }

  // Helper function for broadcasting shapes
  private def broadcastShapes(shape1: Seq[Int], shape2: Seq[Int]): Seq[Int] = {
    // Shapes are left-padded with 1s and then compared per dimension, where sizes must match or
    // one of them must be 1. (3,1) against (4) becomes (3,1) against (1,4), giving (3,4).
    val maxLen = math.max(shape1.length, shape2.length)
    val paddedShape1 = Seq.fill(maxLen - shape1.length)(1) ++ shape1
    val paddedShape2 = Seq.fill(maxLen - shape2.length)(1) ++ shape2
    paddedShape1.zip(paddedShape2).map { case (s1, s2) =>
      if (s1 == s2 || s1 == 1 || s2 == 1) math.max(s1, s2)
      else {
        logger.error(s"Shapes $shape1 and $shape2 are not broadcastable")
        throw new IllegalArgumentException(s"Shapes $shape1 and $shape2 are not broadcastable")
      }
    }
  }

  def tile[T: ClassTag](arr: NDArray[T], reps: Seq[Int]): NDArray[T] = {
    require(reps.length == arr.getNdim, "Length of reps must match the number of dimensions of arr")

    val newShape = arr.getShape.zip(reps).map { case (s, r) => s * r }
    val newData = new Array[T](newShape.product)

    def iterateIndices(dim: Int, srcIndices: Array[Int], destIndices: Array[Int]): Unit = {
      if (dim == arr.getNdim) {
        val srcFlatIndex = calculateFlatIndex(arr.getShape, srcIndices)
        val destFlatIndex = calculateFlatIndex(newShape, destIndices)
        newData(destFlatIndex) = arr.getArray(srcFlatIndex)
      } else {
        for (i <- 0 until newShape(dim)) {
          // Source indices wrap modulo the original extent. Shape [2] with reps [3] reads
          // 0,1,0,1,0,1.
          srcIndices(dim) = i % arr.getShape(dim)
          destIndices(dim) = i
          iterateIndices(dim + 1, srcIndices, destIndices)
        }
      }
    }

    iterateIndices(0, Array.ofDim[Int](arr.getNdim), Array.ofDim[Int](newShape.length))
    array(newData, newShape.toArray, newShape.length, arr.getDType)
  }

  def tri(N: Int, M: Int = -1, k: Int = 0, dtype: DType = DType.Float64): NDArray[Double] = {
    // A negative M means a square N×N matrix.
    val actualM = if (M < 0) N else M
    val data = Array.ofDim[Double](N * actualM)

    for (i <- 0 until N) {
      for (j <- 0 until actualM) {
        // Ones on and below the k-th diagonal. N = 3 with k = 0 gives rows 100, 110, 111.
        data(i * actualM + j) = if (j - i <= k) 1.0 else 0.0
      }
    }

    array(data, Array(N, actualM), 2, dtype)
  }

  def expand_dims[T: ClassTag](arr: NDArray[T], axis: Int): NDArray[T] = {
    // Valid axes are -ndim-1 through ndim. A negative axis counts from the end, so -1 appends.
    // [2,3] with axis -1 becomes [2,3,1].
    require(axis >= -arr.getNdim - 1 && axis <= arr.getNdim, "Axis out of bounds")

    val newAxis = if (axis < 0) arr.getNdim + 1 + axis else axis
    val newShape = arr.getShape.take(newAxis) ++ Seq(1) ++ arr.getShape.drop(newAxis)

    // Only the shape gains a 1, and the element data is passed through unchanged.
    array(arr.getArray, newShape.toArray, arr.getNdim + 1, arr.getDType)
  }

  def squeeze[T: ClassTag](arr: NDArray[T]): NDArray[T] = {
    // Drops every size-1 dimension. Shape [1] becomes an empty shape, whose product is 1.
    val newShape = arr.getShape.filter(_ != 1)
    val newArr = array(arr.getArray, newShape.toArray, newShape.length, arr.getDType)
    newArr
  }

  def seed(seed: Long): Unit = {
    randomSeed = Some(seed)
    // Seeds the shared scala.util.Random instance, which affects every caller that uses its
    // companion methods.
    Random.setSeed(seed)
  }

  def full[T: ClassTag](shape: Seq[Int], fillValue: T, dtype: DType): NDArray[T] = {
    // An empty shape has product 1 and yields a single element.
    val data = Array.fill(shape.product)(fillValue)
    array(data, shape.toArray, shape.length, dtype)
  }

  def linalg_det[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    require(arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1), "Input must be a square matrix")

    val n = arr.getShape(0)
    // asInstanceOf[Double] unboxes and does not convert, so elements must already be Double values
    // at runtime. A boxed Int throws ClassCastException.
    val data = arr.getArray.map(_.asInstanceOf[Double])
    val matrix = data.grouped(n).toArray

    val det = determinant(matrix)

    array(Array(det), Array(1), 1, DType.Float64)
  }

  def linalg_matrix_determinant[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    require(arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1), "Input must be a square matrix")

    val n = arr.getShape(0)
    val data = arr.getArray.map(_.asInstanceOf[Double])
    val matrix = data.grouped(n).toArray

    val det = determinant(matrix)

    array(Array(det), Array(1), 1, DType.Float64)
  }

  def linalg_matrix_power[T: ClassTag](arr: NDArray[T], n: Int): NDArray[Double] = {
    require(arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1), "Input must be a square matrix")

    val nDim = arr.getShape(0)
    val data = arr.getArray.map(_.asInstanceOf[Double])
    var result = data.grouped(nDim).toArray
    var power = n

    // Negative powers raise the inverse from linalg_inv to |n|.
    if (power < 0) {
      // For negative powers, we need to compute the inverse first
      result = linalg_inv(arr).getArray.grouped(nDim).toArray
      power = -power
    }

    var temp = result
    // The base already sits in result as one factor, so one is taken off before squaring. For n =
    // 5: power 4 leaves temp = A², then A⁴, then power 1 gives result = A·A⁴ = A⁵.
    power -= 1

    // Exponentiation by squaring: temp holds A raised to successive powers of two, and each set
    // bit of power multiplies temp into result.
    while (power > 0) {
      if (power % 2 == 1) {
        result = matrixMultiply(result, temp)
      }
      temp = matrixMultiply(temp, temp)
      power /= 2
    }

    array(result.flatten, Array(nDim, nDim), 2, DType.Float64)
  }

  private def matrixMultiply(a: Array[Array[Double]], b: Array[Array[Double]]): Array[Array[Double]] = {
    val n = a.length
    val m = b(0).length
    val p = b.length
    // Array.ofDim zero-fills, and the loop below relies on that to accumulate sums. a is n×p and b
    // is p×m.
    val result = Array.ofDim[Double](n, m)
    for (i <- 0 until n; j <- 0 until m; k <- 0 until p) {
      result(i)(j) += a(i)(k) * b(k)(j)
    }
    result
  }

  def fft[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    require(arr.getNdim == 1, "Input must be a 1D array")

    val data = arr.getArray.map(_.asInstanceOf[Double])
    val n = data.length

    // Naive DFT: real and imaginary parts are stored side by side for each frequency
    val result = Array.ofDim[Double](2 * n)
    for (k <- 0 until n) {
      var real = 0.0
      var imag = 0.0
      for (t <- 0 until n) {
        // Uses the negative-exponent convention. For n = 4, k = 1 and t = 1, the angle is -π/2.
        val angle = -2 * math.Pi * k * t / n
        real += data(t) * math.cos(angle)
        imag += data(t) * math.sin(angle)
      }
      result(2 * k) = real
      result(2 * k + 1) = imag
    }

    array(result, Array(n, 2), 2, DType.Float64)
  }

  def ma[T: ClassTag](arr: NDArray[T], mask: NDArray[Boolean]): NDArray[Any] = {
    require(arr.getArray.length == mask.getArray.length, "Array and mask must have the same length")

    // Pairs values and mask by flat position. The result is 1D with one entry per true, and the
    // original shape is not kept.
    val maskedData = arr.getArray.zip(mask.getArray).collect {
      case (value, true) => value
    }

    array[T, T](maskedData, Array(maskedData.length), 1, arr.getDType).asInstanceOf[NDArray[Any]]
  }

  def apply_along_Axis[T: ClassTag](arr: NDArray[T], axis: Int, func: Array[Double] => Double): NDArray[Double] = {
    // A negative axis counts from the end, so -1 is the last axis.
    val effectiveAxis = if (axis < 0) arr.getNdim + axis else axis
    require(effectiveAxis >= 0 && effectiveAxis < arr.getNdim, "Axis out of bounds")

    val newShape = arr.getShape.patch(effectiveAxis, Nil, 1)
    val resultData = Array.ofDim[Double](newShape.product)

    def iterateIndices(dim: Int, indices: Array[Int], resultIndex: Int): Unit = {
      if (dim == arr.getNdim) {
        // Collects the slice along the axis by varying only that index. func receives shape(axis)
        // values, which must be Double at runtime.
        val sliceData = (0 until arr.getShape(effectiveAxis)).map { i =>
          val fullIndices = indices.clone()
          fullIndices(effectiveAxis) = i
          arr.getArray(calculateFlatIndex(arr.getShape, fullIndices)).asInstanceOf[Double]
        }.toArray
        val result = func(sliceData)
        resultData(resultIndex) = result
      } else if (dim != effectiveAxis) {
        for (i <- 0 until arr.getShape(dim)) {
          indices(dim) = i
          iterateIndices(dim + 1, indices, resultIndex + i * newShape.drop(dim + 1).product)
        }
      } else {
        iterateIndices(dim + 1, indices, resultIndex)
      }
    }

    iterateIndices(0, Array.ofDim[Int](arr.getNdim), 0)
    array(resultData, newShape.toArray, newShape.length, DType.Float64)
  }


}
