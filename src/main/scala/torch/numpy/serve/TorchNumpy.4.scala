package torch.numpy.serve

import torch.numpy.enums.DType
import torch.numpy.matrix.NDArray

import scala.reflect.ClassTag
import scala.util.Random

object TorchNumpy {

	def random_permutation[T: ClassTag](arr: Any): NDArray[Int] =
		val ndArr: Array[Int] = arr match
			// A zero or negative n gives an empty range and an empty result.
			case n: Int =>
				val range = (0 until n).toArray
				// When a seed is set, the shared Random is reseeded before every shuffle. Each
				// call with the same input then returns the same order, and the global Random
				// state is also reset.
				if randomSeed.isDefined then
					Random.setSeed(randomSeed.get)

				Random.shuffle(range.toList).toArray
			// This permutes the flat positions 0 until length, not the elements, whatever the
			// shape. A 2x3 array gives a permutation of 0..5.
			case ndArr: NDArray[?] =>
				val data = ndArr.getArray.indices.toArray

				if randomSeed.isDefined then
					Random.setSeed(randomSeed.get)

				Random.shuffle(data.toList).toArray
			case _ =>
				logger.error {s"Unsupported input type ${arr.getClass.getSimpleName}"}
				throw new IllegalArgumentException("Unsupported input type")

		array(ndArr, Array(ndArr.length), 1, DType.Int32)

	def floor_divide[T: ClassTag](arr1: NDArray[T], arr2: Any): NDArray[Double] =
		val data1 = arr1.getArray.map(_.asInstanceOf[Double])
		val data2 = arr2 match
			// Scalars are filled to the length of arr1, so the length check below can only fail
			// for an NDArray argument.
			case d: Double => Array.fill(data1.length)(d)
			case i: Int => Array.fill(data1.length)(i.toDouble)
			case arr: NDArray[?] => arr.getArray.map(_.asInstanceOf[Double])
			case _ =>
				logger.error {s"Unsupported type for arr2 ${arr2.getClass.getSimpleName}"}
				throw new IllegalArgumentException("Unsupported type for arr2")

		require(data1.length == data2.length, "Input arrays must have the same length")

		val resultData = data1.zip(data2).map {
			// Division is on Doubles, so a zero divisor gives Infinity or NaN rather than an
			// exception. Example: floor(-7/2) = floor(-3.5) = -4.
			case (a, b) => Math.floor(a / b)
		}

		// The result always takes arr1's shape; arr2 is only checked for the same length.
		array(resultData, arr1.getShape.toArray, arr1.getNdim, DType.Float64)

	def logspace(start: Double, stop: Double, num: Int = 50, base: Double = 10.0): NDArray[Double] =
		// Exponents are spaced evenly from start to stop inclusive. With start 0, stop 2 and num
		// 3, this gives 1, 10, 100.
		val data = (0 until num).map(i => math.pow(base, start + (stop - start) * i / (num - 1))).toArray
		array(data, Array(num), 1, DType.Float64)

	def swapaxes[T: ClassTag](arr: NDArray[T], axis1: Int, axis2: Int): NDArray[T] =
		require(axis1 >= -arr.getNdim && axis1 < arr.getNdim &&
			      axis2 >= -arr.getNdim && axis2 < arr.getNdim, "Axis out of bounds")

		// Negative axes count from the end. With 3 dims, -1 becomes 2.
		val newAxis1 = if (axis1 < 0) arr.getNdim + axis1 else axis1
		val newAxis2 = if (axis2 < 0) arr.getNdim + axis2 else axis2

		// The two axis lengths are exchanged, so (2,3,4) with axes 0 and 2 becomes (4,3,2).
		val newShape = arr.getShape.updated(newAxis1, arr.getShape(newAxis2)).updated(newAxis2, arr.getShape(newAxis1))

		val newData = new Array[T](newShape.product)

		// Every index of the new shape is visited once; the leaf reads the source element with the
		// two axis indices swapped.
		def iterateNewIndices(dim: Int, newIndices: Array[Int]): Unit =
			if dim == arr.getNdim then
				val oldIndex = getOldIndex(newAxis1, newAxis2, newIndices)
				val newFlatIndex = calculateFlatIndex(newShape, newIndices)
				newData(newFlatIndex) = arr.getArray.asInstanceOf[Array[T]](oldIndex)
			else
				for i <- 0 until newShape(dim) do
					newIndices(dim) = i
					iterateNewIndices(dim + 1, newIndices)

