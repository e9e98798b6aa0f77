/*
 * Applies numpy-style element-wise arithmetic and bitwise operations to two NDArrays with
 * broadcasting, or INVERT to one. Both inputs are flattened. Each output index is turned into
 * coordinates of the broadcast shape, and per-input strides map those coordinates back to a flat
 * index in each input. compute chooses double or long arithmetic from the runtime types, and
 * result casts every value to the first array's element class.
 */
package torch
package numpy
package operate

import enums.OperationType
import enums.OperationType.*
import exception.{ShapeException, UnsupportedDataTypeException}
import matrix.NDArray
import serve.TorchNumpy
import utils.Utils

import scala.reflect.ClassTag
import java.lang.reflect.Array as jArray

/**
 * Element-wise operations over the leaf values of NDArrays, whether they hold flat data or nested
 * rows. The result has the broadcast shape, flat, with the first array's element class and dtype.
 */
class ArithmaticOperations:
  private val utils = new Utils

  @throws[ShapeException]
  def operate[A: ClassTag, B: ClassTag, R: ClassTag](arr1: NDArray[A], arr2: NDArray[B], op: OperationType): NDArray[R] =
    val shape = utils.broadcastShapes(arr1.getShape, arr2.getShape)
    val values1 = TorchNumpy.yieldFlatten(arr1.getArray)
    val values2 = TorchNumpy.yieldFlatten(arr2.getArray)
    val strides1 = broadcastStrides(arr1.getShape, shape.length)
    val strides2 = broadcastStrides(arr2.getShape, shape.length)
    result(arr1, shape) { i =>
      val indices = utils.getMultiDimIndices(i, shape)
      compute(values1(utils.getFlatIndex(indices, strides1)), values2(utils.getFlatIndex(indices, strides2)), op)
    }

  def operate[A: ClassTag, B: ClassTag, R: ClassTag](arr1: NDArray[A], op: OperationType): NDArray[R] =
    // This check stops the two-array operations from taking the unary path. Values are read by
    // position because the output keeps arr1's own shape.
    require(op == INVERT, s"$op takes two arrays")
    val values = TorchNumpy.yieldFlatten(arr1.getArray)
    // integral rejects floating values, and ~ flips every bit of the long, so 5 becomes -6 before
    // castTo narrows it.
    result(arr1, arr1.getShape.toArray)(i => ~integral(values(i), op))

  private def result[A, R: ClassTag](arr1: NDArray[A], shape: Array[Int])(value: Int => Any): NDArray[R] =
    val elementClass = utils.getComponentType(arr1.getArray)
    // The storage class comes from arr1's data, not from R. An Int array plus a Double array
    // stores 1 + 2.5 = 3.5 as 3.
    val data = jArray.newInstance(elementClass, shape.product)
    for i <- 0 until shape.product do
      jArray.set(data, i, ArithmaticOperations.castTo(value(i), elementClass))
    new NDArray[R](data.asInstanceOf[Array[R]], shape.toSeq, shape.length, arr1.getDType)

  /**
   * Strides over an array's own flat data, aligned to the broadcast shape from the trailing axis:
   * padded axes and axes of length 1 get stride 0, so their one element repeats.
   */
  private def broadcastStrides(shape: Seq[Int], ndim: Int): Array[Int] =
    val strides = new Array[Int](ndim)
    var stride = 1
    // For shape (3, 1) under ndim 2, the last axis has length 1 and gets stride 0, and the first
    // axis gets 1, giving (1, 0). Index (2, 3) of a (3, 4) result then reads value 2. A shape (4)
    // padded to ndim 2 gets (0, 1).
    for i <- shape.indices.reverse do
      strides(ndim - shape.length + i) = if shape(i) == 1 then 0 else stride
      stride *= shape(i)
    strides

  private def compute(a: Any, b: Any, op: OperationType): Any =
    (a, b) match
      // If either operand is Double or Float, both are promoted to double and only the four
      // arithmetic operations are allowed. Other pairs use longs, where 7 / 2 gives 3 and division
      // by zero throws ArithmeticException.
      case (_: java.lang.Double | _: java.lang.Float, _) | (_, _: java.lang.Double | _: java.lang.Float) =>
        val (x, y) = (number(a).doubleValue, number(b).doubleValue)
        op match
          case ADDITION       => x + y
          case SUBTRACTION    => x - y
          case MULTIPLICATION => x * y
          case DIVISION       => x / y
          case _              => throw new UnsupportedDataTypeException(s"$op takes integral types")
      case _ =>
        val (x, y) = (integral(a, op), integral(b, op))
        op match
          case ADDITION       => x + y
          case SUBTRACTION    => x - y
          case MULTIPLICATION => x * y
          case DIVISION       => x / y
          case BITWISE_AND    => x & y
          case BITWISE_OR     => x | y
          case BITWISE_XOR    => x ^ y
          case INVERT         => throw new IllegalArgumentException("INVERT takes one array")

  private def number(value: Any): Number = value match
    case n: Number => n
    case _ => throw new UnsupportedDataTypeException(s"Unsupported data type: ${value.getClass.getSimpleName}")

  private def integral(value: Any, op: OperationType): Long = value match
    case _: java.lang.Double | _: java.lang.Float =>
      throw new UnsupportedDataTypeException(s"$op takes integral types, not ${value.getClass.getSimpleName}")
    case _ => number(value).longValue

object ArithmaticOperations:
  /**
   * Converts a number to the given element class; other values pass through unchanged.
   */
  private[operate] def castTo(value: Any, elementClass: Class[?]): Any = value match
    case n: Number =>
      // Classes are tested in order. Boolean is true for any non-zero number, so 0.5 gives true.
      // An unmatched class keeps the Number as it is.
      if elementClass == classOf[Int] then n.intValue
      else if elementClass == classOf[Long] then n.longValue
      else if elementClass == classOf[Double] then n.doubleValue
      else if elementClass == classOf[Float] then n.floatValue
      else if elementClass == classOf[Short] then n.shortValue
      else if elementClass == classOf[Byte] then n.byteValue
      else if elementClass == classOf[Boolean] then n.doubleValue != 0
      else n
    case other => other
