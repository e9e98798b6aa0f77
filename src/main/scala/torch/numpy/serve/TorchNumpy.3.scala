package torch.numpy.serve

import torch.numpy.enums.DType.Float64
import torch.numpy.enums.DType
import torch.numpy.matrix.NDArray

import scala.reflect.ClassTag
import scala.util.control.Breaks.{break, breakable}

/**
 * This object tries to mimic the Numpy's python API.
 */
object TorchNumpy {
  import NDArray._

  def allclose[T](arr1: NDArray[T], arr2: NDArray[T], rtol: Double = 1e-05, atol: Double = 1e-08)
              (implicit ct: ClassTag[T]): NDArray[Boolean] = {
    // Only element counts are compared; the result takes arr1's shape.
    require(arr1.getArray.length == arr2.getArray.length, "Input arrays must have the same length")

    val data1 = arr1.getArray.map(_.asInstanceOf[Double])
    val data2 = arr2.getArray.map(_.asInstanceOf[Double])

    val resultData = data1.zip(data2).map {
      // The tolerance scales with |b| only, so swapping the arrays can change the result; a = 1, b
      // = 1.00001 gives 1e-5 ≤ about 1.00001e-5, so true. NaN is never close.
      case (a, b) => math.abs(a - b) <= (atol + rtol * math.abs(b))
    }

    array(resultData, arr1.getShape.toArray, arr1.getNdim, DType.Bool)
  }

  def equal[T](arr1: NDArray[T], arr2: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Boolean] = {
    require(arr1.getArray.length == arr2.getArray.length, "Input arrays must have the same length")

    val data1 = arr1.getArray
    val data2 = arr2.getArray

    val resultData = data1.zip(data2).map {
      case (a, b) => a == b
    }

    array(resultData, arr1.getShape.toArray, arr1.getNdim, DType.Bool)
  }

  def histogram[T](arr: NDArray[T], bins: Any = 10)(implicit ct: ClassTag[T]): (NDArray[Int], NDArray[Double]) = {
    val data = arr.getArray.map(_.asInstanceOf[Double])

    val (binEdges: Array[Double], numBins: Int) = bins match {
      case n: Int if n > 0 => // If bins is an integer, create that number of equal-width bins
        // min and max throw on an empty array.
        val minVal = data.min
        val maxVal = data.max
        // Identical values would give a zero step, so one bin of width 1 centred on the value is
        // used instead.
        if (minVal == maxVal) {
          (Array(minVal - 0.5, maxVal + 0.5), 1)
        } else {
          // n bins need n + 1 edges; min 0, max 10, n 4 gives step 2.5 and edges 0, 2.5, 5, 7.5,
          // 10.
          val step = (maxVal - minVal) / n
          val edges = (0 to n).map(i => minVal + i * step).toArray
          (edges, n)
        }
      // Explicit edges need at least two entries, non-decreasing.
      case arr: Array[Double] if arr.length >= 2 && arr.sorted.sameElements(arr) => // If bins is an array, use it as bin edges
        (arr, arr.length - 1)
      case _ =>
        logger.error(s"Invalid bins type or invalid bin edges bins ${bins}")
        throw new IllegalArgumentException("Unsupported bins type or invalid bin edges")
    }

    val hist = new Array[Int](numBins)

    data.foreach { x =>
      // Edges are sorted, so the insertion point minus one is the last edge not above x.
      var binIndex = binEdges.search(x).insertionPoint - 1
      // The clamp keeps binIndex + 1 inside binEdges; values outside the edges land on an end bin
      // and are then dropped by the range test, unless equal to the last edge.
      binIndex = math.max(0, math.min(binIndex, numBins - 1))
      if (x >= binEdges(binIndex) && x < binEdges(binIndex + 1)) {
        hist(binIndex) += 1
      } else if (x == binEdges.last) { // Include the rightmost edge in the last bin
        hist(numBins - 1) += 1
      }
    }

    (array(hist, Array(numBins), 1, DType.Int32), array(binEdges, Array(binEdges.length), 1, DType.Float64))
  }