		def getOldIndex(newAxis1: Int, newAxis2: Int, newIndices: Array[Int]): Int =
			// The clone keeps newIndices, the shared recursion buffer, unchanged.
			val oldIndices = newIndices.clone()
			oldIndices(newAxis1) = newIndices(newAxis2)
			oldIndices(newAxis2) = newIndices(newAxis1)
			calculateFlatIndex(arr.getShape, oldIndices)

		iterateNewIndices(0, Array.ofDim[Int](arr.getNdim))

		array(newData, newShape.toArray, arr.getNdim, arr.getDType)

	def where[T: ClassTag](condition: NDArray[Boolean], x: Any, y: Any): NDArray[Double] =
		val condData = condition.getArray.asInstanceOf[Array[Boolean]]
		val xData = x match
			case d: Double => Array.fill(condData.length)(d)
			case i: Int => Array.fill(condData.length)(i.toDouble)
			case arr: NDArray[?] => arr.getArray.map(_.asInstanceOf[Double])
			case _ => throw new IllegalArgumentException("Unsupported type for x")

		val yData = y match
			case d: Double => Array.fill(condData.length)(d)
			case i: Int => Array.fill(condData.length)(i.toDouble)
			case arr: NDArray[?] => arr.getArray.map(_.asInstanceOf[Double])

			case _ =>
				logger.error {s"Unsupported type for y ${y.getClass.getSimpleName}"}
				throw new IllegalArgumentException("Unsupported type for y")

		require(condData.length == xData.length && condData.length == yData.length, "Input arrays must have the same length")

		val resultData = condData.zip(xData).zip(yData).map {
			case ((cond, x), y) => if (cond) x else y
		}
		// The result shape comes from condition; x and y only need the same flat length.
		array(resultData, condition.getShape.toArray, condition.getNdim, DType.Float64)

	def mod[T: ClassTag](arr1: NDArray[T], arr2: Any): NDArray[Double] =
		val data1 = arr1.getArray.map(_.asInstanceOf[Double])
		val data2 = arr2 match {
			case d: Double => Array.fill(data1.length)(d)
			case i: Int => Array.fill(data1.length)(i.toDouble)
			case arr: NDArray[?] => arr.getArray.map(_.asInstanceOf[Double])

			case _ =>
				logger.error {s"Unsupported type for arr2 ${arr2.getClass.getSimpleName}"}
				throw new IllegalArgumentException("Unsupported type for arr2")
		}

		require(data1.length == data2.length, "Input arrays must have the same length")

		val resultData = data1.zip(data2).map {
			case (a, b) =>
				(a % b)
		}

		array(resultData, arr1.getShape.toArray, arr1.getNdim, DType.Float64)

	def unique[T: ClassTag](arr: NDArray[T]): NDArray[T] =
		val data = arr.getArray.asInstanceOf[Array[T]]
		// distinct keeps the first occurrence of each value and does not sort, so [3,1,3,2] gives
		// [3,1,2]. The result is always 1-D.
		val uniqueData = data.distinct

		array(uniqueData, Array(uniqueData.length), 1, arr.getDType)

	def covOld[T: ClassTag](arr: NDArray[T]): NDArray[Double] =
		require(arr.getNdim == 2, "Input must be a 2D array")

		val data = arr.getArray.asInstanceOf[Array[T]].map(_.asInstanceOf[Double])
			.grouped(arr.getShape(1)).toArray

		val n = data.length
		val m = data(0).length

		val mean = data.transpose.map(col => col.sum / n)
		val covMatrix = Array.ofDim[Double](m, m)

		for (i <- 0 until m; j <- 0 until m) {
			var sum = 0.0
			for (k <- 0 until n) {
				sum += (data(k)(i) - mean(i)) * (data(k)(j) - mean(j))
			}
			covMatrix(i)(j) = sum / (n - 1)
		}

		array(covMatrix.flatten, Array(m, m), 2, DType.Float64)

