package torch.numpy
package utils

import enums.DType
import exception.ShapeException

import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory

import scala.collection.mutable
import java.lang.{Byte => jByte, Short => jShort, Boolean => jBoolean, Float => jFloat}
import java.lang.{Integer => jInt, Long => jLong, Double => jDouble}
import java.lang.reflect.Array as jArray

final class Utils:
  /**
   * Aligns the shapes from the trailing axis and pads the shorter one with 1s. Each pair of sizes
   * must match, or one of them must be 1. For example, (3, 1) with (4) gives (3, 4), while (2, 3)
   * with (4) throws ShapeException.
   */
  @throws[ShapeException]
  def broadcastShapes(shape1: Seq[Int], shape2: Seq[Int]): Array[Int] =
    val len1 = shape1.size
    val len2 = shape2.size
    val maxLen = math.max(len1, len2)
    val resultShape = new Array[Int](maxLen)

    for i <- 0 until maxLen do
      val dim1 = if i < len1 then shape1(len1 - i - 1) else 1
      val dim2 = if i < len2 then shape2(len2 - i - 1) else 1

      if dim1 == dim2 || dim1 == 1 || dim2 == 1 then
        resultShape(maxLen - i - 1) = math.max(dim1, dim2)
      else
        Utils.logger.error(s"Shapes cannot be broadcast together: $shape1 and $shape2")
        throw ShapeException(s"Shapes cannot be broadcast together: $shape1 and $shape2")
    resultShape

  /**
   * Copies the shape and rejects any zero-sized axis with ShapeException. Negative sizes pass
   * through unchanged.
   */
  @throws[ShapeException]
  def broadcastShapes(shape1: Seq[Int]): Array[Int] =
    val len1 = shape1.size
    val resultShape = new Array[Int](len1)

    for i <- 0 until len1 do
      val dim1 = shape1(i)
      if dim1 == 0 then
        Utils.logger.error(s"Dimension cannot be zero in shape: $shape1")
        throw new ShapeException(s"Dimension cannot be zero in shape: $shape1")
      resultShape(i) = dim1
    resultShape

  /**
   * Keys cover both the primitive classes (classOf[Int] is int) and their java.lang wrappers, so
   * either form resolves. Lookup is by exact class, so a subclass of a listed type is rejected.
   */
  def getElementSize(clazz: Class[_]): Int =
    if Utils.classSizeMap.contains(clazz) then
      Utils.classSizeMap(clazz)
    else
      Utils.logger.error(s"Unsupported data type: ${clazz.getSimpleName}")
      throw new IllegalArgumentException(s"Unsupported data type: ${clazz.getSimpleName}")

  /**
   * Decomposes row-major, with the last axis varying fastest. Flat index 5 in shape (2, 3) gives
   * (1, 2). A zero in shape throws ArithmeticException.
   */
  def getMultiDimIndices(flatIndex: Int, shape: Array[Int]): Array[Int] =
    val ndim = shape.length
    var tmpIndex = flatIndex
    val indices = new Array[Int](ndim)
    for (i <- ndim - 1 to 0 by -1)
      indices(i) = tmpIndex % shape(i)
      tmpIndex /= shape(i)
    indices
  
  /**
   * Takes the dot product of indices and strides, so strides needs at least as many entries as
   * indices. Indices (1, 2) with strides (3, 1) give 5.
   */
  def getFlatIndex(indices: Array[Int], strides: Array[Int]): Int =
    var flatIndex = 0
    for (i <- indices.indices)
      flatIndex += indices(i) * strides(i)
    flatIndex

  /**
   * Retrieves the base type of a multi-dimensional array.
   * This method recursively traverses the component type of a given array,
   * until it identifies the most nested (base) component type that is not an array itself.
   *
   * @tparam T The type of elements in the array.
   * @param array The multi-dimensional array whose base type is to be retrieved.
   * @return The Class object representing the base component type of the array.
   */
  def getComponentType[T](array: T): Class[?] =
    // For a non-array argument getComponentType returns null, and the loop condition then throws
    // NullPointerException.
    var componentType: Class[?] = array.getClass.getComponentType
    while componentType.isArray do
      componentType = componentType.getComponentType
    componentType

  /**
   * Determines if the given array holds plain values.
   * An empty array counts as such; otherwise the first element must be a number or a string,
   * or the array's component type must be primitive.
   *
   * @param array The array to check.
   * @return true if the array holds plain values, false otherwise or if it is not an array.
   */
  def isPrimitive(array: AnyRef): Boolean =
    if array == null || !array.getClass.isArray then
      false
    else if jArray.getLength(array) <= 0 then
      true
    else
      // Only the first element is inspected. Primitive numeric arrays match Number here because
      // jArray.get boxes their elements.
      jArray.get(array, 0) match
        case _: Number => true
        case _: String => true
        // Reached for boolean and char arrays, whose boxed elements are not Numbers. Their
        // primitive component type still yields true.
        case _ => array.getClass.getComponentType != null && array.getClass.getComponentType.isPrimitive

  def isValue(value: AnyRef): Boolean =
    value match
      case _: Number => true
      case _: String => true
      case _ => false

  /**
   * Only boxed Float and Double count, and any other Number returns false.
   */
  def isFloatingPoint(value: AnyRef): Boolean =
    value match
      case _: jFloat => true
      case _: jDouble => true
      case _ => false

object Utils:
  private val logger = Logger(LoggerFactory.getLogger(Utils.getClass))
  /**
   * A mutable map for mapping data types to their respective sizes in bytes.
   */
  val classSizeMap: mutable.HashMap[Class[?], Int] = mutable.HashMap(
    // Mapping of data types to their sizes
    classOf[String] -> 16,
    classOf[Object] -> 16,
    classOf[Int]    -> 4,
    classOf[Long]   -> 8,
    classOf[Double] -> 8,
    classOf[Float]  -> 4,
    classOf[Short]  -> 2,
    classOf[Byte]   -> 1,
    classOf[jBoolean] -> 1,
    classOf[Boolean]-> 1,
    classOf[jInt]   -> 4,
    classOf[jLong]  -> 8,
    classOf[jDouble]-> 8,
    classOf[jFloat] -> 4,
    classOf[jShort] -> 2,
    classOf[jByte]  -> 1
  )

  /**
   * These are NumPy .npy type strings. '<' marks little-endian, and '|' marks one-byte types where
   * byte order does not apply. A DType not listed here throws MatchError.
   */
  def dataTypeToNpyDescr(dataType: DType): String =
    dataType match
      case DType.Bool => "|b1"
      case DType.UInt8 => "|u1"
      case DType.UInt16 => "<u2"
      case DType.UInt32 => "<u4"
      case DType.UInt64 => "<u8"
      case DType.Int8 => "|i1"
      case DType.Int16 => "<i2"
      case DType.Int32 => "<i4"
      case DType.Int64 => "<i8"
      case DType.Float16 => "<f2"
      case DType.Float32 => "<f4"
      case DType.Float64 => "<f8"
