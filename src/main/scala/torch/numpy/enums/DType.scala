package torch.numpy.enums

import torch.numpy.exception.UnsupportedDataTypeException

import java.lang.reflect.Array as JArray
import scala.reflect.ClassTag

/**
 * Declaration order fixes each case's ordinal, so reordering cases changes ordinal values.
 */
enum DType:
  case Bool, UInt8, UInt16, UInt32, UInt64, Int8, Int16, Int32, Int64, Float16, Float32, Float64,
    OBJECT

  /**
   * These lazy vals sit in the enum body, so every case holds its own separate map instance, filled
   * at first use, once every case exists.
   */
  private[enums] lazy val sizeToTypeNumericMap = scala.collection.mutable.HashMap[Int, DType](1 -> Int8, 2 -> Int16, 4 -> Int32, 8 -> Int64)
  private[enums] lazy val sizeToTypeFloatingPointMap = scala.collection.mutable.HashMap[Int, DType](4 -> Float32, 8 -> Float64)

  /**
   * Keys must stay identical to the toString codes, because is looks classes up by this.toString.
   */
  private[enums] val typeStringToClassMap: Map[String, Class[_]] = Map(
    "b1" -> classOf[Boolean], // 1-bit Boolean (stored as a byte)
    "f2" -> classOf[Double], // 16-bit floating point
    "f4" -> classOf[Float], // 32-bit floating point
    "f8" -> classOf[Double], // 64-bit floating point
    "i1" -> classOf[Byte], // 8-bit integer
    "i2" -> classOf[Short], // 16-bit integer
    "i4" -> classOf[Int], // 32-bit integer (4 bytes)
    "i8" -> classOf[Long], // 64-bit integer (8 bytes)
    "u1" -> classOf[Byte], // 8-bit unsigned integer (stored as signed byte)
    "u2" -> classOf[Short], // 16-bit unsigned integer
    "u4" -> classOf[Int], // 32-bit unsigned integer (stored as signed int)
    "u8" -> classOf[Long], // 64-bit unsigned integer (stored as signed long)
    "obj" -> classOf[Object] // Java/Scala Object
  )

  private[enums] val typeToClassMap: Map[DType, Class[_]] = Map(
    DType.Bool -> classOf[Boolean], // 1-bit Boolean (stored as a byte)
    DType.Float16 -> classOf[Double], // 16-bit floating point
    DType.Float32 -> classOf[Float], // 32-bit floating point
    DType.Float64 -> classOf[Double], // 64-bit floating point
    DType.Int8 -> classOf[Byte], // 8-bit integer
    DType.Int16 -> classOf[Short], // 16-bit integer
    DType.Int32 -> classOf[Int], // 32-bit integer (4 bytes)
    DType.Int64 -> classOf[Long], // 64-bit integer (8 bytes)
    DType.UInt8 -> classOf[Byte], // 8-bit unsigned integer (stored as signed byte)
    DType.UInt16 -> classOf[Short], // 16-bit unsigned integer
    DType.UInt32 -> classOf[Int], // 32-bit unsigned integer (stored as signed int)
    DType.UInt64 -> classOf[Long], // 64-bit unsigned integer (stored as signed long)
    DType.OBJECT -> classOf[Object] // Java/Scala Object
  )

  def asString: String = this match
    case Bool    => "bool"
    case UInt8   => "uInt8"
    case UInt16  => "uInt16"
    case UInt32  => "uInt32"
    case UInt64  => "uInt64"
    case Int8    => "int8"
    case Int16   => "int16"
    case Int32   => "int32"
    case Int64   => "int64"
    case Float16 => "float16"
    case Float32 => "float32"
    case Float64 => "float64"
    case OBJECT  => "object"

  /**
   * These codes are the keys of typeStringToClassMap and the inputs fromString parses, so changing
   * one breaks both lookups.
   */
  override def toString: String = this match
    case Bool    => "b1"
    case UInt8   => "u1" // Byte is signed in Scala
    case UInt16  => "u2" // Short is signed in Scala
    case UInt32  => "u4" // Int is signed in Scala
    case UInt64  => "u8" // Long is signed in Scala
    case Int8    => "i1"
    case Int16   => "i2"
    case Int32   => "i4"
    case Int64   => "i8"
    case Float16 => "f2"
    case Float32 => "f4"
    case Float64 => "f8"
    case OBJECT  => "obj"

  /**
   * JArray.set unboxes reflectively, so the array's element type must accept the cast value or it
   * throws IllegalArgumentException. A boxed value of another width fails the cast with
   * ClassCastException first.
   */
  def set[T](array: Array[T], index: Int, value: T): Unit =
    this match
      case Int8  => JArray.set(array, index, value.asInstanceOf[Byte])
      case Int16 => JArray.set(array, index, value.asInstanceOf[Short])
      case Int32 => JArray.set(array, index, value.asInstanceOf[Int])
      case Int64 => JArray.set(array, index, value.asInstanceOf[Long])
      case UInt8 =>
        JArray.set(array, index, value.asInstanceOf[Byte]) // Note: Scala uses signed Byte
      case UInt16 =>
        JArray.set(array, index, value.asInstanceOf[Short]) // Note: Scala uses signed Short
      case UInt32 =>
        JArray.set(array, index, value.asInstanceOf[Int]) // Note: Scala uses signed Int
      case UInt64 =>
        JArray.set(array, index, value.asInstanceOf[Long]) // Note: Scala uses signed Long
      case Float16 => JArray.set(array, index, value.asInstanceOf[Double])
      case Float32 => JArray.set(array, index, value.asInstanceOf[Float])
      case Float64 => JArray.set(array, index, value.asInstanceOf[Double])
      case Bool    => JArray.set(array, index, value.asInstanceOf[Boolean])
      case OBJECT =>
        throw new UnsupportedDataTypeException("Unsupported data type: " + this)

  /**
   * Floating-point sizes try the floating map, then the numeric map, then default to Float32.
   * Integer sizes default to Int32.
   */
  def fromSize(size: Int, isFloatingPoint: Boolean): DType =
    try {
      if (isFloatingPoint) {
        if (sizeToTypeFloatingPointMap.contains(size)) {
          // After contains succeeds, getOrElseUpdate only returns the stored entry and never
          // inserts OBJECT.
          sizeToTypeFloatingPointMap.getOrElseUpdate(size, DType.OBJECT)
        } else if (sizeToTypeNumericMap.contains(size)) {
          sizeToTypeNumericMap.getOrElseUpdate(size, OBJECT)
        } else {
          Float32
        }
      } else {
        if (sizeToTypeNumericMap.contains(size)) {
          sizeToTypeNumericMap.getOrElseUpdate(size, DType.OBJECT)
        } else {
          Int32
        }
      }
    } catch {
      // Only the message is carried over, so the original cause and stack trace are lost.
      case e: Exception => throw new IllegalArgumentException("fromSize error: " + e.getMessage)
    }

  /**
   * Lookup misses fall back to classOf[Int]. clz is computed only for the printed line.
   */
  def is: Class[_] = {
    println("DType is " + this)
    val clasz = typeStringToClassMap.getOrElse(this.toString, classOf[Int])
    val clz: Class[_] = typeToClassMap.getOrElse(this, classOf[Int])
    println("clasz is " + clasz + " clz is " + clz)
    clasz
  }

  /**
   * The cast to T is unchecked under erasure, so a mismatched T fails later at the use site.
   */
  def getDefaultValue[T]: T =
    this match
      case Int8    => 0.toByte.asInstanceOf[T]
      case Int16   => 0.toShort.asInstanceOf[T]
      case Int32   => 0.asInstanceOf[T]
      case Int64   => 0L.asInstanceOf[T]
      case UInt8   => 0.toByte.asInstanceOf[T]
      case UInt16  => 0.toShort.asInstanceOf[T]
      case UInt32  => 0.asInstanceOf[T]
      case UInt64  => 0L.asInstanceOf[T]
      case Float16 => 0.0.asInstanceOf[T]
      case Float32 => 0.0f.asInstanceOf[T]
      case Float64 => 0.0.asInstanceOf[T]
      case Bool    => false.asInstanceOf[T]
      case OBJECT =>
        throw new UnsupportedDataTypeException("Unsupported data type: " + this)

object DType:
  /**
   * Matching is exact and case-sensitive. "obj" and any other string throw.
   */
  def fromString(str: String): DType = str match
    case "b1" => Bool
    case "f2" => Float16
    case "f4" => Float32
    case "f8" => Float64
    case "i1" => Int8
    case "i2" => Int16
    case "i4" => Int32
    case "i8" => Int64
    case "u1" => UInt8
    case "u2" => UInt16
    case "u4" => UInt32
    case "u8" => UInt64
    case _    => throw Exception("cast error")

  /**
   * Unsigned and Float16 types are never produced here. Only the primitive runtime classes match.
   */
  def fromClassTag[T](tag: ClassTag[T]): DType = tag.runtimeClass match {
    case c if c == classOf[Int]     => DType.Int32
    case c if c == classOf[Double]  => DType.Float64
    case c if c == classOf[Float]   => DType.Float32
    case c if c == classOf[Long]    => DType.Int64
    case c if c == classOf[Short]   => DType.Int16
    case c if c == classOf[Byte]    => DType.Int8
    case c if c == classOf[Boolean] => DType.Bool
    case _ => throw new IllegalArgumentException("Unsupported data type: " + tag.runtimeClass)
  }