	def cov(x: Array[Array[Double]]): Array[Array[Double]] =
		val n = x.length    // number of observations
		// Empty input gives p = 0 and an empty matrix.
		val p = x.headOption.map(_.length).getOrElse(0)   // number of variables

		// calculate means for each column
		val means = new Array[Double](p)
		for (j <- 0 until p) {
			var sum = 0.0
			for (i <- 0 until n) {
				sum += x(i)(j)
			}
			means(j) = sum / n
		}

		// calculate the covariance matrix
		val covMatrix = Array.ofDim[Double](p, p)
		for (i <- 0 until p) {
			for (j <- 0 until p) {
				var covSum = 0.0
				for (k <- 0 until n) {
					covSum += (x(k)(i) - means(i)) * (x(k)(j) - means(j))
				}
				// Dividing by n - 1 gives the sample covariance.
				covMatrix(i)(j) = covSum / (n - 1)
			}
		}

		covMatrix

	def cov[T: ClassTag](x: NDArray[T])(using num: Numeric[T]): NDArray[T] =
		val shape = x.getShape
		require(shape.length == 2, "Input NDArray must be 2-dimensional")

		val n = shape(0)    // number of observations
		val p = shape(1)    // number of variables
		val data = x.getArray.asInstanceOf[Array[T]]

		// calculate means for each column
		val means = new Array[T](p)
		for (j <- 0 until p) {
			var sum = num.zero
			for (i <- 0 until n) {
				// Data is row-major, with row i holding observation i, so column j of row i sits
				// at i*p + j.
				sum = num.plus(sum, data(i * p + j))
			}
			// The Numeric instance must also be Fractional or Integral, otherwise this throws.
			means(j) = num match {
				case fractional: Fractional[T] => fractional.div(sum, fractional.fromInt(n))
				// Integral means are truncated. For example, the mean of 1 and 2 is 1, and the
				// covariances below are built on that value.
				case integral: Integral[T] => integral.quot(sum, integral.fromInt(n))
				case _ => throw new UnsupportedOperationException("Unsupported numeric type")
			}
		}

		// calculate the covariance matrix
		val covMatrixData = new Array[T](p * p)
		// handle the case when n <= 1 to avoid division by zero or negative
		val divisor = num match {
			// With at most one observation the divisor is one, so there is no division by zero and
			// every entry comes out 0.
			case fractional: Fractional[T] => if (n > 1) fractional.fromInt(n - 1) else fractional.one
			case integral: Integral[T] => if (n > 1) integral.fromInt(n - 1) else integral.one
			case _ => throw new UnsupportedOperationException("Unsupported numeric type")
		}

		for (i <- 0 until p) {
			for (j <- 0 until p) {
				var covSum = num.zero
				for (k <- 0 until n) {
					val diffI = num.minus(data(k * p + i), means(i))
					val diffJ = num.minus(data(k * p + j), means(j))
					covSum = num.plus(covSum, num.times(diffI, diffJ))
				}
				covMatrixData(i * p + j) = num match {
					case fractional: Fractional[T] => fractional.div(covSum, divisor)
					case integral: Integral[T] => integral.quot(covSum, divisor)
					case _ => throw new UnsupportedOperationException("Unsupported numeric type")
				}
			}
		}

		array(covMatrixData, Array(p, p), 2, x.getDType)

	def corrcoef(x: Array[Array[Double]]): Array[Array[Double]] =
		val covMatrix = cov(x)
		val p = covMatrix.length
		val corrMatrix = Array.ofDim[Double](p, p)

		for (i <- 0 until p) {
			for (j <- 0 until p) {
				val stdDevI = Math.sqrt(covMatrix(i)(i))
				val stdDevJ = Math.sqrt(covMatrix(j)(j))
				corrMatrix(i)(j) = covMatrix(i)(j) / (stdDevI * stdDevJ)
			}
		}

		corrMatrix

	def corrcoef[T: ClassTag](x: NDArray[T])(using num: Numeric[T]): NDArray[Double] =
		val covMatrix = cov(x)
		val p = covMatrix.getShape(0)

		val covData = covMatrix.getArray

		// ensure covData is of type Array[T]
		require(covData.isInstanceOf[Array[?]], "covData should be an array of type T")

		val stdDevs = new Array[Double](p)

