package torch
package numpy
package operate

import enums.DType
import matrix.NDArray
import utils.Utils

import scala.reflect.ClassTag
import java.lang.reflect.Array as jArray

/**
 * Creates arrays of a given shape filled by position, with values of the dtype's element class.
 */
class ArrayCreation:
  private val utils = new Utils

  def zeros[T: ClassTag](shape: Array[Int], dType: DType): NDArray[T] =
    filled(shape, dType)(_ => 0)

  def ones[T: ClassTag](shape: Array[Int], dType: DType): NDArray[T] =
    filled(shape, dType)(_ => 1)

  /**
   * ident where all indices are equal, zero elsewhere.
   */
  def identity[T: ClassTag](shape: Array[Int], ident: T, dType: DType): NDArray[T] =
    filled(shape, dType)(indices => if indices.forall(_ == indices(0)) then ident else 0)

  /**
   * Ones on the k-th diagonal (0 the main one, positive above, negative below), zeros elsewhere.
   */
  def eye[R: ClassTag](rows: Int, cols: Int, k: Int, dType: DType): NDArray[R] =
    filled(Array(rows, cols), dType)(indices => if indices(1) - indices(0) == k then 1 else 0)

  private def filled[T: ClassTag](shape: Array[Int], dType: DType)(value: Array[Int] => Any): NDArray[T] =
    val elementClass = dType.is
    val data = jArray.newInstance(elementClass, shape.product)
    for i <- 0 until shape.product do
      jArray.set(data, i, ArithmaticOperations.castTo(value(utils.getMultiDimIndices(i, shape)), elementClass))
    new NDArray[T](data.asInstanceOf[Array[T]], shape.toSeq, shape.length, dType)