  def put[T](arr: NDArray[T], indices: Array[Int], values: Array[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    require(indices.length == values.length, "Indices and values must have the same length")
    // Cloning leaves the input array unchanged.
    val newData = arr.getArray.clone()

    val arrLength = newData.length

    indices.zip(values).foreach { case (index, value) =>
      // Negative indices count from the end: -1 on length 5 writes slot 4. With duplicate indices
      // the last write wins.
      val effectiveIndex = if (index < 0) arrLength + index else index
      require(effectiveIndex >= 0 && effectiveIndex < arrLength,
        s"Index $index out of bounds for array of length $arrLength")
      newData(effectiveIndex) = value
    }

    array(newData, arr.getShape.toArray, arr.getNdim, arr.getDType)
  }

  def insert[T](arr: NDArray[T], obj: Any, values: Any, axis: Int = 0)(implicit ct: ClassTag[T]): NDArray[T] = {
    // Ensure the axis is within the bounds of the array dimensions
    val effectiveAxis = if (axis < 0) arr.getNdim + axis else axis
    require(effectiveAxis >= 0 && effectiveAxis < arr.getNdim, "Axis out of bounds")

    val indices = obj match {
      case i: Int => Array(i)
      case arr: Array[Int] => arr
      case _ => throw new IllegalArgumentException("Unsupported type for obj")
    }

    val insertValues = values match {
      // The ClassTag extractor matches a bare scalar of element type T.
      case ct(v) =>
        // Handle scalar value
        Array.fill(indices.length)(v)
      // A 0-d NDArray is treated as a scalar through its first element.
      case arr: NDArray[T] if axis == -1 || arr.getNdim == 0 =>
        // Handle non-array scalar case
        Array.fill(indices.length)(arr.getArray.head)

      case arr: NDArray[T] => // Handle NDArray case
        val newShape = arr.getShape.toArray
        newShape(effectiveAxis) = indices.length
        require(arr.getShape(effectiveAxis) == indices.length || arr.getShape(effectiveAxis) == 1, "Values array shape is not compatible")
        arr.getArray
      case _ =>
        logger.error(s"Invalid values type ${values.getClass}")
        throw new IllegalArgumentException("Unsupported type for values")
    }

    val originalData = arr.getArray
    val newShape = arr.getShape.toArray

    // Only the insertion axis grows, by one slot per index.
    newShape(effectiveAxis) += indices.length
    val newData = new Array[T](newShape.product)

    def iterateIndices(dim: Int, srcIndices: Array[Int], destIndices: Array[Int], insertIndex: Int): Unit = {
      if (dim == arr.getNdim) {
        val srcFlatIndex = calculateFlatIndex(arr.getShape, srcIndices)
        val destFlatIndex = calculateFlatIndex(newShape, destIndices)
        newData(destFlatIndex) = originalData(srcFlatIndex)
      } else if (dim == effectiveAxis) {
        var destIndex = 0
        var insertPos = 0
        var insertCount = 0

        for (i <- 0 until arr.getShape(dim)) {
          // Check if we need to insert values at this position
          while (insertPos < indices.length && i >= indices(insertPos)) {
            // Destination = originals copied so far + values inserted so far; for indices [1] on
            // axis length 3, the originals land at 0, 2 and 3, and the insert lands at 1.
            val insertDestIndex = destIndex + insertCount
            // A single value is reused for every insertion; otherwise insertion k takes value k.
            val insertValueIndex = if (insertValues.length == 1) 0 else insertCount
            val insertDestIndices = destIndices.clone()
            insertDestIndices(dim) = insertDestIndex
            val insertDestFlatIndex = calculateFlatIndex(newShape, insertDestIndices)
            newData(insertDestFlatIndex) = insertValues(insertValueIndex)
            insertCount += 1
            insertPos += 1
          }
          // Copy original value
          destIndices(dim) = destIndex + insertCount
          srcIndices(dim) = i
          iterateIndices(dim + 1, srcIndices, destIndices, insertIndex)
          destIndex += 1
        }

        // Insert any remaining values at the end
        while (insertPos < indices.length) {
          val insertDestIndex = destIndex + insertCount
          val insertValueIndex = if (insertValues.length == 1) 0 else insertCount
          val insertDestIndices = destIndices.clone()
          insertDestIndices(dim) = insertDestIndex
          val insertDestFlatIndex = calculateFlatIndex(newShape, insertDestIndices)
          newData(insertDestFlatIndex) = insertValues(insertValueIndex)
          insertCount += 1
          insertPos += 1
        }
      } else {
        for (i <- 0 until arr.getShape(dim)) {
          srcIndices(dim) = i
          destIndices(dim) = i
          iterateIndices(dim + 1, srcIndices, destIndices, insertIndex)
        }
      }
    }
    iterateIndices(0, new Array[Int](arr.getNdim), new Array[Int](newShape.length), 0)
    array(newData, newShape.toArray, arr.getNdim, arr.getDType)
  }

  def copyto[T](dst: NDArray[T], src: NDArray[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    val dstData = dst.getArray.clone()
    val srcData = src.getArray
    val dstShape = dst.getShape
    val srcShape = src.getShape

    def broadcastable(dstDim: Int, srcDim: Int): Boolean = {
      dstDim == srcDim || srcDim == 1 || dstDim == 1
    }
    def iterateIndices(dstIndices: Array[Int], srcIndices: Array[Int], dim: Int): Unit = {
      if (dim == dstShape.length) {
        val dstFlatIndex = calculateFlatIndex(dstShape, dstIndices)
        val srcFlatIndex = calculateFlatIndex(srcShape, srcIndices)
        dstData(dstFlatIndex) = srcData(srcFlatIndex)
      } else {
        // A size-1 source dimension stays pinned at index 0 for every destination index.
        if (srcShape(dim) == 1) {
          srcIndices(dim) = 0 // Broadcasting in this dimension
        }
        for (i <- 0 until dstShape(dim)) {
          dstIndices(dim) = i
          if (srcShape(dim) != 1) srcIndices(dim) = i // Update source index if not broadcasting
          iterateIndices(dstIndices, srcIndices, dim + 1)
        }
      }
    }
    // Identical shapes copy the flat data directly.
    if (dstShape.sameElements(srcShape)) Array.copy(srcData, 0, dstData, 0, srcData.length)
    else {
      // Broadcasting needs equal rank, and in each dimension the sizes must match or one must be
      // 1.
      require(dstShape.length == srcShape.length && dstShape.zip(srcShape).forall {
        case (dstDim, srcDim) => broadcastable(dstDim, srcDim)}, "Arrays are not broadcastable")
      iterateIndices(new Array[Int](dstShape.length), new Array[Int](srcShape.length), 0)
    }
    array(dstData, dst.getShape.toArray, dst.getNdim, dst.getDType)
  }

  def linalg_matrix_norm[T](arr: NDArray[T], ord: Any = 2.0)(implicit ct: ClassTag[T]): NDArray[Double] = {
    require(arr.getNdim == 2, "Input must be a matrix")

    val data = arr.getArray.map(_.asInstanceOf[Double])
    val m = arr.getShape(0)
    val n = arr.getShape(1)
    val matrix = data.grouped(n).toArray

    val normValue = ord match {
      case 2.0 =>
        // Spectral norm (largest singular value)
        var v = Array.fill(n)(1.0 / Math.sqrt(n))
        val tolerance = 1e-6
        var diff = Double.MaxValue

        while (diff > tolerance) {
          val newV = matrix.map(row => row.zip(v).map { case (a, b) => a * b }.sum)
          val norm = Math.sqrt(newV.map(x => x * x).sum)
          val normalizedNewV = newV.map(_ / norm)

          diff = normalizedNewV.zip(v).map { case (a, b) => math.abs(a - b) }.max
          v = normalizedNewV
        }

        val Av = matrix.map(row => row.zip(v).map { case (a, b) => a * b }.sum)
        Math.sqrt(Av.map(x => x * x).sum)

      case 1.0 =>
        // Maximum absolute column sum
        (0 until n).map(j => (0 until m).map(i => Math.abs(matrix(i)(j))).sum).max

      case Double.PositiveInfinity =>
        // Maximum absolute row sum
        matrix.map(row => row.map(Math.abs).sum).max

      case "fro" =>
        // Frobenius norm
        Math.sqrt(matrix.flatten.map(x => x * x).sum)

      // other must be a boxed Double, or the cast throws; p = 3 gives (Σ|x|³)^(1/3).
      case other =>
        // General p-norm
        val pNorm = matrix.flatten.map(x => Math.pow(Math.abs(x), other.asInstanceOf[Double])).sum
        Math.pow(pNorm, 1 / other.asInstanceOf[Double])
    }

    array(Array(normValue), Array(1), 1, DType.Float64)
  }

  def linalg_matrix_rank[T](arr: NDArray[T], tol: Double = 1e-12)(implicit ct: ClassTag[T]): NDArray[Int] = {
    require(arr.getNdim == 2, "Input must be a matrix")

    val data = arr.getArray.map(_.asInstanceOf[Double])
    val m = arr.getShape(0)
    val n = arr.getShape(1)
    val matrix = data.grouped(n).toArray

    val singularValues = svd(matrix)._2
    // Only singular values above tol count towards the rank.
    val rank = singularValues.count(sv => math.abs(sv) > tol)

    array(Array(rank), Array(1), 1, DType.Int32)
  }

  private def svd(matrix: Array[Array[Double]]): (Array[Array[Double]], Array[Double], Array[Array[Double]]) = {
    val m = matrix.length
    val n = matrix(0).length

    // Compute A^T * A
    val ata = Array.ofDim[Double](n, n)
    for (i <- 0 until n; j <- 0 until n) {
      ata(i)(j) = (0 until m).map(k => matrix(k)(i) * matrix(k)(j)).sum
    }

    // Compute eigenvalues of A^T * A
    val eigenvalues = linalg_eigvals(array[Double, Double](ata.flatten, Array(n, n),  2, Float64))
    val ev = eigenvalues.getArray.map(_.asInstanceOf[Double])

    // Singular values are sqrt of eigenvalues
    val singularValues = ev.map(math.sqrt).sorted.reverse

    // For simplicity, we're not computing U and V matrices here
    // In a full implementation, these would be computed as well
    (Array.empty[Array[Double]], singularValues, Array.empty[Array[Double]])
  }

  def linalg_eigvals[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Double] = {
    require(arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1), "Input must be a square matrix")

    val n = arr.getShape(0)
    val data = arr.getArray.map(_.asInstanceOf[Double])
    val matrix = data.grouped(n).toArray

    val eigenvalues = qrAlgorithm(matrix)

    array(eigenvalues, Array(n), 1, DType.Float64)
  }

  def linalg_eigvalsh[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Double] = {
    require(arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1), "Input must be a square matrix")
    val data = arr.getArray.map(_.asInstanceOf[Double])
    val n = arr.getShape(0)
    val matrix = data.grouped(n).toArray

    // Check if the matrix is symmetric
    for (i <- 0 until n; j <- 0 until n) {
      // Symmetry is checked with an absolute tolerance of 1e-12 per entry pair.
      require(math.abs(matrix(i)(j) - matrix(j)(i)) < 1e-12, "Input matrix must be symmetric")
    }

    val eigenvalues = qrAlgorithm(matrix)

    // Sort eigenvalues in ascending order for symmetric matrices
    array(eigenvalues.sorted, Array(n), 1, DType.Float64)
  }