		// calculate standard deviations from the diagonal of the covariance matrix
		for (i <- 0 until p) {
			val index = i * p + i
			// For integral T the covariances were already truncated before this conversion to
			// Double.
			val variance = num.toDouble(covData(index))
			stdDevs(i) = Math.sqrt(variance)
		}

		// calculate the correlation matrix
		val corrMatrixData = new Array[Double](p * p)

		for (i <- 0 until p) {
			for (j <- 0 until p) {
				val index = i * p + j
				val covValue = num.toDouble(covData(index))
				val stdProduct = stdDevs(i) * stdDevs(j)
				// If either standard deviation is zero, 1.0 is stored instead of dividing.
				corrMatrixData(i * p + j) = if (stdProduct != 0) covValue / stdProduct else 1.0
			}
		}

		array(corrMatrixData, Array(p, p), 2, DType.Float64)

	def median[T: ClassTag](arr: NDArray[T], axis: Int)(using num: Numeric[T]): NDArray[T] =
		val shape = arr.getShape
		require(axis >= 0 && axis < shape.length, s"Axis $axis is out of bounds for array with ${shape.length} dimensions")

		// The reduced axis is kept with length 1, so the result has the same number of dimensions
		// as the input. For example, shape (2,3) with axis 0 gives (1,3).
		val newShape = shape.zipWithIndex.map { case (dim, i) => if i == axis then 1 else dim }
		val resultData = new Array[T](newShape.product)

		def iterateIndices(dim : Int, indices: Array[Int], resultOffset: Int): Unit =
			if dim == shape.length then
				val axisElements = (0 until shape(axis)).map { i =>
					val newIndices = indices.clone()
					newIndices(axis) = i
					getElement(arr, shape, newIndices)
				}.toArray

				val sortedElements = axisElements.sorted
				val medianValue: T =
					if sortedElements.length % 2 == 0 then
						val mid1 = sortedElements(sortedElements.length / 2 - 1)
						val mid2 = sortedElements(sortedElements.length / 2)
						num match
							case n: Fractional[T] => n.div(n.plus(mid1, mid2), n.fromInt(2))
							// Without Fractional, halving is done by subtracting 2 until the
							// remainder is below 2. For example, 3 and 4 sum to 7, which gives 3.
							// The loop runs once per 2 in the sum, so its time grows with the
							// values.
							case n =>
								// for non-fractional types, we simulate division by 2
								val sum = n.plus(mid1, mid2)
								val half = n.fromInt(2)
								// integer division approximation for non-fractionals
								var div = n.zero
								var temp = sum
								while (n.gteq(temp, half)) {
									temp = n.minus(temp, half)
									div = n.plus(div, n.one)
								}
								div
					else
						sortedElements(sortedElements.length / 2)
				resultData(resultOffset) = medianValue

			else if dim != axis then
				for i <- 0 until shape(dim) do
					indices(dim) = i
					// compute the stride for the current dimension manually
					val stride = newShape.drop(dim + 1).product
					// Each branch gets its own copy of indices, so a deeper call cannot change the
					// indices a sibling branch is using.
					iterateIndices(dim + 1, indices.clone(), resultOffset + i * stride)
			else
				// The axis dimension is not looped over here; the leaf collects every position
				// along it.
				iterateIndices(dim + 1, indices, resultOffset)

		def getElement(arr: NDArray[T], shape: Seq[Int], indices: Array[Int]): T =
			val arrData = arr.getArray.asInstanceOf[Array[T]]
			var offset = 0

			for (i <- shape.indices) {
				val index = indices(i)
				val dimLength = shape(i)

				// check bounds
				require(index >= 0 && index < dimLength, s"Index $index out of bounds for dimension $i with length $dimLength")

				// Row-major offset built one dimension at a time. For shape (2,3) and indices
				// (1,2), this gives (0*2+1)*3+2 = 5.
				offset = offset * dimLength + index
			}

			arrData(offset)

		iterateIndices(0, Array.ofDim[Int](shape.length), 0)
		array(resultData, newShape.toArray, newShape.length, arr.getDType)

	def medianOld2[T: ClassTag](arr: NDArray[T], axis: Int)(using num: Numeric[T]): NDArray[T] =
		val shape = arr.getShape
		val newShape = shape.zipWithIndex.map { case (dim, i) => if (i == axis) 1 else dim }
		val resultData = new Array[T](newShape.product)

