package torch
package numpy
package serve

import scala.reflect.ClassTag

import torch.numpy.enums.DType
import torch.numpy.matrix.NDArray

object TorchNumpy {

  // Mathematical Functions
  def cumprod[T : ClassTag](arr: NDArray[T], axis: Int = 0): NDArray[Double] = {
    // This is an unboxing cast to Double, not a numeric conversion.
    val data = arr.getArray.map(_.asInstanceOf[Double])
    // A negative axis counts from the end, so axis -1 with ndim 3 means axis 2.
    val effectiveAxis = if (axis < 0) arr.getNdim + axis else axis
    require(
      effectiveAxis >= 0 && effectiveAxis < arr.getNdim,
      "Axis out of bounds"
    )

    val newData = new Array[Double](data.length)
    // Recursion fixes every dimension except effectiveAxis, and each leaf then walks one full
    // slice along that axis. For shape (2,3) and axis 1 there are two leaves, each covering 3
    // elements.
    def iterateIndices(dim: Int, indices: Array[Int]): Unit = {
      if (dim == arr.getNdim) {
        // The product restarts at 1.0 for every slice, so slice [2,3,4] becomes [2,6,24].
        var prod = 1.0
        for (i <- 0 until arr.getShape(effectiveAxis)) {
          val fullIndices = indices.clone()
          fullIndices(effectiveAxis) = i
          val flatIndex = calculateFlatIndex(arr.getShape, fullIndices)
          prod *= data(flatIndex)
          newData(flatIndex) = prod
        }
      } else if (dim != effectiveAxis) {
        for (i <- 0 until arr.getShape(dim)) {
          indices(dim) = i
          iterateIndices(dim + 1, indices)
        }
      } else {
        iterateIndices(dim + 1, indices)
      }
    }

    iterateIndices(0, new Array[Int](arr.getNdim))
    array(
      data = newData,
      shape = arr.getShape.toArray,
      ndim = arr.getNdim,
      dType = DType.Float64
    )
  }

  // Sorting and Searching
  def argsort[T: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Int] = {
    val data = arr.getArray.map(_.asInstanceOf[Double])
    val effectiveAxis = if (axis < 0) arr.getNdim + axis else axis
    require(
      effectiveAxis >= 0 && effectiveAxis < arr.getNdim,
      "Axis out of bounds"
    )

    val newData = new Array[Int](data.length)
    // Only the literal -1 takes this path, which sorts the whole flat data and returns flat
    // positions. A non-negative axis always goes through the per-slice path below.
    if (axis == -1) {
      val sortedIndices =
        data.indices.sortBy(data(_))
      return array(
        data = sortedIndices.toArray,
        shape = arr.getShape.toArray,
        ndim = arr.getNdim,
        dType = DType.Int32
      )
    }

    def iterateIndices(dim: Int, indices: Array[Int]): Unit = {
      if (dim == arr.getNdim) {
        val sliceData = (0 until arr.getShape(effectiveAxis)).map { i =>
          val fullIndices = indices.clone()
          fullIndices(effectiveAxis) = i
          val flatIndex = calculateFlatIndex(arr.getShape, fullIndices)
          data(flatIndex)
        }
        val sortedIndices =
          // These are positions within the slice, not flat indices, so slice [30,10,20] gives
          // [1,2,0]. sortBy is stable, so ties keep their original order.
          sliceData.indices.sortBy(sliceData(_))
        for (i <- 0 until arr.getShape(effectiveAxis)) {
          val fullIndices = indices.clone()
          fullIndices(effectiveAxis) = i
          val flatIndex = calculateFlatIndex(arr.getShape, fullIndices)
          newData(flatIndex) = sortedIndices(i)
        }
      } else if (dim != effectiveAxis) {
        for (i <- 0 until arr.getShape(dim)) {
          indices(dim) = i
          iterateIndices(dim + 1, indices)
        }
      } else {
        iterateIndices(dim + 1, indices)
      }
    }

    iterateIndices(0, new Array[Int](arr.getNdim))
    array(
      data = newData,
      shape = arr.getShape.toArray,
      ndim = arr.getNdim,
      dType = DType.Int32
    )
  }