  /**
   * Eigenvalues come from the diagonal after repeated A = R·Q steps, each similar to the last, so
   * the eigenvalues are preserved; at most 1000 steps are run on a copy, leaving the caller's
   * matrix untouched.
   */
  private def qrAlgorithm(matrix: Array[Array[Double]]): Array[Double] = {
    val n = matrix.length
    var a = matrix.map(_.clone())
    val tolerance = 1e-12
    val maxIterations = 1000

    for (_ <- 0 until maxIterations) {
      val (q, r) = qrDecomposition(a)
      a = matrixMultiply(r, q)

      // Check for convergence
      val offDiagonalSum = (0 until n).flatMap(i => (0 until n).filter(_ != i).map(j => math.abs(a(i)(j)))).sum
      breakable {
        if (offDiagonalSum < tolerance) {
          break()
        }
      }
    }

    // Extract eigenvalues from the diagonal
    (0 until n).map(i => a(i)(i)).toArray
  }

  private def qrDecomposition(matrix: Array[Array[Double]]): (Array[Array[Double]], Array[Array[Double]]) = {
    val n = matrix.length
    val q = Array.ofDim[Double](n, n)
    val r = Array.ofDim[Double](n, n)

    val a = matrix.map(_.clone())

    for (k <- 0 until n) {
      var norm = 0.0
      for (i <- k until n) {
        norm += a(i)(k) * a(i)(k)
      }
      norm = math.sqrt(norm)

      // The sign is chosen opposite to a(k)(k), so u(k) = a(k)(k) + norm adds magnitudes instead
      // of cancelling them.
      if (a(k)(k) >= 0) norm = -norm
      r(k)(k) = norm

      val u = new Array[Double](n)
      for (i <- k until n) {
        u(i) = a(i)(k)
      }
      u(k) += norm

      var sigma = 0.0
      for (i <- k until n) {
        sigma += u(i) * u(i)
      }

      // A zero sigma means the column is already zero from row k down; skipping the reflection
      // avoids dividing by zero.
      if (sigma != 0) {
        for (j <- k until n) {
          var tau = 0.0
          for (i <- k until n) {
            tau += u(i) * a(i)(j)
          }
          tau /= sigma

          for (i <- k until n) {
            a(i)(j) -= tau * u(i)
          }
        }

        for (j <- 0 until n) {
          var tau = 0.0
          for (i <- k until n) {
            tau += u(i) * q(i)(j)
          }
          tau /= sigma

          for (i <- k until n) {
            q(i)(j) -= tau * u(i)
          }
        }
      }

      for (j <- k + 1 until n) {
        r(k)(j) = a(k)(j)
      }
    }

    for (i <- 0 until n) {
      q(i)(i) += 1.0
    }

    (q, r)
  }