		// calculate the offset for indexing into the result array
		val resultIndexOffset = newShape.drop(axis + 1).product

		def iterateIndices(dim: Int, indices: Array[Int], resultIndex: Int): Unit =
			if dim == arr.getNdim then
				val axisElements = (0 until shape(axis)).map { i =>
					val newIndices = indices.clone()
					newIndices(axis) = i
					getElement(arr, shape, newIndices)
				}.toArray

				val sortedElements = axisElements.sorted

				val medianValue: T =
					if (sortedElements.length % 2 == 0) {
						val mid1 = sortedElements(sortedElements.length / 2 - 1)
						val mid2 = sortedElements(sortedElements.length / 2)
						num match
							case n: Fractional[T] => n.div(n.plus(mid1, mid2), n.fromInt(2))
							case n =>
								// for non-fractional types, simulate division by 2
								val sum = n.plus(mid1, mid2)
								val half = n.fromInt(2)
								// Integer division approximation for non-fractional
								var div = n.zero
								var temp = sum
								while (n.gteq(temp, half)) {
									temp = n.minus(temp, half)
									div = n.plus(div, n.one)
								}
								div
					} else sortedElements(sortedElements.length / 2)

				resultData(resultIndex) = medianValue

			else if dim != axis then
				for i <- 0 until shape(dim) do
					indices(dim) = i
					// update result index based on the correct dimension offset
					iterateIndices(dim + 1, indices, resultIndex + i * resultIndexOffset)
			else
				iterateIndices(dim + 1, indices, resultIndex)

		// strided access for flat index calculation
		def getElement(arr: NDArray[T], shape: Seq[Int], indices: Array[Int]): T = {
			val arrData = arr.getArray.asInstanceOf[Array[T]]
			var offset = 0
			var stride = 1

			// compute offset based on strides (in reverse order)
			for (i <- indices.length - 1 to 0 by -1) {
				offset += indices(i) * stride
				stride *= shape(i)
			}

			// debugging: print computed offset
			println(s"offset: $offset")

			arrData(offset)
		}

		iterateIndices(0, new Array[Int](arr.getNdim), 0)
		array(resultData, newShape.toArray, newShape.length, arr.getDType)

	def medianOld[T: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] =
		val data = arr.getArray.map(_.asInstanceOf[Double])
		val effectiveAxis = if axis < 0 then arr.getNdim + axis else axis
		require(effectiveAxis >= 0 && effectiveAxis < arr.getNdim, "Axis out of bounds")

		// axis = -1 takes the median of the whole flattened array.
		if (axis == -1)
			val sortedData = data.sorted
			val mid = sortedData.length / 2
			val medianValue = if (sortedData.length % 2 == 0)
				(sortedData(mid - 1) + sortedData(mid)) / 2
			else
				sortedData(mid)

			array(Array(medianValue), Array(1), 1, DType.Float64)
		else
			// The axis is removed from the result shape.
			val newShape = arr.getShape.patch(effectiveAxis, Nil, 1)
			val resultData = new Array[Double](newShape.product)

			def iterateIndices(dim: Int, indices: Array[Int], resultIndex: Int): Unit =
				if dim == arr.getNdim then
					if dim - 1 != effectiveAxis then
						logger.error {s"Unexpected dimension during iteration dim = ${dim}"}
						throw new IllegalStateException("Unexpected dimension during iteration")

					val sliceData = (0 until arr.getShape(effectiveAxis)).map { i =>
						val fullIndices = indices.clone()
						fullIndices(effectiveAxis) = i
						data(calculateFlatIndex(arr.getShape, fullIndices))
					}.sorted
					val mid = sliceData.length / 2
					val medianValue = if sliceData.length % 2 == 0 then (sliceData(mid - 1) + sliceData(mid)) / 2 else sliceData(mid)

					resultData(resultIndex) = medianValue
				else if dim == effectiveAxis then
					iterateIndices(dim + 1, indices, resultIndex)
				else
					for i <- 0 until arr.getShape(dim) do
						indices(dim) = i
						iterateIndices(dim + 1, indices, resultIndex + i * newShape.drop(dim + 1).product)