  def einsum(subscripts: String, arrays: NDArray[Double]*): NDArray[Double] = {
    // Parse the subscripts string
    val parts = subscripts.split("->")
    require(parts.length == 2, "Invalid subscripts format")
    val inputSubscripts = parts(0).split(",").toList
    val outputSubscripts = parts(1)

    // Check if the number of subscripts matches the number of arrays
    require(
      inputSubscripts.length == arrays.length,
      "Number of subscripts does not match number of arrays"
    )

    // Extract shapes of input arrays
    val inputShapes = arrays.map(_.getShape)
    val inputDims = inputShapes.map(_.length)

    // Verify subscripts match the dimensions of input arrays
    require(
      inputSubscripts.zip(inputDims).forall { case (sub, dim) => sub.length == dim },
      "Subscript length does not match array dimension"
    )

    // Determine all unique subscripts and subscripts to sum over
    val allSubscripts = inputSubscripts.mkString + outputSubscripts
    // distinct keeps first-seen order and commas are dropped. Letters absent from the output are
    // contracted, so "ij,jk->ik" sums over "j".
    val uniqueSubscripts = allSubscripts.distinct.filter(_ != ',')
    val sumSubscripts = uniqueSubscripts.filterNot(c => outputSubscripts.contains(c))

    // Calculate output shape
    val outputShape = outputSubscripts.map { sub =>
      // The size of an output letter comes from the first input that contains it. .get throws if
      // the letter appears in no input.
      val index = inputSubscripts.zip(inputShapes).collectFirst { case (s, shape) if s.contains(sub) =>
        shape(s.indexOf(sub))
      }.get
      index
    }.toArray

    // Initialize output data
    val resultData = new Array[Double](outputShape.product)

    // Helper function to generate all index combinations for given subscripts and shapes
    def generateIndices(subscripts: String, shapes: Seq[Int]): Seq[Array[Int]] = {
      def loop(dim: Int, indices: Array[Int]): Seq[Array[Int]] = {
        // The clone is required because one index buffer is mutated for every combination. Without
        // it every returned array would alias the last combination.
        if (dim == subscripts.length) Seq(indices.clone())
        else {
          (0 until shapes(dim)).flatMap { i =>
            indices(dim) = i
            loop(dim + 1, indices)
          }
        }
      }
      loop(0, new Array[Int](subscripts.length))
    }

    // Index combinations for each input array (the result is not used further)
    val inputArrayShapes = inputSubscripts.zip(inputShapes).map {
      case (subs, shape) => generateIndices(subs, shape)
    }

    // Perform Einstein summation
    val outputIndexCombinations = generateIndices(outputSubscripts, outputShape)

    for (outputIndices <- outputIndexCombinations) {
      var sum = 0.0
      // With no letters to sum over, this yields one empty combination, so the inner loop runs
      // once and the sum is the plain product. An empty output string likewise gives one empty
      // output index, which makes a single-element result.
      val sumIndexCombinations = generateIndices(sumSubscripts, sumSubscripts.map { sub =>
        inputSubscripts.zip(inputShapes).collectFirst { case (s, shape) if s.contains(sub) =>
          shape(s.indexOf(sub))
        }.get
      }.toSeq)

      for (sumIndices <- sumIndexCombinations) {
        val fullInputIndices = inputSubscripts.map { subs =>
          subs.map { sub =>
            // A letter repeated within one operand reads the same index at both places, so "ii->"
            // walks only the diagonal and gives the trace.
            if (outputSubscripts.contains(sub)) outputIndices(outputSubscripts.indexOf(sub))
            else sumIndices(sumSubscripts.indexOf(sub))
          }.toArray
        }
        val values = arrays.zip(fullInputIndices).map {
          case (arr, indices) => arr.getArray(calculateFlatIndex(arr.getShape, indices))
        }
        val product = values.product
        sum += product
      }

      val outputFlatIndex = calculateFlatIndex(outputShape, outputIndices)
      resultData(outputFlatIndex) = sum
    }

    // Create and return the result NDArray
    array(data = resultData, shape = outputShape.toArray, ndim = outputShape.length, dType = DType.Float64)
  }

