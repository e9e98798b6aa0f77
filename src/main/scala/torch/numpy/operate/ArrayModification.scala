/*
 * Reverses the axis order of an NDArray. transpose hands the array's nested form to
 * transposeRecursive, which visits every element index in row-major order and reads each element
 * through getValue. Each element is written into a flat array at the position calculateNewIndex
 * computes for the reversed shape, and the flat result is then reshaped to that reversed shape.
 */
package torch
package numpy
package operate

import matrix._
import utils.Utils

import scala.reflect.ClassTag
import java.lang.reflect.Array as jArray

class ArrayModification:
  private val utils = new Utils

  def transpose[T: ClassTag](ndArray: NDArray[T]): NDArray[T] =
    val originalShape = ndArray.getShape
    val newShape = originalShape.reverse
    val originalArray: Array[T] = ndArray.reshape(originalShape*).getArray
    val newArray = transposeRecursive[T](originalArray, originalShape, newShape, 0)
    NDArray(newArray, newShape, newShape.length, ndArray.getDType).reshape(newShape*)

  private def transposeRecursive[T: ClassTag](arr: Any, originalShape: Seq[Int], newShape: Seq[Int], currentDim: Int): Array[T] =
    // A rank-1 input comes back unchanged, because currentDim 0 already equals its last dimension.
    if currentDim == originalShape.length - 1 then
      arr.asInstanceOf[Array[T]]
    else
      // The flat buffer takes the innermost element class of the nested input, so primitive
      // element types stay primitive.
      val newArray = jArray.newInstance(utils.getComponentType(arr), newShape.product).asInstanceOf[Array[T]]
      val indices = Array.fill(originalShape.length)(0)

      // The recursion fixes indices(dim) for each dimension in turn and copies one element once
      // all are set; the index argument only tracks depth.
      def loop(index: Int, dim: Int): Unit =
        if dim == originalShape.length then
          val newIndex = calculateNewIndex(indices, originalShape, newShape)
          val value = getValue(arr, indices, 0)
          newArray(newIndex) = value.asInstanceOf[T]
        else
          for i <- 0 until originalShape(dim) do
            indices(dim) = i
            loop(index + 1, dim + 1)

      loop(0, 0)
      newArray

  /**
   * Reverses the source index and folds it row-major over newShape. For shape (2,3), index (1,2)
   * becomes (2,1) in shape (3,2): 1*1 + 2*2 = 5.
   */
  private def calculateNewIndex(indices: Array[Int], originalShape: Seq[Int], newShape: Seq[Int]): Int =
    val transposedIndices = indices.reverse
    var newIndex = 0
    var stride = 1
    for i <- newShape.indices.reverse do
      newIndex += transposedIndices(i) * stride
      stride *= newShape(i)
    newIndex

  /**
   * Descends one nested level per leading index, then reads the last index from the innermost
   * array.
   */
  private def getValue(arr: Any, indices: Array[Int], dim: Int): Any =
    var arr_ = arr
    var dim_ = dim
    while dim_ != indices.length - 1 do
      arr_ = jArray.get(arr_, indices(dim_))
      dim_ += 1
    jArray.get(arr_, indices(dim_))

  private def getValueOld(arr: Any, indices: Array[Int], dim: Int): Any =
    if dim == indices.length - 1 then
      arr.asInstanceOf[Array[AnyRef]](indices(dim))
    else
      getValue(arr.asInstanceOf[Array[AnyRef]](indices(dim)), indices, dim + 1)

  @Deprecated
  def transposeOld[T: ClassTag](ndArray: NDArray[T]): NDArray[T] =
    val originalShape = ndArray.getShape
    val newShape = originalShape.reverse
    val originalArray: Array[T] = ndArray.getArray
    val newArray = transposeRecursive[T](originalArray, originalShape, newShape, 0)
    NDArray(newArray, newShape, newShape.length, ndArray.getDType).reshape(newShape*)

  @Deprecated
  private def transposeRecursiveOld[T: ClassTag](arr: Any, originalShape: Seq[Int], newShape: Seq[Int], currentDim: Int): Array[T] =
    if currentDim == originalShape.length - 1 then
      arr.asInstanceOf[Array[T]]
    else
      val subArraySize = originalShape.drop(currentDim + 1).product
      val newSubArraySize = newShape.drop(currentDim + 1).product
      val newArrayLength = newShape(currentDim)
      val result = Array.ofDim[T](newArrayLength * newSubArraySize)

      arr.asInstanceOf[Array[AnyRef]].zipWithIndex.foreach { case (subArr, i) =>
        val transposedSubArr = transposeRecursive[T](subArr, originalShape, newShape, currentDim + 1)
        val originalIndexOffset = i * subArraySize
        val newIndexOffset = (i % newArrayLength) * newSubArraySize
        transposedSubArr.copyToArray(result, newIndexOffset, newSubArraySize)
      }
      result