			iterateIndices(0, new Array[Int](arr.getNdim), 0)

			array(resultData, newShape.toArray, newShape.length, DType.Float64)

	def percentile[T: ClassTag](arr: NDArray[T], q: Double, axis: Int = -1): NDArray[Double] =
		require(q >= 0 && q <= 100, "Percentile must be between 0 and 100 inclusive")
		val data = arr.getArray.asInstanceOf[Array[T]].map(_.asInstanceOf[Double])
		val effectiveAxis = if axis < 0 then arr.getNdim + axis else axis
		require(effectiveAxis >= 0 && effectiveAxis < arr.getNdim, "Axis out of bounds")

		// Only axis = -1 reduces the flattened array. Other negative axes are normalised above and
		// reduce along that axis.
		if (axis == -1)
			// flatten and calculate percentile
			val sortedData = data.sorted

			// Linear interpolation between ranks. With 5 values and q = 30, index = 1.2, so the
			// result is s(1) + 0.2*(s(2)-s(1)).
			val index = (q / 100) * (sortedData.length - 1)
			val lowerIndex = index.toInt
			val fraction = index - lowerIndex

			// interpolate between the closest ranks if needed
			val percentileValue = if (fraction == 0) {
				sortedData(lowerIndex)
			} else {
				sortedData(lowerIndex) + fraction * (sortedData(lowerIndex + 1) - sortedData(lowerIndex))
			}
			array(Array(percentileValue), Array(1), 1, DType.Float64)
		else
			// Unlike median, the reduced axis is removed, so the result has one fewer dimension.
			val newShape = arr.getShape.patch(effectiveAxis, Nil, 1)
			val resultData = new Array[Double](newShape.product)

			def iterateIndices(dim: Int, indices: Array[Int], resultIndex: Int): Unit =
				if dim == arr.getNdim then
					if dim - 1 != effectiveAxis then
						logger.error {s"Unexpected dimension during iteration dim = ${dim}"}
						throw new IllegalStateException("Unexpected dimension during iteration")

					val sliceData = (0 until arr.getShape(effectiveAxis)).map { i =>
						val fullIndices = indices.clone()
						fullIndices(effectiveAxis) = i
						data(calculateFlatIndex(arr.getShape, fullIndices))
					}.sorted

					val index = (q / 100) * (sliceData.length - 1)
					val lowerIndex = index.toInt
					val fraction = index - lowerIndex

					val percentileValue =
						if fraction == 0 then sliceData(lowerIndex)
						else sliceData(lowerIndex) + fraction * (sliceData(lowerIndex + 1) - sliceData(lowerIndex))

					resultData(resultIndex) = percentileValue
				else if dim == effectiveAxis then
					iterateIndices(dim + 1, indices, resultIndex)
				else
					for i <- 0 until arr.getShape(dim) do
						indices(dim) = i
						// The result offset step is the product of the result dimensions after
						// this one.
						iterateIndices(dim + 1, indices, resultIndex + i * newShape.drop(dim + 1).product)

			iterateIndices(0, new Array[Int](arr.getNdim), 0)

			array(resultData, newShape.toArray, newShape.length, DType.Float64)

	def repeat[T: ClassTag](arr: NDArray[T], repeats: Int, axis: Int = 0): NDArray[T] =
		val effectiveAxis = if axis < 0 then arr.getNdim + axis else axis
		require(effectiveAxis >= 0 && effectiveAxis < arr.getNdim, "Axis out of bounds")

		val newShape = arr.getShape.updated(effectiveAxis, arr.getShape(effectiveAxis) * repeats)
		val newData = new Array[T](newShape.product)

		def iterateIndices(dim: Int, srcIndices: Array[Int], destIndices: Array[Int], repeatCount: Int): Unit =
			if dim == arr.getNdim then
				val srcFlatIndex = calculateFlatIndex(arr.getShape, srcIndices)
				val destFlatIndex = calculateFlatIndex(newShape, destIndices)
				newData(destFlatIndex) = arr.getArray(srcFlatIndex)
			else if dim == effectiveAxis then
				for i <- 0 until arr.getShape(dim) do
					srcIndices(dim) = i
					for r <- 0 until repeats do
						val newRepeatCount = r
						// Source index i fills destinations i*repeats through i*repeats + repeats
						// - 1, so [a,b] with repeats 2 gives [a,a,b,b]. A repeats value of 0 gives
						// an empty axis.
						destIndices(dim) = i * repeats + r
						iterateIndices(dim + 1, srcIndices, destIndices, newRepeatCount)
			else
				for i <- 0 until arr.getShape(dim) do
					srcIndices(dim) = i
					destIndices(dim) = i
					iterateIndices(dim + 1, srcIndices, destIndices, repeatCount)

