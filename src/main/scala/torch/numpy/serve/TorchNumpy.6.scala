package torch.numpy.serve

import torch.numpy.matrix.NDArray
import torch.numpy.enums.DType
import spire.implicits._
import torch.numpy.enums.OperationType
import torch.numpy.exception.ExceptionMessages
import torch.numpy.exception.ShapeException
import torch.numpy.exception.ShapeMismatchException
import java.lang.reflect
import scala.reflect.ClassTag
import scala.util.Random
import scala.collection.mutable.ListBuffer

object TorchNumpy {

  def toRadians[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.toRadians)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
  }

  def toDegrees[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.toDegrees)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
  }

  /**
   * Results are Double with Float64 dtype, and the output is reshaped to the input's shape.
   */
  def log[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.log)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def log10[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.log10)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def log1p[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.log1p)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def signum[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.signum)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def nextUp[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.nextUp)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def nextDown[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.nextDown)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def exp[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.exp)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def expm1[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.expm1)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  /**
   * Returns the index of the largest value. With axis -1 the array is treated as flat; otherwise
   * the reduction runs along one axis and the result has that axis removed.
   */
  def argmax[T: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Int] = {
    val data = toDoubleArray(arr)
    val shape = arr.getShape

    // Axis -1 means the whole array rather than the last axis. The result is a one-element array
    // of shape (1) holding the flat index. maxBy throws on an empty array.
    if (axis == -1) {
      val maxIndex = data.zipWithIndex.maxBy(_._1)._2
      return array(Array(maxIndex), Array(1), 1, DType.Int32)
    }

    // The output shape is the input shape without the reduced axis. For example, (2, 3, 4) reduced
    // on axis 1 gives (2, 4).
    val newShape = shape.zipWithIndex.filter(_._2 != axis).map(_._1)
    val resultData = Array.fill(newShape.product)(0)
    // step is the number of elements after the axis, and groupSize is one full block spanning the
    // axis. For shape (2, 3, 4) on axis 1, step = 4 and groupSize = 12.
    val step = shape.drop(axis + 1).product
    val groupSize = shape(axis) * step

    // i walks the start of each outer block (0, then 12 in the example). j picks the position
    // inside the trailing dimensions, and k walks the reduced axis, step elements apart.
    for (i <- data.indices by groupSize) {
      for (j <- 0 until step) {
        // The comparison is strict, so ties keep the first index. If no value exceeds
        // -Double.MaxValue (all -Infinity or NaN), the index stays 0.
        var maxValue = -Double.MaxValue
        var maxIndex = 0
        for (k <- 0 until shape(axis)) {
          val value = data(i + k * step + j)
          if (value > maxValue) {
            maxValue = value
            maxIndex = k
          }
        }
        // i / groupSize is the outer block number. Block 1 with j = 2 in the example lands at 1 *
        // 4 + 2 = 6 of the 8 output cells.
        val resultIndex = (i / groupSize * step + j) % resultData.length
        resultData(resultIndex) = maxIndex
      }
    }

    array(resultData, newShape.toArray, newShape.length, DType.Int32)
      .reshape(newShape.toArray*)
  }

  /**
   * Uses the same indexing as argmax, with the comparison reversed. Ties keep the first index, and
   * a lane whose values never fall below Double.MaxValue (all +Infinity or NaN) reports 0.
   */
  def argmin[T: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Int] = {
    val data = toDoubleArray(arr)
    val shape = arr.getShape

    if (axis == -1) {
      val minIndex = data.zipWithIndex.minBy(_._1)._2
      return array(Array(minIndex), Array(1), 1, DType.Int32)
    }

    val newShape = shape.zipWithIndex.filter(_._2 != axis).map(_._1)
    val resultData = Array.fill(newShape.product)(0)
    val step = shape.drop(axis + 1).product
    val groupSize = shape(axis) * step

    for (i <- data.indices by groupSize) {
      for (j <- 0 until step) {
        var minValue = Double.MaxValue
        var minIndex = 0
        for (k <- 0 until shape(axis)) {
          val value = data(i + k * step + j)
          if (value < minValue) {
            minValue = value
            minIndex = k
          }
        }
        val resultIndex = (i / groupSize * step + j) % resultData.length
        resultData(resultIndex) = minIndex
      }
    }
    array(resultData, newShape.toArray, newShape.length, DType.Int32)
      .reshape(newShape.toArray*)
  }

  /**
   * Uses the same axis handling as argmax but stores the value instead of its index. With axis -1,
   * data.max throws on an empty array.
   */
  def max[T: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[T] = {
    val data = toDoubleArray(arr)
    val shape = arr.getShape

    if (axis == -1) {
      val maxValue = data.max
      return array(Array(maxValue), Array(1), 1, DType.Float64)
    }

    val newShape = shape.zipWithIndex.filter(_._2 != axis).map(_._1)
    // Each output cell is written exactly once, by its (block, j) pair, so the fill value only
    // matters if the loops write nothing.
    val resultData = Array.fill(newShape.product)(-Double.MaxValue)
    val step = shape.drop(axis + 1).product
    val groupSize = shape(axis) * step

    for (i <- data.indices by groupSize) {
      for (j <- 0 until step) {
        var maxValue = -Double.MaxValue
        for (k <- 0 until shape(axis)) {
          val value = data(i + k * step + j)
          if (value > maxValue) {
            maxValue = value
          }
        }
        val resultIndex = (i / groupSize * step + j) % resultData.length
        resultData(resultIndex) = maxValue
      }
    }
    array(resultData, newShape.toArray, newShape.length, DType.Float64)
      .reshape(newShape.toArray*)
  }

  /**
   * Mirrors max with the comparison reversed. With axis -1, data.min throws on an empty array.
   */
  def min[T: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[T] = {
    val data = toDoubleArray(arr)
    val shape = arr.getShape

    if (axis == -1) {
      val minValue = data.min
      return array(Array(minValue), Array(1), 1, DType.Float64)
    }

    val newShape = shape.zipWithIndex.filter(_._2 != axis).map(_._1)
    val resultData = Array.fill(newShape.product)(Double.MaxValue)
    val step = shape.drop(axis + 1).product
    val groupSize = shape(axis) * step

    for (i <- data.indices by groupSize) {
      for (j <- 0 until step) {
        var minValue = Double.MaxValue
        for (k <- 0 until shape(axis)) {
          val value = data(i + k * step + j)
          if (value < minValue) {
            minValue = value
          }
        }
        val resultIndex = (i / groupSize * step + j) % resultData.length
        resultData(resultIndex) = minValue
      }
    }

    array(resultData, newShape.toArray, newShape.length, DType.Float64)
      .reshape(newShape.toArray*)
  }

  def clip[T: ClassTag](
      arr: NDArray[T],
      minValue: Double,
      maxValue: Double
  ): NDArray[Double] = {
    // The lower bound is tested first. If minValue > maxValue, anything below minValue becomes
    // minValue, and everything else at or above minValue becomes maxValue.
    def clipFn(elem: Double): Double =
      if (elem < minValue) minValue
      else if (elem > maxValue) maxValue
      else elem
    val newData =
      flattenAndApplyLog(arr.getArray, (elem: Double) => clipFn(elem))
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape.toArray*)
  }

  def cos[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.cos)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def sin[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.sin)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def tan[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.tan)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def tanh[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.tanh)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def atan[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.atan)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def acos[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.acos)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def asin[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.asin)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def cosh[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.cosh)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def cbrt[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.cbrt)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def ulp[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.ulp)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def rint[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.rint)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def floor[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.floor)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def ceil[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.ceil)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def sqrt[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApplyLog(arr.getArray, math.sqrt)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def abs[T: ClassTag](arr: NDArray[T]): NDArray[T] = {
    val newData = flattenAndApplyLog(arr.getArray, math.abs)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  /**
   * The result is always 1-D with as many elements as the mask selected, so the input's shape is
   * lost.
   */
  def mask[T: ClassTag](arr: NDArray[T], mask: NDArray[_]): NDArray[T] = {
    val arrData = arr.getArray
    val maskData = mask.getArray
    require(
      arrData.length == maskData.length,
      "Array and mask must have the same length"
    )
    // Only pairs whose mask entry matches the literal 1 are kept. Any other mask value drops the
    // element.
    val filteredData = arrData.zip(maskData).collect {
      case (value, 1) => value
    }
    array(filteredData, Array(filteredData.length), 1, DType.Float64)
  }

  /**
   * Values lie in [0, 1). A null or empty size yields a single value of shape (1).
   */
  def rand(size: Array[Int] = null, dType: DType = DType.Float64): NDArray[Double] = {
    val actualSize = if (size == null || size.isEmpty) Array(1) else size.toArray
    val numSamples = actualSize.product
    val random = new Random()
    val randomNumbers = Array.fill(numSamples)(random.nextDouble())
    array(randomNumbers, actualSize, actualSize.length, dType)
      .reshape(actualSize*)
  }

  /**
   * Each value is low plus a truncated fraction of (high - low), so it lies in [low, high). A null
   * or empty size yields shape (1).
   */
  def randint(low: Int = 0, high: Int = Int.MaxValue, size: Array[Int] = null, dType: DType = DType.Int32): NDArray[Int] = {
    val actualSize = if (size == null || size.isEmpty) Array(1) else size.toArray
    val numSamples = actualSize.product
    val random = new Random()
    val randomNumbers = Array.fill(numSamples) {
      val randomFloat = random.nextDouble()
      // For example, low = 2, high = 5, r = 0.7 gives 2 + (2.1).toInt = 4.
      low + (randomFloat * (high - low)).toInt
    }
    array(randomNumbers, actualSize, actualSize.length, dType)
      .reshape(actualSize*)
  }

  /**
   * An empty size yields a single value of shape (1).
   */
  def sample(size: Array[Int], dType: DType = DType.Float64): NDArray[Double] = {
    val actualSize = if (size.isEmpty) Array(1) else size.toArray
    val numSamples = actualSize.product
    val random = new Random()
    val randomNumbers = Array.fill(numSamples)(random.nextDouble())
    array(randomNumbers, actualSize, actualSize.length, dType)
      .reshape(actualSize*)
  }

  /**
   * The shuffle writes into a clone, so the input's backing array keeps its order. Shape, ndim and
   * dtype are carried over unchanged.
   */
  def shuffle[T: ClassTag](arr: NDArray[T]): NDArray[T] = {
    var data = arr.getArray.clone()
    val n = data.length
    val random = new Random()
    // Fisher-Yates: j is drawn from [0, i], so each position swaps with itself or an earlier one.
    // This needs n - 1 draws.
    for (i <- (n - 1).to(1).by(-1)) {
      val j = random.nextInt(i + 1)
      val temp = data(i)
      data(i) = data(j)
      data(j) = temp
    }
    array(data, arr.getShape.toArray, arr.getNdim, arr.getDType)
  }

  /**
   * Draws from the flattened input, either with replacement or with each index used at most once.
   * p gives per-element weights, and without p every element gets weight 1 / n.
   */
  def choice[T : ClassTag](a: Any, size: Array[Int] = Array.empty, replace: Boolean = true, p: Array[Double] = null, dType: DType = DType.Float64): 
      NDArray[T] = {
    
    val flatA = flattenArray[T](a)
    require(flatA.nonEmpty, "Input array must not be empty")
    
    // p must match the input length, contain no negatives and sum to 1 within 1e-9. Otherwise
    // require throws before any sampling.
    if (p != null) {
      require(p.length == flatA.length, "Probability array length must match input array length")
      require(p.forall(_ >= 0), "Probability values must be non-negative")
      val sum = p.sum
      require(math.abs(sum - 1.0) < 1e-9, "Probability values must sum to 1")
    }

    val actualSize = if (size.isEmpty) Array(1) else size.toArray
    val numSamples = actualSize.product
    val random = new Random()
    val result = new Array[T](numSamples)

    val probabilities = if (p != null) p else Array.fill(flatA.length)(1.0 / flatA.length)

    if (replace) {
      for (i <- 0 until numSamples) {
        val r = random.nextDouble()
        var index = 0
        var cumulativeProb = 0.0
        // Walks the cumulative distribution. With p = (0.2, 0.5, 0.3) and r = 0.6, index 0 is
        // skipped (0.2 < 0.6) and index 1 is taken (0.7 ≥ 0.6).
        while (index < probabilities.length && cumulativeProb + probabilities(index) < r) {
          cumulativeProb += probabilities(index)
          index += 1
        }
        result(i) = flatA(index)
      }
    } else {
      // Without replacement each draw consumes one index, so asking for more samples than elements
      // is rejected up front.
      require(numSamples <= flatA.length, "Cannot sample more elements than the input array length without replacement")
      val availableIndices = ListBuffer.range(0, flatA.length)
      for (i <- 0 until numSamples) {
        val r = random.nextDouble()
        var cumulativeProb = 0.0
        var index = 0
        while (index < availableIndices.length) {
          val currentIndex = availableIndices(index)
          if (cumulativeProb + probabilities(currentIndex) >= r) {
            val validIndex = currentIndex
            // The chosen slot is overwritten by the last index and the tail is trimmed. This is an
            // O(1) removal that reorders the remaining indices.
            availableIndices(index) = availableIndices.last
            availableIndices.trimEnd(1)
            result(i) = flatA(validIndex)
            index = availableIndices.length // Exit the loop
          } else {
            cumulativeProb += probabilities(currentIndex)
            index += 1
          }
        }
      }
    }

    array(result, actualSize, actualSize.length, dType)
      .reshape(actualSize*)
  }

  /**
   * Same algorithm as choice, but over a plain array whose elements are cast to T when stored.
   */
  def choiceOld[T : ClassTag](a: Array[_], size: Array[Int] = Array.empty, replace: Boolean = true, p: Array[Double] = null, dType: DType = DType.Float64): NDArray[T] = {
    require(a.nonEmpty, "Input array must not be empty")
    if (p != null) {
      require(p.length == a.length, "Probability array length must match input array length")
      require(p.forall(_ >= 0), "Probability values must be non-negative")
      val sum = p.sum
      require(math.abs(sum - 1.0) < 1e-9, "Probability values must sum to 1")
    }
    
    val actualSize = if (size.isEmpty) Array(1) else size.toArray
    val numSamples = actualSize.product
    
    val random = new Random()
    val result = new Array[T](numSamples)
    
    val probabilities = if (p != null) p else Array.fill(a.length)(1.0 / a.length)
    
    if (replace) {
      for (i <- 0 until numSamples) {
        val r = random.nextDouble()
        var index = 0
        var cumulativeProb = 0.0
        while (index < probabilities.length && cumulativeProb + probabilities(index) < r) {
          cumulativeProb += probabilities(index)
          index += 1
        }
        result(i) = a(index).asInstanceOf[T]
      }
    } else {
      require(numSamples <= a.length, "Cannot sample more elements than the input array length without replacement")
      val availableIndices = ListBuffer.range(0, a.length)
      for (i <- 0 until numSamples) {
        val r = random.nextDouble()
        var cumulativeProb = 0.0
        var index = 0
        while (index < availableIndices.length) {
          val currentIndex = availableIndices(index)
          if (cumulativeProb + probabilities(currentIndex) >= r) {
            val validIndex = currentIndex
            availableIndices(index) = availableIndices.last
            availableIndices.trimEnd(1)
            result(i) = a(validIndex).asInstanceOf[T]
            index = availableIndices.length // Exit the loop
          } else {
            cumulativeProb += probabilities(currentIndex)
            index += 1
          }
        }
      }
    }
    
    array(result, actualSize, actualSize.length, dType)
      .reshape(actualSize*)
  }

  /**
   * The output shape is size followed by one trailing axis of pvals.length; with no size it is (1,
   * pvals.length). Each row holds counts for every category.
   */
  def multinomial(n: Int, pvals: Array[Double], size: Array[Int] = null, dType: DType = DType.Int32): NDArray[Double] = {
    val actualSize = if (size == null || size.isEmpty) Array(1, pvals.length) else size.toArray :+ pvals.length
    val numSamples = actualSize.dropRight(1).product
    
    val random = new Random()
    val samples = Array.ofDim[Int](numSamples, pvals.length)
    
    // Counts successes over n independent trials, so the cost grows linearly with n.
    def binomial(n: Int, p: Double): Int = {
      var count = 0
      for (_ <- 0 until n) {
        if (math.random() < p) {
          count += 1
        }
      }
      count
    }
    
    for (s <- 0 until numSamples) {
      var remainingN = n
      var remainingP = pvals.clone()
      // Conditional method: category i is drawn from the trials still unassigned, with probability
      // pvals(i) divided by the mass of categories i onward. For pvals (0.2, 0.3, 0.5), the second
      // category uses 0.3 / 0.8 = 0.375.
      for (i <- 0 until pvals.length - 1) {
        val pSum = remainingP.drop(i).sum
        val p = remainingP(i) / pSum
        val x = binomial(remainingN, p)
        samples(s)(i) = x
        remainingN -= x
      }
      // The last category takes every remaining trial, so each row always sums to n.
      samples(s)(pvals.length - 1) = remainingN
    }
    
    val flatSamples = samples.flatten
    array(flatSamples, actualSize, actualSize.length, dType)
      .reshape(actualSize*)
  }

  /**
   * Values lie in [low, high). A null or empty size yields shape (1).
   */
  def uniform(low: Double = 0.0, high: Double = 1.0, size: Array[Int] = null, dType: DType = DType.Float64): NDArray[Double] = {
    val actualSize = if (size == null || size.isEmpty) Array(1) else size.toArray
    val numSamples = actualSize.product
    val random = new Random()
    val randomNumbers = Array.fill(numSamples) {
      val randomSample = random.nextDouble()
      low + (high - low) * randomSample
    }
    array(randomNumbers, actualSize, actualSize.length, dType)
      .reshape(actualSize*)
  }

  /**
   * Gaussian samples scaled by scale and shifted by loc. A null size yields shape (1).
   */
  def normal(loc: Double = 0.0, scale: Double = 1.0, size: Array[Int] = null, dType: DType = DType.Float64): NDArray[Double] = {
    val actualSize = if (size == null) Array(1) else size
    val numSamples = actualSize.product
    // Each iteration yields two samples, so an odd count rounds up. Five samples take three
    // iterations, and the last z1 is dropped by the index guards below.
    val generationCount = (numSamples + 1) / 2
    
    val randomNumbers = new Array[Double](numSamples)
    var index = 0
    
    // Box-Muller transform: each iteration yields two samples
    for (_ <- 0 until generationCount if index < numSamples) {
      val u1 = scala.math.random()
      val u2 = scala.math.random()
      
      // z0 and z1 come from the same pair (u1, u2), using cosine and sine respectively.
      val z0 = scala.math.sqrt(-2 * scala.math.log(u1)) * scala.math.cos(2 * spire.math.pi * u2)
      val z1 = scala.math.sqrt(-2 * scala.math.log(u1)) * scala.math.sin(2 * spire.math.pi * u2)
      
      val x0 = loc + scale * z0
      val x1 = loc + scale * z1
      
      if (index < numSamples) {
        randomNumbers(index) = x0
        index += 1
      }
      if (index < numSamples) {
        randomNumbers(index) = x1
        index += 1
      }
    }
    
    array(randomNumbers, actualSize, actualSize.length, dType)
      .reshape(actualSize*)
  }

  /**
   * Step 0 is passed down and treated as a unit step by the size formula and by parallelSetAll.
   */
  @throws[ShapeException]
  def arange(end: Int): NDArray[Int] =
    arange(0, end, DType.Int32, 0)

  @throws[ShapeException]
  def arange[T: Numeric: ClassTag](end: Int, shape: Array[Int]): NDArray[T] =
    arange(0, end, DType.Int32, 0, shape)

  @throws[ShapeException]
  def arange(start: Int, end: Int): NDArray[Int] =
    arange(start, end, DType.Int32, 0)

  @throws[ShapeException]
  def arange(
      start: Int,
      end: Int,
      shape: Array[Int]
  ): NDArray[Int] =
    arange(start, end, DType.Int32, 0, shape)

  @throws[ShapeException]
  def arange(
      start: Int,
      end: Int,
      step: Int
  ): NDArray[Int] =
    arange(start, end, DType.Int32, step)

  @throws[ShapeException]
  def arange(
      start: Int,
      end: Int,
      step: Int,
      shape: Array[Int]
  ): NDArray[Int] =
    arange(start, end, DType.Int32, step, shape)

  @throws[ShapeException]
  def arange[T: Numeric: ClassTag](
      start: Int,
      end: Int,
      dType: DType
  ): NDArray[T] =
    arange(start, end, dType, 0)

  @throws[ShapeException]
  def arange[T: Numeric: ClassTag](
      start: Int,
      end: Int,
      dType: DType,
      shape: Array[Int]
  ): NDArray[T] =
    arange(start, end, dType, 0, shape)

  @throws[ShapeException]
  def arange[T: Numeric: ClassTag](
      start: Int,
      end: Int,
      dType: DType,
      step: Int
  ): NDArray[T] = {
    // Negative steps are rejected, so only ascending ranges can be built.
    if (step < 0) {
      logger.debug(
        s"arange step < 0 ${step} ExceptionMessages.negativeSkipException"
      )
      throw new IllegalArgumentException(
        ExceptionMessages.negativeSkipException(step)
      )
    }
    // size = ceil((end - start) / step), with step 0 counted as 1. For start 2, end 9, step 3,
    // that is ceil(7 / 3) = 3 elements: 2, 5, 8.
    val size = Math
      .ceil((end - start).toDouble / (if step == 0 then 1 else step).toDouble)
      .toInt

    arange(start, end, dType, step, Array(size))
  }

  /**
   * Builds start, start + step, ... for the computed size, then fits the values to shape. An empty
   * shape means no shape check.
   */
  @throws[ShapeException]
  def arange[T: ClassTag](
      start: Int,
      end: Int,
      dType: DType,
      step: Int,
      shape: Array[Int]
  )(using Numeric[T]): NDArray[T] = {
    if (step < 0) {
      logger.error(
        s"arange step < 0 ${step} ExceptionMessages.negativeSkipException"
      )
      throw new IllegalArgumentException(
        ExceptionMessages.negativeSkipException(step)
      )
    }
    val size = Math
      .ceil((end - start).toDouble / (if step == 0 then 1 else step).toDouble)
      .toInt
    // end below start gives a negative size, which is rejected here.
    if size < 0 then {
      throw new IllegalArgumentException(
        ExceptionMessages.negativeSizeException(size)
      );
    }
    // shape.length is tested first because reduce throws on an empty array. A non-empty shape must
    // multiply out to exactly size.
    if (
      shape.length != 0 && size != shape
        .reduce((a: Int, b: Int) => a * b)
    ) then {
      logger.error(
        s"arange shape.length != 0 && size != shape.reduce((a: Int, b: Int) => a * b) ${shape.length != 0} ${size != shape
            .reduce((a: Int, b: Int) => a * b)} ExceptionMessages.shapeMismatchException(size, shape*)"
      )
      throw new ShapeMismatchException(
        ExceptionMessages.shapeMismatchException(size, shape*)
      );
    }

    val arr = reflect.Array.newInstance(dType.is, size).asInstanceOf[Array[T]]
    parallelSetAll[T](arr, start, step)
    // A one-axis shape uses the plain one-dimensional constructor. Any other shape is reshaped
    // after construction.
    if (shape.length == 1) new NDArray[T](arr)
    else new NDArray[T](arr, shape.toSeq, shape.length, dType).reshape(shape: _*)
  }

  /**
   * Fills arr in place, so arr must already have its final length.
   */
  def parallelSetAll[T](
      arr: Array[T],
      start: Int,
      step: Int
  )(using Numeric[T]): Unit = {
    val numeric = implicitly[Numeric[T]]
    for (i <- arr.indices) {
      // Element i is start + step * i, with step 0 acting as 1. For start 2 and step 3, this gives
      // 2, 5, 8.
      val value = if (i == 0) i + start else start + (if (step == 0) i else step * i)
      arr(i) = numeric.fromInt(value)
    }
  }

  /** Element-by-element addition of two matrices.
    *
    * To add a matrix to another, both must be of same shape and type.
    * @param arr1
    *   First array to be added.
    * @param arr2
    *   Second array to be added.
    *
    * @group binary_operations
    * @see
    *   torch.numpy.matrix.NDArray
    * @example
    *   {{{
    val a = np.array[Int](Array(1, 2))
    val b = np.array[Int](Array(3, 4))
    np.add(a, b)
    res1: torch.numpy.matrix.NDArray[Int] = [4, 6]
    }}}
    */
  @throws[ShapeException]
  def add[T: ClassTag](arr1: NDArray[T], arr2: NDArray[T]): NDArray[T] =
    arithmaticOperations.operate[T, T, T](
      arr1,
      arr2,
      OperationType.ADDITION
    )

  /** Element-by-element subtraction of two matrices.
    *
    * To subtract a matrix to another, both must be of same shape and type.
    *
    * @param arr1
    *   First array to be subtracted.
    * @param arr2
    *   Second array to be subtracted.
    *
    * @group binary_operations
    * @see
    *   torch.numpy.matrix.NDArray
    * @example
    *   {{{
    val a = np.array[Int](Array(3, 4))
    val b = np.array[Int](Array(1, 2))
    val c = np.subtract(a, b)
    NDArray[Int] = [2, 2]
    }}}
    */
  @throws[ShapeException]
  def subtract[T: ClassTag](arr1: NDArray[T], arr2: NDArray[T]): NDArray[T] =
    arithmaticOperations.operate[T, T, T](
      arr1,
      arr2,
      OperationType.SUBTRACTION
    )

  /** Element-by-element multiplication of two matrices.
    *
    * To multiply a matrix with another, both must be of same shape and type.
    *
    * @param arr1
    *   First array to be multiplied.
    * @param arr2
    *   Second array to be multiplied.
    *
    * @group binary_operations
    * @see
    *   torch.numpy.matrix.NDArray
    * @example
    *   {{{
    val a = np.array[Int](Array(2, 3))
    val b = np.array[Int](Array(2, 3))
    val c = np.multiply(a, b)
    NDArray[Int] = [4, 9]
    }}}
    */
  @throws[ShapeException]
  def multiply[T: ClassTag](arr1: NDArray[T], arr2: NDArray[T]): NDArray[T] =
    arithmaticOperations.operate[T, T, T](
      arr1,
      arr2,
      OperationType.MULTIPLICATION
    )

  /** Element-by-element division of two matrices.
    *
    * To divide a matrix with another, both must be of same shape and type.
    *
    * @param arr1
    *   First array to be divided.
    * @param arr2
    *   Second array to be divided.
    *
    * @group binary_operations
    * @see
    *   torch.numpy.matrix.NDArray
    * @example
    *   {{{
    val a = np.array[Int](Array(4, 9))
    val b = np.array[Int](Array(2, 3))
    val c = np.divide(a, b)
    NDArray[Int] = [2, 3]
    }}}
    */
  @throws[ShapeException]
  def divide[T: ClassTag](arr1: NDArray[T], arr2: NDArray[T]): NDArray[T] =
    arithmaticOperations.operate[T, T, T](
      arr1,
      arr2,
      OperationType.DIVISION
    )

  /** Element-by-element AND operation of bits of two matrices.
    *
    * To AND bits of a matrix with another, both must be of same shape and type.
    *
    * @param arr1
    *   First array to be used.
    * @param arr2
    *   Second array to be used.
    *
    * @group binary_operations
    * @see
    *   torch.numpy.matrix.NDArray
    * @example
    *   {{{
    val a = np.array[Int](Array(2, 4))
    val b = np.array[Int](Array(6, 12))
    val c = np.bitwiseAnd(a, b)
    NDArray[Int] = [2, 4]
    }}}
    */
  @throws[ShapeException]
  def bitwiseAnd[T: ClassTag](arr1: NDArray[T], arr2: NDArray[T]): NDArray[T] =
    arithmaticOperations.operate[T, T, T](
      arr1,
      arr2,
      OperationType.BITWISE_AND
    )

  /** Element-by-element OR operation of bits of two matrices.
    *
    * To OR bits of a matrix with another, both must be of same shape and type.
    *
    * @param arr1
    *   First array to be used.
    * @param arr2
    *   Second array to be used.
    *
    * @group binary_operations
    * @see
    *   torch.numpy.matrix.NDArray
    * @example
    *   {{{
    val a = np.array[Int](Array(2, 4))
    val b = np.array[Int](Array(6, 12))
    val c = np.bitwiseOr(a, b)
    NDArray[Int] = [6, 12]
    }}}
    */
  @throws[ShapeException]
  def bitwiseOr[T: ClassTag](arr1: NDArray[T], arr2: NDArray[T]): NDArray[T] =
    arithmaticOperations.operate[T, T, T](
      arr1,
      arr2,
      OperationType.BITWISE_OR
    )

  /** Element-by-element XOR operation of bits of two matrices.
    *
    * To XOR bits of a matrix with another, both must be of same shape and type.
    * @param arr1
    *   First array to be used.
    * @param arr2
    *   Second array to be used.
    *
    * @group binary_operations
    * @see
    *   torch.numpy.matrix.NDArray
    * @example
    *   {{{
    val a = np.array[Int](Array(2, 4))
    val b = np.array[Int](Array(6, 12))
    val c = np.bitwiseXor(a, b)
    NDArray[Int] = [4, 8]
    }}}
    */
  @throws[ShapeException]
  def bitwiseXor[T: ClassTag](arr1: NDArray[T], arr2: NDArray[T]): NDArray[T] =
    arithmaticOperations.operate[T, T, T](
      arr1,
      arr2,
      OperationType.BITWISE_XOR
    )

  /** Element-by-element Invert(complement) operation of bits of a matrices.
    *
    * To Invert the bits of a matrix will result in (-x-1) of each element.
    * @param arr1
    *   Array to be used.
    *
    * @group binary_operations
    * @see
    *   torch.numpy.matrix.NDArray
    * @example
    *   {{{
    val a = np.array[Int](Array(3, 4))
    val c = np.invert(a)
    NDArray[Int] = [-4, -5]
    }}}
    */
  @throws[ShapeException]
  def invert[T: ClassTag](arr1: NDArray[T]): NDArray[T] =
    arithmaticOperations.operate[T, T, T](arr1, OperationType.INVERT)

  /** Transpose of a matrix.
    *
    * To transpose a matrix, the shape of the new matrix is the reverse of the
    * old one's.
    *
    * @param arr
    *   Array to be transposed.
    *
    * @group array_modification
    * @see
    *   torch.numpy.matrix.NDArray
    * @example
    *   {{{
    val a = np.array[Int](Array(Array(1, 2, 3), Array(4, 5, 6)))
    val b = np.transpose(a)
     NDArray[Int] (3,2)
    [[1, 4],
     [2, 5],
     [3, 6]]
    }}}
    */
  @throws[ShapeException]
  def transpose[T: ClassTag](array: NDArray[T]): NDArray[T] =
    arrayModification.transpose[T](array)

  /** Return a new array of given shape, with entries left at their default
    * value.
    *
    * @param shape
    *   Shape of the empty array, to be created.
    * @return
    *   NDArray[Int]
    *
    * @group array_creation
    * @see
    *   torch.numpy.matrix.NDArray
    * @example
    *   {{{
    scala> np.empty[Int](Array(2, 2))
    res0: NDArray[Int] =
    [[0, 0],
     [0, 0]]
    }}}
    */
  @throws[ShapeException]
  def empty[R: ClassTag](
      shape: Array[Int]
  ): NDArray[R] = {
    val array = reflect.Array.newInstance(classOf[Int], shape: _*)
    new NDArray[R](array.asInstanceOf[Array[R]], shape, shape.length, DType.Int32)
  }

  /** Return a 2-D array with ones on the diagonal and zeros elsewhere.
    *
    * @param rows
    *   Number of rows in the output.
    * @return
    *   NDArray[Int]
    *
    * @group array_creation
    * @see
    *   torch.numpy.matrix.NDArray
    * @example
    *   {{{
    scala> np.eye[Int](2)
    res0: NDArray[Int] =
    [[1, 0],
     [0, 1]]
    }}}
    */
  @throws[ShapeException]
  def eye[R: ClassTag](rows: Int): NDArray[R] = {
    eye[R](rows, rows, 0, DType.Int32)
  }

  @throws[ShapeException]
  def eye[R: ClassTag](rows: Int, dType: DType): NDArray[R] = {
    eye[R](rows, rows, 0, dType)
  }

  /** Return a 2-D array with ones on the diagonal and zeros elsewhere.
    *
    * @param rows
    *   Number of rows in the output.
    * @param cols
    *   Number of columns in the output.
    * @return
    *   NDArray[Int]
    *
    * @group array_creation
    * @see
    *   torch.numpy.matrix.NDArray
    * @example
    *   {{{
    scala> np.eye[Int](2)
    res0: NDArray[Int] =
    [[1, 0],
     [0, 1]]
    }}}
    */
  @throws[ShapeException]
  def eye(rows: Int, cols: Int): NDArray[Int] = {
    eye(rows, cols, 0, DType.Int32)
  }

  @throws[ShapeException]
  def eye[R: ClassTag](
      rows: Int,
      cols: Int,
      dType: DType
  ): NDArray[R] = {
    eye[R](rows, cols, 0, dType)
  }

  /** Return a 2-D array with ones on the diagonal and zeros elsewhere.
    *
    * @param rows
    *   Number of rows in the output.
    * @param cols
    *   Number of columns in the output.
    * @param identityDiagonal
    *   Index of the diagonal: 0 (the default) refers to the main diagonal, a
    *   positive value refers to an upper diagonal, and a negative value to a
    *   lower diagonal.
    * @return
    *   NDArray
    *
    * @group array_creation
    * @see
    *   torch.numpy.matrix.NDArray
    * @example
    *   {{{
    scala> np.eye[Int](2)
    res0: NDArray[Int] =
    [[1, 0],
     [0, 1]]
    }}}
    */
  @throws[ShapeException]
  def eye(
      rows: Int,
      cols: Int,
      identityDiagonal: Int
  ): NDArray[Int] = {
    eye(rows, cols, identityDiagonal, DType.Int32)
  }

  @throws[ShapeException]
  def eye[R: ClassTag](
      rows: Int,
      cols: Int,
      identityDiagonal: Int,
      dType: DType
  ): NDArray[R] = {
    // The diagonal offset must lie strictly inside the columns. For cols = 4, an offset of 4 is
    // rejected.
    if (identityDiagonal >= cols) {
      logger.error(
        s"ExceptionMessages.diagonalGreaterThanColsException($cols, $identityDiagonal)"
      )
      throw new IllegalArgumentException(
        ExceptionMessages.diagonalGreaterThanColsException(cols, identityDiagonal)
      )
    }
    // The absolute offset is bounded by rows for both signs. With rows 2 and cols 5, offset 2 is
    // rejected even though it fits the columns.
    if (Math.abs(identityDiagonal) >= rows) {
      logger.error(
        s"ExceptionMessages.diagonalLessThanRowsException($rows, $identityDiagonal)"
      )
      throw new IllegalArgumentException(
        ExceptionMessages.diagonalLessThanRowsException(rows, identityDiagonal)
      )
    }
    arrayCreation.eye[R](rows, cols, identityDiagonal, dType)
  }

}