  def linalg_matrix_transpose[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    require(arr.getNdim >= 2, "Input must be at least 2D")

    // Only the last two axes are swapped; leading axes keep their order.
    val newShape = if (arr.getNdim == 2) {
      Array(arr.getShape(1), arr.getShape(0))
    } else {
      val shape = arr.getShape.toArray
      val temp = shape(arr.getNdim - 1)
      shape(arr.getNdim - 1) = shape(arr.getNdim - 2)
      shape(arr.getNdim - 2) = temp
      shape
    }

    val newData = new Array[T](arr.getArray.length)

    if (arr.getNdim == 2) {
      // Simple 2D matrix transpose
      val (n, m) = (arr.getShape(0), arr.getShape(1))
      for (i <- 0 until n; j <- 0 until m) {
        // Shape (2,3): element (0,1) moves from flat 1 to flat 2, and (1,2) stays at flat 5.
        val srcIndex = i * m + j
        val destIndex = j * n + i
        newData(destIndex) = arr.getArray(srcIndex)
      }
    } else {
      // Nd array transpose
      def iterateIndices(dim: Int, srcIndices: Array[Int], destIndices: Array[Int]): Unit = {
        if (dim == arr.getNdim) {
          val srcFlatIndex = calculateFlatIndex(arr.getShape, srcIndices)
          val destFlatIndex = calculateFlatIndex(newShape, destIndices)
          newData(destFlatIndex) = arr.getArray(srcFlatIndex)
        } else {
          if (dim == arr.getNdim - 1) {
            for (i <- 0 until arr.getShape(dim)) {
              srcIndices(dim) = i
              // The last source axis becomes the second-to-last destination axis, and the next
              // branch does the reverse.
              destIndices(dim - 1) = i
              iterateIndices(dim + 1, srcIndices, destIndices)
            }
          } else if (dim == arr.getNdim - 2) {
            for (i <- 0 until arr.getShape(dim)) {
              srcIndices(dim) = i
              destIndices(dim + 1) = i
              iterateIndices(dim + 1, srcIndices, destIndices)
            }
          } else {
            for (i <- 0 until arr.getShape(dim)) {
              srcIndices(dim) = i
              destIndices(dim) = i
              iterateIndices(dim + 1, srcIndices, destIndices)
            }
          }
        }
      }

      iterateIndices(0, new Array[Int](arr.getNdim), new Array[Int](newShape.length))
    }
    array(newData, newShape.toArray, arr.getNdim, arr.getDType)
  }