		iterateIndices(0, new Array[Int](arr.getNdim), new Array[Int](newShape.length), 0)

		array(newData, newShape.toArray, newShape.length, arr.getDType)

	def linalg_norm[T: ClassTag](arr: NDArray[T], ord: Double = 2.0, axis: Int = -1): NDArray[Double] =
		val data = arr.getArray.asInstanceOf[Array[T]].map(_.asInstanceOf[Double])
		val effectiveAxis = if (axis < 0) arr.getNdim + axis else axis
		require(effectiveAxis >= 0 && effectiveAxis < arr.getNdim, "Axis out of bounds")

		if (axis == -1) then
			// compute the norm across the entire array (flattened)
			val normValue = if (ord == 2) {
				// euclidean norm (L2 norm)
				Math.sqrt(data.map(x => x * x).sum)
			} else {
				// generalized p-norm
				Math.pow(data.map(x => Math.pow(Math.abs(x), ord)).sum, 1 / ord)
			}
			array(Array(normValue), Array(1), 1, DType.Float64)
		else
			val newShape = arr.getShape.patch(effectiveAxis, Nil, 1)
			val resultData = new Array[Double](newShape.product)

			def iterateIndices(dim: Int, indices: Array[Int], resultIndex: Int): Unit =
				if dim == arr.getNdim then
					val sliceData = (0 until arr.getShape(effectiveAxis)).map { i =>
						val fullIndices = indices.clone()
						fullIndices(effectiveAxis) = i
						data(calculateFlatIndex(arr.getShape, fullIndices))
					}
					val normValue = if (ord == 2) {
						Math.sqrt(sliceData.map(x => x * x).sum)
					} else {
						Math.pow(sliceData.map(x => Math.pow(Math.abs(x), ord)).sum, 1 / ord)
					}
					resultData(resultIndex) = normValue
				else if dim == effectiveAxis then
					iterateIndices(dim + 1, indices, resultIndex)
				else
					for i <- 0 until arr.getShape(dim) do
						indices(dim) = i
						iterateIndices(dim + 1, indices, resultIndex + i * newShape.drop(dim + 1).product)

			iterateIndices(0, new Array[Int](arr.getNdim), 0)

			array(resultData, newShape.toArray, newShape.length, DType.Float64)

	def flip[T: ClassTag](arr: NDArray[T], axis: Int = 0): NDArray[T] =
		val effectiveAxis = if axis < 0 then arr.getNdim + axis else axis
		require(effectiveAxis >= 0 && effectiveAxis < arr.getNdim, "Axis out of bounds")

		val newData = new Array[T](arr.getArray.length)

		def iterateIndices(dim: Int, srcIndices: Array[Int], destIndices: Array[Int]): Unit =
			if dim == arr.getNdim then
				val srcFlatIndex = calculateFlatIndex(arr.getShape, srcIndices)
				val destFlatIndex = calculateFlatIndex(arr.getShape, destIndices)
				newData(destFlatIndex) = arr.getArray(srcFlatIndex)
			else if dim == effectiveAxis then
				for i <- 0 until arr.getShape(dim) do
					srcIndices(dim) = i
					// Mirrored index along the axis. For length 4, index 0 goes to 3 and index 3
					// goes to 0.
					destIndices(dim) = arr.getShape(dim) - 1 - i  // flipping the index
					iterateIndices(dim + 1, srcIndices, destIndices)
			else
				for i <- 0 until arr.getShape(dim) do
					srcIndices(dim) = i
					destIndices(dim) = i
					iterateIndices(dim + 1, srcIndices, destIndices)

		iterateIndices(0, new Array[Int](arr.getNdim), new Array[Int](arr.getNdim))

		array(newData, arr.getShape.toArray, arr.getNdim, arr.getDType)
}