  def sort[T: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val data = arr.getArray.map(_.asInstanceOf[Double])
    val effectiveAxis = if (axis < 0) arr.getNdim + axis else axis
    require(
      effectiveAxis >= 0 && effectiveAxis < arr.getNdim,
      "Axis out of bounds"
    )

    val newData = new Array[Double](data.length)
    def iterateIndices(dim: Int, indices: Array[Int]): Unit = {
      if (dim == arr.getNdim) {
        // Each slice is sorted on its own and written back to the same positions along the axis,
        // leaving the other dimensions in place.
        val sliceData = (0 until arr.getShape(effectiveAxis))
          .map { i =>
            val fullIndices = indices.clone()
            fullIndices(effectiveAxis) = i
            val flatIndex = calculateFlatIndex(arr.getShape, fullIndices)
            data(flatIndex)
          }
          .sorted
        for (i <- 0 until arr.getShape(effectiveAxis)) {
          val fullIndices = indices.clone()
          fullIndices(effectiveAxis) = i
          val flatIndex = calculateFlatIndex(arr.getShape, fullIndices)
          newData(flatIndex) = sliceData(i)
        }
      } else if (dim != effectiveAxis) {
        for (i <- 0 until arr.getShape(dim)) {
          indices(dim) = i
          iterateIndices(dim + 1, indices)
        }
      } else {
        iterateIndices(dim + 1, indices)
      }
    }

    iterateIndices(0, new Array[Int](arr.getNdim))
    array(
      data = newData,
      shape = arr.getShape.toArray,
      ndim = arr.getNdim,
      dType = DType.Float64
    )
  }

  // Cumulative Functions
  def cumsum[T : ClassTag](arr: NDArray[T], axis: Int = 0): NDArray[Double] = {
    val data = arr.getArray.map(_.asInstanceOf[Double])
    val effectiveAxis = if (axis < 0) arr.getNdim + axis else axis
    require(
      effectiveAxis >= 0 && effectiveAxis < arr.getNdim,
      "Axis out of bounds"
    )

    val newData = new Array[Double](data.length)
    def iterateIndices(dim: Int, indices: Array[Int]): Unit = {
      if (dim == arr.getNdim) {
        // The sum restarts per slice, so [1,2,3] becomes [1,3,6].
        var sum = 0.0
        for (i <- 0 until arr.getShape(effectiveAxis)) {
          val fullIndices = indices.clone()
          fullIndices(effectiveAxis) = i
          val flatIndex = calculateFlatIndex(arr.getShape, fullIndices)
          sum += data(flatIndex)
          newData(flatIndex) = sum
        }
      } else if (dim != effectiveAxis) {
        for (i <- 0 until arr.getShape(dim)) {
          indices(dim) = i
          iterateIndices(dim + 1, indices)
        }
      } else {
        iterateIndices(dim + 1, indices)
      }
    }

    iterateIndices(0, new Array[Int](arr.getNdim))
    array(
      data = newData,
      shape = arr.getShape.toArray,
      ndim = arr.getNdim,
      dType = DType.Float64
    )
  }

  // Linear Algebra Functions
  def linalg_inv[T : ClassTag](arr: NDArray[T]): NDArray[Double] = {
    require(
      arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1),
      "Input must be a square matrix"
    )
    val n = arr.getShape(0)
    val matrix = arr.getArray.map(_.asInstanceOf[Double]).grouped(n).toArray
    // Each row gets the matching identity row appended, forming [A | I].
    val augmentedMatrix = matrix.zipWithIndex.map {
      case (row, i) =>
        row ++ Array.tabulate(n)(j => if (i == j) 1.0 else 0.0)
    }