  def argwhere[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Int] = {
    val data = arr.getArray.map(_.asInstanceOf[Double])
    val indices = scala.collection.mutable.ListBuffer[Int]()

    def iterateIndices(dim: Int, currentIndices: Array[Int]): Unit = {
      if (dim == arr.getNdim) {
        val flatIndex = calculateFlatIndex(arr.getShape, currentIndices)
        if (data(flatIndex) != 0) {
          // Each nonzero element appends its full coordinate tuple, ndim ints at a time.
          indices ++= currentIndices
        }
      } else {
        for (i <- 0 until arr.getShape(dim)) {
          currentIndices(dim) = i
          iterateIndices(dim + 1, currentIndices)
        }
      }
    }

    iterateIndices(0, new Array[Int](arr.getNdim))

    // Rows = collected ints / ndim; a 2×2 with nonzeros at (0,1) and (1,0) gives [[0,1],[1,0]] of
    // shape (2,2).
    array(indices.toArray, Array(indices.length / arr.getNdim, arr.getNdim), 2, DType.Int32)
  }

  def round[T](arr: NDArray[T], decimals: Int = 0)(implicit ct: ClassTag[T]): NDArray[Double] = {
    // decimals 2: 3.14159 → round(314.159) = 314 → 3.14. Math.round rounds halves upward, so 2.5 →
    // 3 and -2.5 → -2.
    val data = arr.getArray.map(_.asInstanceOf[Double]).map(x =>
      Math.round(x * Math.pow(10, decimals)) / Math.pow(10, decimals)
    )
    array(data, arr.getShape.toArray, arr.getNdim, DType.Float64)
  }