    for (i <- 0 until n) {
      // Partial pivoting takes the row from i down with the largest absolute value in column i.
      // This avoids dividing by a tiny pivot.
      var maxRow = i
      for (k <- i + 1 until n) {
        if (
          math.abs(augmentedMatrix(k)(i)) > math.abs(
            augmentedMatrix(maxRow)(i)
          )
        ) {
          maxRow = k
        }
      }
      val temp = augmentedMatrix(i)
      augmentedMatrix(i) = augmentedMatrix(maxRow)
      augmentedMatrix(maxRow) = temp
      // A zero pivot from a singular matrix is not rejected. Double division then yields Infinity
      // or NaN rather than an exception.
      val pivot = augmentedMatrix(i)(i)
      // Columns before i in this row are already zero, so the work starts at i.
      for (j <- i until 2 * n) {
        augmentedMatrix(i)(j) /= pivot
      }
      for (k <- 0 until n) {
        if (k != i) {
          val factor = augmentedMatrix(k)(i)
          for (j <- i until 2 * n) {
            augmentedMatrix(k)(j) -= factor * augmentedMatrix(i)(j)
          }
        }
      }
    }
    // Once the left half has become the identity, the right half is the inverse. For example,
    // [[2,0],[0,4]] gives [[0.5,0],[0,0.25]].
    val inverseData = augmentedMatrix.map(_.slice(n, 2 * n)).flatten
    array(
      data = inverseData,
      shape = Array(n, n),
      ndim = 2,
      dType = DType.Float64
    )
  }

  def linalg_svd[T: ClassTag](arr: NDArray[T]): (NDArray[Double], NDArray[Double], NDArray[Double]) = {
    require(arr.getNdim == 2, "Input must be a matrix")
    val m = arr.getShape(0)
    val n = arr.getShape(1)
    val matrix = arr.getArray.map(_.asInstanceOf[Double]).grouped(n).toArray // Assuming row-major order

    // Initialize U, S, and Vh matrices
    val U = Array.fill(m, m)(1.0) // Placeholder logic
    val S = Array.tabulate(math.min(m, n))(i => 1.0) // Placeholder logic
    val Vh = Array.fill(n, n)(1.0) // Placeholder logic

    // Flatten the matrices for NDArray creation
    val UData = U.flatten
    val SData = S
    val VhData = Vh.flatten

    (
      array(
        data = UData,
        shape = Array(m, m),
        ndim = 2,
        dType = DType.Float64
      ),
      array(
        data = SData,
        shape = Array(math.min(m, n)),
        ndim = 1,
        dType = DType.Float64
      ),
      array(
        data = VhData,
        shape = Array(n, n),
        ndim = 2,
        dType = DType.Float64
      )
    )
  }

  def linalg_eig[T: ClassTag](arr: NDArray[T]): (NDArray[Double], NDArray[Double]) = {
    require(arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1), "Input must be a square matrix")
    val n = arr.getShape(0)
    val matrix = arr.getArray.map(_.asInstanceOf[Double]).grouped(n).toArray // Assuming row-major order

    // Placeholder for eigenvalues and eigenvectors
    val eigenvalues = Array.fill(n)(1.0) // Placeholder logic
    val eigenvectors = Array.fill(n, n)(1.0) // Placeholder logic

    // Flatten the eigenvectors for NDArray creation
    val eigenvaluesData = eigenvalues
    val eigenvectorsData = eigenvectors.flatten

    (
      array(
        data = eigenvaluesData,
        shape = Array(n),
        ndim = 1,
        dType = DType.Float64
      ),
      array(
        data = eigenvectorsData,
        shape = Array(n, n),
        ndim = 2,
        dType = DType.Float64
      )
    )
  }

  def linalg_solve[T: ClassTag](a: NDArray[T], b: NDArray[T]): NDArray[Double] = {
    require(a.getNdim == 2 && a.getShape(0) == a.getShape(1), "Coefficient matrix must be a square matrix")
    require(b.getNdim == 1 || b.getNdim == 2, "Right-hand side must be 1-D or 2-D array")
    require(a.getShape(0) == b.getShape(0), "Dimensions of coefficient matrix and right-hand side must be compatible")

    val n = a.getShape(0)
    val aMatrix = a.getArray.map(_.asInstanceOf[Double]).grouped(n).toArray // Assuming row-major order

    // A 1-D right-hand side becomes an n-by-1 column so one multiply loop serves both cases. Its
    // result is shaped back to (n) below.
    val bMatrix = if (b.getNdim == 1) {
      b.getArray.map(_.asInstanceOf[Double]).map(Array(_)) // Convert 1-D array to 2-D array
    } else {
      b.getArray.map(_.asInstanceOf[Double]).grouped(b.getShape(1)).toArray
    }

    // Inverse of matrix 'a'
    val aInverse = linalg_inv(a).getArray.grouped(n).toArray

    // Matrix multiplication a_inverse * b for each column in b
    val m = bMatrix(0).length
    val result = Array.ofDim[Double](n, m)
    for (i <- 0 until n) {
      for (j <- 0 until m) {
        var sum = 0.0
        for (k <- 0 until n) {
          sum += aInverse(i)(k) * bMatrix(k)(j)
        }
        result(i)(j) = sum
      }
    }

    // Flatten the result for NDArray creation
    val resultData = result.flatten

    // Determine the shape of the result
    val resultShape = if (b.getNdim == 1) Array(n) else Array(n, m)

    array(
      data = resultData,
      shape = resultShape,
      ndim = resultShape.length,
      dType = DType.Float64
    )
  }

  def moveaxis[T: ClassTag](
                             arr: NDArray[T],
                             source: Int,
                             destination: Int
                           ): NDArray[T] = {
    // Both axes accept -ndim up to ndim-1 before being normalised.
    require(
      source >= -arr.getNdim && source < arr.getNdim && destination >= -arr.getNdim && destination < arr.getNdim,
      "Axis out of bounds"
    )
    val src = if (source < 0) arr.getNdim + source else source
    val dest = if (destination < 0) arr.getNdim + destination else destination

    // Removing src and reinserting it at dest gives the old axis shown at each new position. For
    // ndim 3, source 0 and destination 2 this is (1,2,0), so shape (s0,s1,s2) becomes (s1,s2,s0).
    val newAxes = (0 until arr.getNdim)
      .filter(_ != src)
      .patch(dest, Seq(src), 0)
    val newShape = newAxes.map(arr.getShape)
    // Building an Array[T] relies on the ClassTag bound.
    val newData = new Array[T](newShape.product)

    def iterateNewIndices(dim: Int, newIndices: Array[Int]): Unit = {
      if (dim == arr.getNdim) {
        val oldIndex = getOldIndex(newIndices)
        val newFlatIndex = calculateFlatIndex(newShape, newIndices)
        newData(newFlatIndex) = arr.getArray(oldIndex)
      } else {
        for (i <- 0 until newShape(dim)) {
          newIndices(dim) = i
          iterateNewIndices(dim + 1, newIndices)
        }
      }
    }

    def getOldIndex(newIndices: Array[Int]): Int = {
      val oldIndices = new Array[Int](arr.getNdim)
      for (i <- 0 until arr.getNdim) {
        // This inverts newAxes, putting each new-position index back at its old axis before
        // flattening against the old shape.
        oldIndices(newAxes(i)) = newIndices(i)
      }
      calculateFlatIndex(arr.getShape, oldIndices)
    }

    iterateNewIndices(0, new Array[Int](arr.getNdim))
    array(
      data = newData,
      shape = newShape.toArray,
      ndim = arr.getNdim,
      dType = arr.getDType
    )
  }

  def sum[T: Numeric : ClassTag](ndArray: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val numeric = implicitly[Numeric[T]]
    val sumValue = calculateSum(ndArray.getArray, numeric)
    array(data = Array(sumValue), shape = Array(1), ndim = 1, dType = DType.Float64)
  }

  private def calculateSum[T: Numeric : ClassTag](arr: Any, numeric: Numeric[T]): Double = {
    // Nested arrays are summed recursively, so any depth reduces to one total.
    if (arr.isInstanceOf[Array[_]]) {
      // Recursive case: if it's an array, iterate through elements and calculate sum
      arr.asInstanceOf[Array[_]].map(elem => calculateSum(elem, numeric)).sum
    } else {
      // Base case: if it's a single value, convert it to Double and return
      arr match {
        // The ClassTag makes this pattern a real runtime type check. Leaves that are not T add 0.0
        // to the total.
        case value: T => numeric.toDouble(value)
        case _ => 0.0
      }
    }
  }

  def sumOld2[T: Numeric : ClassTag](ndArray: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val data = ndArray.getArray
    val numeric = implicitly[Numeric[T]]

    // Use foldLeft to sum the elements
    val sumValue = data.foldLeft(0.0) { (acc, elem) =>
      acc + numeric.toDouble(elem)
    }

    array(data = Array(sumValue), shape = Array(1), ndim = 1, dType = DType.Float64)
  }

  @deprecated
  def sumOld[T](arr: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val data = arr.getArray.asInstanceOf[Array[Array[Double]]]
    val shape = arr.getShape

    if (axis == -1) {
      val total = 0
      array(
        data = Array(total),
        shape = Array(1),
        ndim = 1,
        dType = DType.Float64
      )
    } else {
      val newShape = shape.zipWithIndex.filter(_._2 != axis).map(_._1)
      val resultData = Array.fill(newShape.product)(0.0)

      val step = shape.drop(axis + 1).product
      val groupSize = shape(axis) * step

      for (i <- data.indices by groupSize) {
        for (j <- 0 until step) {
          var sumValue = 0.0

          for (k <- 0 until shape(axis)) {
            sumValue += data(i + k * step + j).sum
          }

          val resultIndex = (i / groupSize * step + j) % resultData.length
          resultData(resultIndex) += sumValue
        }
      }

      array(
        data = resultData,
        shape = newShape.toArray,
        ndim = newShape.length,
        dType = DType.Float64
      )
    }
  }

  def mean[T: Numeric : ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val sumResult = sum(arr, axis)
    if (axis == -1) {
      val count = arr.getArray.length
      // Empty input divides 0.0 by 0 and gives NaN.
      val meanValue = sumResult.getArray.asInstanceOf[Array[Double]](0) * 1d / (arr.getSize)
      println(s"count $count meanValue $meanValue sumResult ${sumResult.getArray.asInstanceOf[Array[Double]].mkString(", ")}")
      array(
        data = Array(meanValue),
        shape = Array(1),
        ndim = 1,
        dType = DType.Float64
      )
    } else {
      val count = arr.getShape(axis)
      val newData = sumResult.getArray.asInstanceOf[Array[Double]].map(_ / count)
      array(
        data = newData,
        shape = sumResult.getShape.toArray,
        ndim = sumResult.getNdim,
        dType = DType.Float64
      )
    }
  }

  private def flattenToDoubleArray(arr: Any): Array[Double] = arr match {
    case a: Array[_] => a.flatMap(arr2 => flattenToDoubleArray(arr2)).toArray
    case d: Double => Array(d)
    case other: Any => Array(other.asInstanceOf[Double])
  }

  def varr[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val data = toDoubleArray(arr)
    val mean = data.sum / data.length
    // This is the population variance, dividing by N rather than N-1. For [1,2,3,4] the mean is
    // 2.5, the squared deviations sum to 5, and the variance is 1.25.
    val variance = data.map(x => math.pow(x - mean, 2)).sum / data.length
    array(
      data = Array(variance),
      shape = Array(1),
      ndim = 1,
      dType = DType.Float64
    )
  }

  def std[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val variance = varr(arr).getArray.head
    // Taking the square root of the variance gives, for [1,2,3,4], a result of about 1.118.
    val stdDev = math.sqrt(variance)
    array(
      data = Array(stdDev),
      shape = Array(1),
      ndim = 1,
      dType = DType.Float64
    )
  }

  def varrOld[T : Numeric: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val meanResult = mean(arr, axis)
    val data = toDoubleArray(arr)
    val shape = arr.getShape

    if (axis == -1) {
      val meanValue = meanResult.getArray.asInstanceOf[Array[Double]](0)
      val variance =
        data.foldLeft(0.0) { (acc, elem) =>
          val diff = elem - meanValue
          acc + diff * diff
        } / data.length
      array(
        data = Array(variance),
        shape = Array(1),
        ndim = 1,
        dType = DType.Float64
      )
    } else {
      val newShape = shape.zipWithIndex.filter(_._2 != axis).map(_._1)
      val resultData = Array.fill(newShape.product)(0.0)

      // In row-major order, step is the product of the dims after the axis and groupSize spans one
      // outer block. For shape (2,3,4) and axis 1, step is 4 and groupSize is 12. Element (a,k,c)
      // then sits at a*12+k*4+c and lands at result index a*4+c.
      val step = shape.drop(axis + 1).product
      val groupSize = shape(axis) * step

      for (i <- data.indices by groupSize) {
        for (j <- 0 until step) {
          val meanIndex = (i / groupSize * step + j) % meanResult.getArray
            .asInstanceOf[Array[Double]]
            .length
          val meanValue =
            meanResult.getArray.asInstanceOf[Array[Double]](meanIndex)
          var varianceValue = 0.0

          for (k <- 0 until shape(axis)) {
            val diff = data(i + k * step + j) - meanValue
            varianceValue += diff * diff
          }

          varianceValue /= shape(axis).toDouble
          val resultIndex = meanIndex
          resultData(resultIndex) += varianceValue
        }
      }

      array(
        data = resultData,
        shape = newShape.toArray,
        ndim = newShape.length,
        dType = DType.Float64
      )
    }
  }

  def varr_raw[T: Numeric: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val meanResult = mean(arr, axis)
    val numeric = implicitly[Numeric[T]]

    if (axis == -1) {
      val meanValue = meanResult.getArray.asInstanceOf[Array[Double]](0)
      val variance =
        arr.getArray.foldLeft(0.0) { (acc, elem) =>
          val numericElem = numeric.toDouble(elem)
          val diff = numericElem - meanValue
          acc + diff * diff
        } / arr.getArray.length

      array(
        data = Array(variance),
        shape = Array(1),
        ndim = 1,
        dType = DType.Float64
      )
    } else {
      // TODO not implemented
      val resultData = Array.fill(meanResult.getArray
        .asInstanceOf[Array[Double]]
        .length)(0.0)

      array(
        data = resultData,
        shape = meanResult.getShape.toArray,
        ndim = meanResult.getNdim,
        dType = DType.Float64
      )
    }
  }

  def stdOld[T : Numeric: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val variance = varrOld(arr, axis)
    val newData = variance.getArray.asInstanceOf[Array[Double]].map(el => math.sqrt(el))

    array(
      data = newData,
      shape = variance.getShape.toArray,
      ndim = variance.getNdim,
      dType = DType.Float64
    )
  }

  def std_raw[T: Numeric: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val variance = varr_raw(arr, axis)
    val newData = variance.getArray.asInstanceOf[Array[Double]].map(el => math.sqrt(el))

    array(
      data = newData,
      shape = variance.getShape.toArray,
      ndim = variance.getNdim,
      dType = DType.Float64
    )
  }

  /**
   * Under the default math.log, zero maps to -Infinity and negatives map to NaN.
   */
  private def flattenAndApplyLog(arr: Any, logFn: Double => Double = math.log): Array[Double] = arr match {
    case a: Array[_] => a.flatMap(ar => flattenAndApplyLog(ar, logFn)).toArray
    case d: Double => Array(logFn(d))
    case other: Any => Array(logFn(other.asInstanceOf[Double]))
  }

  private def flattenAndApplyPow(arr: Any, exp: Double, logFn: (Double, Double) => Double = math.pow): Array[Double] = arr match {
    case a: Array[_] => a.flatMap(ar => flattenAndApplyPow(ar, exp, logFn)).toArray
    // Tuple leaves carry their own exponent and ignore exp.
    case (elem: Double, exp: Double) => Array(logFn(elem, exp))
    case (elem: Any, exp: Any) => Array(logFn(elem.asInstanceOf[Double], exp.asInstanceOf[Double]))
    // Plain leaves are cast to Double and use exp.
    case other: Any => Array(logFn(other.asInstanceOf[Double], exp))
  }

  def pow[T : Numeric: ClassTag](arr: NDArray[T], exp: Double): NDArray[Double] = {
    val newData: Array[Double] = flattenAndApplyPow(arr.getArray, exp, math.pow)
    array(
      data = newData,
      shape = arr.getShape.toArray,
      ndim = arr.getNdim,
      dType = DType.Float64
    )
  }

  def remainder[T : Numeric: ClassTag](arr: NDArray[T], exp: Double): NDArray[Double] = {
    // IEEEremainder rounds the quotient to the nearest integer, so the result can be negative:
    // remainder of 5 by 3 is 5 - 2*3 = -1.
    val newData: Array[Double] = flattenAndApplyPow(arr.getArray, exp, math.IEEEremainder)
    array(
      data = newData,
      shape = arr.getShape.toArray,
      ndim = arr.getNdim,
      dType = DType.Float64
    )
  }

  def copySign[T : Numeric: ClassTag](arr: NDArray[T], exp: Double): NDArray[Double] = {
    // The result keeps the element's magnitude and takes exp's sign, so 3.0 with -0.0 gives -3.0.
    val newData: Array[Double] = flattenAndApplyPow(arr.getArray, exp, (magnitude, sign) => math.copySign(magnitude, sign))
    array(
      data = newData,
      shape = arr.getShape.toArray,
      ndim = arr.getNdim,
      dType = DType.Float64
    )
  }

}