  def round[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, x => Math.round(x).toDouble)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64).reshape(arr.getShape: _*)
  }

  def intersect1d[T](arr1: NDArray[T], arr2: NDArray[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    val set1 = arr1.getArray.toSet
    val set2 = arr2.getArray.toSet
    // Sets drop duplicates and have no defined order; the result is always 1-D.
    val intersection = (set1 & set2).toArray
    array(intersection, Array(intersection.length), 1, arr1.getDType)
  }

  def setdiff1d[T](arr1: NDArray[T], arr2: NDArray[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    val set1 = arr1.getArray.toSet
    val set2 = arr2.getArray.toSet
    val difference = (set1 -- set2).toArray
    array(difference, Array(difference.length), 1, arr1.getDType)
  }

  def setxor1d[T](arr1: NDArray[T], arr2: NDArray[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    val set1 = arr1.getArray.toSet
    val set2 = arr2.getArray.toSet
    val xor = (set1 ++ set2) -- (set1 & set2)
    array(xor.toArray, Array(xor.size), 1, arr1.getDType)
  }

  def union1d[T](arr1: NDArray[T], arr2: NDArray[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    val set1 = arr1.getArray.toSet
    val set2 = arr2.getArray.toSet
    val union = (set1 ++ set2).toArray
    array(union, Array(union.length), 1, arr1.getDType)
  }

  def digitize[T](arr: NDArray[T], bins: Array[Double])(implicit ct: ClassTag[T]): NDArray[Int] = {
    val data = arr.getArray.map(_.asInstanceOf[Double])
    val resultData = data.map { x =>
      var index = 0
      // With ascending bins the result is the count of edges ≤ x; bins [0,1,2] map -1 → 0, 1.5 →
      // 2, 2 → 3.
      while (index < bins.length && x >= bins(index)) {
        index += 1
      }
      index
    }

    array(resultData, arr.getShape.toArray, arr.getNdim, DType.Int32)
  }

  private def determinant(matrix: Array[Array[Double]]): Double = {
    val n = matrix.length
    if (n == 1) {
      matrix(0)(0)
    } else if (n == 2) {
      matrix(0)(0) * matrix(1)(1) - matrix(0)(1) * matrix(1)(0)
    } else {
      var det = 0.0
      for (j <- 0 until n) {
        // Cofactor expansion along row 0 recurses on n minors, so cost grows factorially with n.
        det += matrix(0)(j) * cofactor(matrix, 0, j)
      }
      det
    }
  }

  private def cofactor(matrix: Array[Array[Double]], i: Int, j: Int): Double = {
    val subMatrix = matrix.zipWithIndex.filter(_._2 != i).map { case (row, _) =>
      row.zipWithIndex.filter(_._2 != j).map(_._1)
    }
    // Signs alternate in a checkerboard: + at (0,0), - at (0,1).
    val sign = if ((i + j) % 2 == 0) 1 else -1
    sign * determinant(subMatrix)
  }

  def ones_like[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Double] = {
    // The result is Float64 whatever the input dtype.
    val data = Array.fill(arr.getArray.length)(1.0)
    array(data,  arr.getShape.toArray, arr.getNdim, DType.Float64)
  }

  def count_nonzero[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Int] = {
    val data = arr.getArray.map(_.asInstanceOf[Double])
    // NaN != 0 holds, so NaN counts as nonzero.
    val count = data.count(_ != 0)
    array(Array(count), Array(1), 1, DType.Int32)
  }
}
