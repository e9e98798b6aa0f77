/*
 * Reads and writes NumPy .npy files. Reading loads the whole stream into memory and checks the
 * magic prefix and version. It then splits the bytes into header bytes, parsed by NumpyHeader, and
 * raw element bytes, and decodes those into a primitive array chosen by the header's dtype and
 * byte order. Writing emits a version 1.0 preamble, a space-padded dict header and the element
 * bytes encoded from a primitive array. The class holds one parsed file in mutable fields filled
 * by its auxiliary constructors; the companion object offers stateless equivalents taking explicit
 * bytes, endian and dtype, plus the float16 bit conversions both use.
 */
package torch.numpy.serve

import torch.numpy.enums.{DType, Endian}
import torch.numpy.matrix.{NDArray, NumpyArray, NumpyHeader}

import java.io._
import java.nio.{ByteBuffer, ByteOrder}
import scala.reflect.ClassTag

/**
 * Construct this through the path or stream constructor, since only they run process and fill data
 * and header, which every getter and element reader dereferences.
 */
class Numpy[T <: DType] {
  /**
   * Raw element bytes that follow the header, assigned once by process; each element reader wraps
   * this array and decodes it from the start.
   */
  private var data: Array[Byte] = _
  /**
   * Parsed header; on an instance built with the no-argument constructor it stays null, so the
   * getters below throw NullPointerException.
   */
  private var header: NumpyHeader = _

  def getIsFortranOrder: Boolean = header.isFortranOrder
  def getEndian: Endian = header.endian
  def getDataType: DType = header.dataType
  def getShape: Array[Int] = header.shape
  def getDescr: String = header.descr

  /**
   * Opens the file and parses it; the finally closes the stream even when process throws for a bad
   * prefix or version.
   */
  @throws[IOException]
  def this(path: String) = {
    this()

    val f = new File(path)
    val fis = new FileInputStream(f)

    try {
      process(fis)
    } finally {
      fis.close()
    }
  }

  /**
   * Parses a caller-supplied stream and closes it afterwards, so the caller cannot read from it
   * again.
   */
  def this(inputStream: InputStream) = {
    this()
    try {
      process(inputStream)
    } finally {
      inputStream.close()
    }
  }

  /**
   * Reads the entire stream into memory, validates the 8-byte preamble, then cuts the rest into
   * header and element bytes. For example, with version 1.0, bytes 8-9 of 0x76 0x00 give headerLen
   * 118, so the header spans bytes 10..127 and data holds everything from byte 128 to the end.
   */
  @throws[IOException]
  private def process(inputStream: InputStream): Unit = {
    val dataIs = new DataInputStream(inputStream)
    val allData = dataIs.readAllBytes()
    val length = allData.length
    dataIs.close()

    // Byte 0 must be 0x93 and bytes 1-5 must spell NUMPY; an input shorter than 6 bytes throws
    // from the String constructor before the check runs.
    val magic = new String(allData, 1, 5)

    if (!(magic == "NUMPY" && (allData(0) & 0xff) == 0x93)) {
      Numpy.logger.error("magic: {} Invalid prefix", magic)
      throw new IOException("Invalid prefix")
    }

    // Only versions 1.0 and 2.0 are accepted; any minor value other than 0 is rejected.
    val major = allData(6)
    val minor = allData(7)
    if (major != 0x1 && major != 0x2) {
      Numpy.logger.error("Numpy process Invalid jaor version: {}", major)
      throw new IOException("Invalid jaor version: " + major)
    }
    if (minor != 0x0) {
      Numpy.logger.error("Numpy process Invalid minor version: {}", minor)
      throw new IOException("Invalid minor version: " + minor)
    }

    var headerLen = 0
    var offset = 0

    var arr: Array[Byte] = null
    var wrapped: ByteBuffer = null
    // Version 1 stores the header length as 2 little-endian bytes at 8-9; version 2 widens it to 4
    // bytes at 8-11, which moves the header start from 10 to 12.
    if (major == 1) {
      arr = Array[Byte](allData(8), allData(9))
      wrapped = ByteBuffer.wrap(arr)
      wrapped.order(ByteOrder.LITTLE_ENDIAN)
      headerLen = wrapped.getShort.toInt
      offset = 10
    } else {
      arr = Array[Byte](allData(8), allData(9), allData(10), allData(11))
      wrapped = ByteBuffer.wrap(arr)
      wrapped.order(ByteOrder.LITTLE_ENDIAN)
      headerLen = wrapped.getInt
      offset = 12
    }

    // Everything after the header is element data; nothing here compares its length with the shape
    // or dtype width.
    val dataLen = length - offset - headerLen

    val headerData = new Array[Byte](headerLen)
    data = new Array[Byte](dataLen)

    System.arraycopy(allData, offset, headerData, 0, headerLen)
    System.arraycopy(allData, offset + headerLen, data, 0, dataLen)

    // The header bytes, including their trailing padding and newline, go to NumpyHeader unchanged.
    header = NumpyHeader.getNumpyHeader(headerData)
  }

  /**
   * Writes a NumpyArray through saveToNpy; its data must be an element array whose runtime type
   * suits its dtype, as convertArrayToBytes requires.
   */
  def save(path: String, numpyArray: NumpyArray): Unit = {
    saveToNpy(
      path,
      numpyArray.data.asInstanceOf[Array[_]],
      numpyArray.shape,
      numpyArray.dataType,
      numpyArray.endian,
      numpyArray.isFortranOrder
    )
  }

  /**
   * Writes version 1.0 output: magic bytes, a 2-byte little-endian header length, an ASCII dict
   * header padded with spaces and ended by a newline, then the encoded elements. It reads no
   * instance state. The file is created or truncated, and the stream is closed even if encoding
   * throws.
   */
  @throws[IOException]
  def saveToNpy(
    path: String,
    array: Array[_],
    shape: Array[Int],
    dataType: DType,
    endian: Endian,
    isFortranOrder: Boolean
  ): Unit = {
    val file = new File(path)
    val fos = new FileOutputStream(file)

    try {
      fos.write(0x93)
      fos.write("NUMPY".getBytes())
      fos.write(0x01)
      fos.write(0x00)

      // The descr keeps '|' for one-byte types and turns '<' into '>' when big-endian, so Int32
      // big-endian gives '>i4'. A one-dimensional shape gets a trailing comma so it reads as a
      // Python tuple: Array(3) becomes (3,), while Array(2,3) becomes (2,3).
      val headerDict = s"{'descr': '${dataTypeToNpyDescr(dataType).replace("<", if (endian == Endian.Little) "<" else ">")}', " +
        s"'fortran_order': ${if (isFortranOrder) "True" else "False"}, 'shape': (${shape.mkString(",")}${if (shape.length == 1) "," else ""})}"
      // Pads so that dict plus newline is a multiple of 16 bytes. A 70-character dict gives (16 -
      // 71 % 16) % 16 = 9 spaces, for 80 header bytes.
      val padding = " " * ((16 - (headerDict.length + 1) % 16) % 16)
      val headerStr = headerDict + padding + "\n"
      val headerBytes = headerStr.getBytes("ASCII")

      val headerLenBuffer = ByteBuffer.allocate(2)
      headerLenBuffer.order(ByteOrder.LITTLE_ENDIAN)
      // The length goes out as a 2-byte short, the width that the 1.0 version bytes written above
      // announce.
      headerLenBuffer.putShort(headerBytes.length.toShort)

      fos.write(headerLenBuffer.array())
      fos.write(headerBytes)

      val dataBytes = convertArrayToBytes(array, dataType, endian)
      fos.write(dataBytes)
    } finally {
      fos.close()
    }
  }

  /**
   * Maps each dtype to its little-endian descr, with '|' for one-byte types where order does not
   * apply. A dtype outside these twelve raises a MatchError.
   */
  private def dataTypeToNpyDescr(dataType: DType): String = {
    dataType match {
      case DType.Bool    => s"|b1"
      case DType.UInt8   => s"|u1"
      case DType.UInt16  => s"<u2"
      case DType.UInt32  => s"<u4"
      case DType.UInt64  => s"<u8"
      case DType.Int8    => s"|i1"
      case DType.Int16   => s"<i2"
      case DType.Int32   => s"<i4"
      case DType.Int64   => s"<i8"
      case DType.Float16 => s"<f2"
      case DType.Float32 => s"<f4"
      case DType.Float64 => s"<f8"
    }
  }

  /**
   * Encodes elements in the requested byte order, picking a branch from both the array's runtime
   * element type and the dtype. The expected inputs mirror what the readers return, such as
   * Array[Int] for UInt8 and UInt16 and Array[Long] for UInt32, so a decoded array can be written
   * back. Any other pairing is logged and raises IllegalArgumentException.
   */
  private def convertArrayToBytes(array: Array[_], dataType: DType, endian: Endian): Array[Byte] = {
    val byteOrder = if (endian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
    Numpy.logger.debug(s"array element type is {}", array.getClass.getComponentType.getSimpleName)

    (array, dataType) match {
      // true becomes 1 and false 0, one byte per element.
      case (arr: Array[Boolean], DType.Bool) =>
        val buffer = ByteBuffer.allocate(arr.length)
        arr.foreach(b => buffer.put(if (b) 1.toByte else 0.toByte))
        buffer.array()
      case (arr: Array[Int], DType.UInt8) =>
        Numpy.logger.debug("debug coming uinit8")
        val buffer = ByteBuffer.allocate(arr.length)
        buffer.order(byteOrder)
        // Keeps only the low 8 bits, so 300 is written as 44.
        arr.foreach(x => buffer.put((x & 0xFF).toByte))
        buffer.array()
      case (arr: Array[Int], DType.UInt16) =>
        val buffer = ByteBuffer.allocate(arr.length * 2)
        buffer.order(byteOrder)
        // toShort keeps the low 16 bits, so 65535 is written as FF FF.
        arr.foreach(x => buffer.putShort(x.toShort))
        buffer.array()
      case (arr: Array[Long], DType.UInt32) =>
        val buffer = ByteBuffer.allocate(arr.length * 4)
        buffer.order(byteOrder)
        // toInt keeps the low 32 bits, so 4294967295L is written as FF FF FF FF.
        arr.foreach(x => buffer.putInt(x.toInt))
        buffer.array()
      // Returns the input array itself rather than a new buffer.
      case (arr: Array[Byte], DType.Int8) => arr
      case (arr: Array[Short], DType.Int16) =>
        val buffer = ByteBuffer.allocate(arr.length * 2)
        buffer.order(byteOrder)
        arr.foreach(x => buffer.putShort(x))
        buffer.array()
      case (arr: Array[Int], DType.Int32) =>
        val buffer = ByteBuffer.allocate(arr.length * 4)
        buffer.order(byteOrder)
        arr.foreach(x => buffer.putInt(x))
        buffer.array()
      // UInt64 shares the signed branch; the 64-bit patterns pass through as they are.
      case (arr: Array[Long], DType.Int64 | DType.UInt64) =>
        val buffer = ByteBuffer.allocate(arr.length * 8)
        buffer.order(byteOrder)
        arr.foreach(x => buffer.putLong(x))
        buffer.array()
      case (arr: Array[Float], DType.Float16) =>
        // Each float is narrowed to a 16-bit pattern by Numpy.floatToHalf, then written as two
        // bytes.
        val halfArr = arr.map(f => Numpy.floatToHalf(f))
        val buffer = ByteBuffer.allocate(halfArr.length * 2)
        buffer.order(byteOrder)
        halfArr.foreach(x => buffer.putShort(x))
        buffer.array()
      case (arr: Array[Float], DType.Float32) =>
        val buffer = ByteBuffer.allocate(arr.length * 4)
        buffer.order(byteOrder)
        arr.foreach(x => buffer.putFloat(x))
        buffer.array()
      case (arr: Array[Double], DType.Float64) =>
        val buffer = ByteBuffer.allocate(arr.length * 8)
        buffer.order(byteOrder)
        arr.foreach(x => buffer.putDouble(x))
        buffer.array()
      // A two-dimensional double array is flattened row by row; rows may differ in length, since
      // only the total element count sizes the buffer.
      case (arr: Array[Array[Double]], DType.Float64) =>
        val buffer = ByteBuffer.allocate(arr.map(_.length).sum * 8)
        buffer.order(byteOrder)
        arr.foreach(_.foreach(x => buffer.putDouble(x)))
        buffer.array()
      case _ =>
        Numpy.logger.error(s"unsupported array type {} or data type {}", array.getClass, dataType.asString)
        throw new IllegalArgumentException(s"Unsupported array type ${array.getClass} or data type ${dataType.asString}")
    }
  }

  /**
   * Returns decoded elements, not raw bytes, together with the header's shape, descr, order,
   * endian and dtype.
   */
  def load: NumpyArray = {
    val data = loadElements
    NumpyArray(data, getShape, getDescr, getIsFortranOrder, getEndian, getDataType)
  }

  /**
   * Casts the decoded array to Array[R], so R must match what loadElements returns for the dtype,
   * such as Float for Float16 and Float32 or Int for UInt8, UInt16 and Int32. The header shape
   * goes in as a sequence, its dimension count as getShape.size, and the result is reshaped to it.
   */
  def loadNDArray[R: ClassTag]: NDArray[R] = {
    val data = loadElements
    new NDArray[R](data.asInstanceOf[Array[R]], getShape.toIndexedSeq, getShape.size, getDataType).reshape(getShape: _*)
  }

  /**
   * Picks one reader by header dtype. UInt8, UInt16 and UInt32 widen to a larger signed type so
   * values stay non-negative.
   */
  def loadElements: Array[_] = {
    getDataType match {
      case DType.Bool    => boolElements
      case DType.UInt8   => uint8Elements
      case DType.UInt16  => uint16Elements
      case DType.UInt32  => uint32Elements
      case DType.UInt64  => uint64Elements
      case DType.Int8    => int8Elements
      case DType.Int16   => int16Elements
      case DType.Int32   => int32Elements
      case DType.Int64   => int64Elements
      case DType.Float16 => float16Elements
      case DType.Float32 => float32Elements
      case DType.Float64 => float64Elements
      case _ =>
        Numpy.logger.error(s"unsupported data type {} numpy data parse fault, please check data path or data type", getDataType)
        throw new Exception("numpy data parse fault, please check data path or data type")
    }
  }

  /**
   * The element count is data.length / 2, so a trailing odd byte is skipped; each 2-byte pattern
   * is expanded by Numpy.halfToFloat.
   */
  def float16Elements: Array[Float] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (getEndian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Float](data.length / 2)
    for (i <- elements.indices) {
      val half = wrapped.getShort
      elements(i) = Numpy.halfToFloat(half)
    }
    elements
  }

  /**
   * As with every multi-byte reader here, the count uses integer division and the byte order comes
   * from the header.
   */
  def float32Elements: Array[Float] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (getEndian eq Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Float](data.length / 4)
    for (i <- elements.indices) {
      elements(i) = wrapped.getFloat()
    }
    elements
  }

  def float64Elements: Array[Double] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (getEndian eq Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Double](data.length / 8)
    for (i <- elements.indices) {
      elements(i) = wrapped.getDouble()
    }
    elements
  }

  /**
   * One-byte types have no byte order, so the endian is not consulted.
   */
  def int8Elements: Array[Byte] = {
    val wrapped = ByteBuffer.wrap(data)

    val elements = new Array[Byte](data.length)
    for (i <- elements.indices) {
      elements(i) = wrapped.get()
    }
    elements
  }

  def int16Elements: Array[Short] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (getEndian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Short](data.length / 2)
    for (i <- elements.indices) {
      elements(i) = wrapped.getShort
    }
    elements
  }

  def int32Elements: Array[Int] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (getEndian eq Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Int](data.length / 4)
    for (i <- elements.indices) {
      elements(i) = wrapped.getInt
    }
    elements
  }

  def int64Elements: Array[Long] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (getEndian eq Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Long](data.length / 8)
    for (i <- elements.indices) {
      elements(i) = wrapped.getLong
    }
    elements
  }

  def uint8Elements: Array[Int] = {
    val wrapped = ByteBuffer.wrap(data)

    val elements = new Array[Int](data.length)
    for (i <- elements.indices) {
      // & 0xff drops the sign extension, so byte 0xFF reads as 255, not -1.
      elements(i) = wrapped.get() & 0xff
    }
    elements
  }

  def uint16Elements: Array[Int] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (getEndian eq Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Int](data.length / 2)
    for (i <- elements.indices) {
      // Masking getShort's sign extension makes FF FF read as 65535.
      elements(i) = wrapped.getShort & 0xFFFF
    }
    elements
  }

  def uint32Elements: Array[Long] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (getEndian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Long](data.length / 4)
    for (i <- elements.indices) {
      // The long mask keeps each value within 0..4294967295.
      elements(i) = wrapped.getInt & 0xFFFFFFFFL
    }
    elements
  }

  def uint64Elements: Array[Long] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (getEndian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Long](data.length / 8)
    for (i <- elements.indices) {
      // Read as a signed Long, so patterns with the top bit set come back negative.
      elements(i) = wrapped.getLong
    }
    elements
  }

  def boolElements: Array[Boolean] = {
    val wrapped = ByteBuffer.wrap(data)

    val elements = new Array[Boolean](data.length)
    for (i <- elements.indices) {
      // Any non-zero byte counts as true.
      elements(i) = wrapped.get != 0
    }
    elements
  }
}

/**
 * Stateless counterpart of the class, plus the float16 conversions that the class also calls.
 */
object Numpy {
  /**
   * Private logger that the class reaches through its companion.
   */
  private val logger = com.typesafe.scalalogging.Logger(org.slf4j.LoggerFactory.getLogger(getClass))

  /**
   * Unlike the class's load, the NumpyArray returned here carries the raw element bytes as its
   * data; loadElement with its endian and dtype decodes them.
   */
  def load(path: String): NumpyArray = {
    val f = new File(path)
    val fis = new FileInputStream(f)

    try processData(fis)
    finally fis.close()
  }

  /**
   * Encodes numpyArray.data with convertNDArrayToBytes, so data must already be a decoded array
   * matching the dtype; a raw Array[Byte] is accepted only under Int8.
   */
  def save(path: String, numpyArray: NumpyArray): Unit = {
    saveToNumpyFile(
      path,
      numpyArray.data.asInstanceOf[Array[_]],
      numpyArray.shape,
      numpyArray.dataType,
      numpyArray.endian,
      numpyArray.isFortranOrder
    )
  }

  /**
   * Same preamble, padding and header layout as the class's saveToNpy; only the element encoder
   * differs.
   */
  @throws[IOException]
  def saveToNumpyFile(
    path: String,
    array: Array[_],
    shape: Array[Int],
    dataType: DType,
    endian: Endian,
    isFortranOrder: Boolean
  ): Unit = {
    val file = new File(path)
    val fos = new FileOutputStream(file)

    try {
      fos.write(0x93)
      fos.write("NUMPY".getBytes())
      fos.write(0x01)
      fos.write(0x00)

      val headerDict = s"{'descr': '${dataTypeToNpyDescr(dataType).replace("<", if (endian == Endian.Little) "<" else ">")}', " +
        s"'fortran_order': ${if (isFortranOrder) "True" else "False"}, 'shape': (${shape.mkString(",")}${if (shape.length == 1) "," else ""})}"
      val padding = " " * ((16 - (headerDict.length + 1) % 16) % 16)
      val headerStr = headerDict + padding + "\n"
      val headerBytes = headerStr.getBytes("ASCII")

      val headerLenBuffer = ByteBuffer.allocate(2)
      headerLenBuffer.order(ByteOrder.LITTLE_ENDIAN)
      headerLenBuffer.putShort(headerBytes.length.toShort)

      fos.write(headerLenBuffer.array())
      fos.write(headerBytes)

      val dataBytes = convertNDArrayToBytes(array, dataType, endian)
      fos.write(dataBytes)
    } finally {
      fos.close()
    }
  }

  private def dataTypeToNpyDescr(dataType: DType): String = {
    dataType match {
      case DType.Bool    => s"|b1"
      case DType.UInt8   => s"|u1"
      case DType.UInt16  => s"<u2"
      case DType.UInt32  => s"<u4"
      case DType.UInt64  => s"<u8"
      case DType.Int8    => s"|i1"
      case DType.Int16   => s"<i2"
      case DType.Int32   => s"<i4"
      case DType.Int64   => s"<i8"
      case DType.Float16 => s"<f2"
      case DType.Float32 => s"<f4"
      case DType.Float64 => s"<f8"
    }
  }

  /**
   * Same type and dtype pairings as convertArrayToBytes, without the two-dimensional Float64
   * branch and without logging before it throws.
   */
  private def convertNDArrayToBytes(array: Array[_], dataType: DType, endian: Endian): Array[Byte] = {
    val byteOrder = if (endian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
    logger.debug(s"array element type is {}", array.getClass.getComponentType.getSimpleName)

    (array, dataType) match {
      case (arr: Array[Boolean], DType.Bool) =>
        val buffer = ByteBuffer.allocate(arr.length)
        arr.foreach(b => buffer.put(if (b) 1.toByte else 0.toByte))
        buffer.array()
      case (arr: Array[Int], DType.UInt8) =>
        logger.debug("debug access  uinit8")
        val buffer = ByteBuffer.allocate(arr.length)
        buffer.order(byteOrder)
        arr.foreach(x => buffer.put((x & 0xFF).toByte))
        buffer.array()
      case (arr: Array[Int], DType.UInt16) =>
        val buffer = ByteBuffer.allocate(arr.length * 2)
        buffer.order(byteOrder)
        arr.foreach(x => buffer.putShort(x.toShort))
        buffer.array()
      case (arr: Array[Long], DType.UInt32) =>
        val buffer = ByteBuffer.allocate(arr.length * 4)
        buffer.order(byteOrder)
        arr.foreach(x => buffer.putInt(x.toInt))
        buffer.array()
      case (arr: Array[Byte], DType.Int8) =>
        arr
      case (arr: Array[Short], DType.Int16) =>
        val buffer = ByteBuffer.allocate(arr.length * 2)
        buffer.order(byteOrder)
        arr.foreach(x => buffer.putShort(x))
        buffer.array()
      case (arr: Array[Int], DType.Int32) =>
        val buffer = ByteBuffer.allocate(arr.length * 4)
        buffer.order(byteOrder)
        arr.foreach(x => buffer.putInt(x))
        buffer.array()
      case (arr: Array[Long], DType.Int64 | DType.UInt64) =>
        val buffer = ByteBuffer.allocate(arr.length * 8)
        buffer.order(byteOrder)
        arr.foreach(x => buffer.putLong(x))
        buffer.array()
      case (arr: Array[Float], DType.Float16) =>
        val halfArr = arr.map(f => floatToHalf(f))
        val buffer = ByteBuffer.allocate(halfArr.length * 2)
        buffer.order(byteOrder)
        halfArr.foreach(x => buffer.putShort(x))
        buffer.array()
      case (arr: Array[Float], DType.Float32) =>
        val buffer = ByteBuffer.allocate(arr.length * 4)
        buffer.order(byteOrder)
        arr.foreach(x => buffer.putFloat(x))
        buffer.array()
      case (arr: Array[Double], DType.Float64) =>
        val buffer = ByteBuffer.allocate(arr.length * 8)
        buffer.order(byteOrder)
        arr.foreach(x => buffer.putDouble(x))
        buffer.array()
      case _ =>
        throw new IllegalArgumentException(s"Unsupported array type ${array.getClass} or data type ${dataType.asString}")
    }
  }

  /**
   * Sizes the buffer from available(), which for a file stream is the bytes left to read, and
   * readFully fills exactly that many. The prefix, version and slicing rules match process, but
   * the element bytes are returned undecoded.
   */
  @throws[IOException]
  private def processData(inputStream: InputStream): NumpyArray = {
    val length = inputStream.available()
    val dataIs = new DataInputStream(inputStream)
    val allData = new Array[Byte](length)
    dataIs.readFully(allData)
    dataIs.close()

    val magic = new String(allData, 1, 5)
    if (magic == "NUMPY" && (allData(0) & 0xFF) == 0x93) {
      val major = allData(6)
      val minor = allData(7)
      if (major != 1 && major != 2) throw new IOException("Invalid jaor version: " + major)
      if (minor != 0) throw new IOException("Invalid minor version: " + minor)

      var headerLen = 0
      var offset = 0

      if (major == 1) {
        val arr = Array(allData(8), allData(9))
        val wrapped = ByteBuffer.wrap(arr)
        wrapped.order(ByteOrder.LITTLE_ENDIAN)
        headerLen = wrapped.getShort
        offset = 10
      } else {
        val arr = Array(allData(8), allData(9), allData(10), allData(11))
        val wrapped = ByteBuffer.wrap(arr)
        wrapped.order(ByteOrder.LITTLE_ENDIAN)
        headerLen = wrapped.getInt
        offset = 12
      }

      val dataLen = length - offset - headerLen
      val headerData = new Array[Byte](headerLen)
      val data = new Array[Byte](dataLen)

      System.arraycopy(allData, offset, headerData, 0, headerLen)
      System.arraycopy(allData, offset + headerLen, data, 0, dataLen)

      val header: NumpyHeader = NumpyHeader.getNumpyHeader(headerData)
      NumpyArray(
        data,
        header.shape,
        header.descr,
        header.isFortranOrder,
        header.endian,
        header.dataType
      )
    } else throw new IOException("Invalid prefix")
  }

  /**
   * Decodes an IEEE 754 half: bit 15 is the sign, bits 10-14 the exponent with bias 15, bits 0-9
   * the mantissa. For example, 0x3C00 gives s 0, e 15 and m 0, so 1.0 * 2^0 = 1.0.
   */
  private def halfToFloat(half: Short): Float = {
    // The masks discard the sign extension that shifting a Short brings in.
    val s = (half >> 15) & 0x1
    val e = (half >> 10) & 0x1f
    val m = half & 0x3ff

    // Exponent 0 means signed zero, or a subnormal with no implicit leading 1, scaled by 2^-14.
    if (e == 0) {
      if (m == 0) return if (s == 0) 0.0f else -0.0f
      else {
        // subnormal value
        val exp = -14
        val mant = m / 1024.0f
        return (1 - 2 * s) * (mant * math.pow(2, exp)).toFloat
      }
    } else if (e == 0x1f) {
      if (m == 0) return if (s == 0) Float.PositiveInfinity else Float.NegativeInfinity
      else return Float.NaN
    }

    // Normal values restore the implicit leading 1; (1 - 2 * s) applies the sign as +1 or -1.
    val exp = e - 15
    val mant = m / 1024.0f + 1.0f
    (1 - 2 * s) * (mant * math.pow(2, exp)).toFloat
  }

  /**
   * Narrows a float's bits to a half pattern. It moves the sign from bit 31 to bit 15, rebiases
   * the exponent from 127 to 15 and keeps the top 10 of the 23 mantissa bits, truncating the rest
   * instead of rounding. For example, 1.0f has bits 0x3F800000 and unbiased exponent 0, giving 15
   * << 10 = 0x3C00.
   */
  private def floatToHalf(f: Float): Short = {
    val fbits = java.lang.Float.floatToIntBits(f)
    val sign = (fbits >> 16) & 0x8000
    var exponent = ((fbits >> 23) & 0xff) - 127
    val mantissa = fbits & 0x007fffff

    // Exponent 128 is float infinity or NaN; a NaN keeps its high mantissa bits.
    if (exponent == 128) return (sign | 0x7c00 | (mantissa >> 13)).toShort
    // Magnitudes beyond the half range become signed infinity.
    if (exponent > 15) return (sign | 0x7c00).toShort
    // Unbiased exponents -14 to 15 stay normal. Lower ones fall through: exponent -15 shifts
    // 0x800000 right by 14 to give 0x200, which is 2^-15, while 0.0f (exponent -127) hits the
    // 24-bit cap and keeps only the sign.
    if (exponent > -15) {
      exponent += 15
      return (sign | (exponent << 10) | (mantissa >> 13)).toShort
    }
    // Below 2^-14 the half is subnormal: the implicit leading 1 joins the mantissa, scaled to 2^-24.
    (sign | ((mantissa | 0x800000) >> math.min(24, -exponent - 1))).toShort
  }

  /**
   * Decodes raw element bytes into the same array types the class readers return; the Bool, UInt8
   * and Int8 readers ignore endian.
   */
  def loadElement(data: Array[Byte], endian: Endian, dtype: DType): Array[_] = {
    dtype match {
      case DType.Bool    => boolElements(data, endian)
      case DType.UInt8   => uint8Elements(data, endian)
      case DType.UInt16  => uint16Elements(data, endian)
      case DType.UInt32  => uint32Elements(data, endian)
      case DType.UInt64  => uint64Elements(data, endian)
      case DType.Int8    => int8Elements(data, endian)
      case DType.Int16   => int16Elements(data, endian)
      case DType.Int32   => int32Elements(data, endian)
      case DType.Int64   => int64Elements(data, endian)
      case DType.Float16 => float16Elements(data, endian)
      case DType.Float32 => float32Elements(data, endian)
      case DType.Float64 => float64Elements(data, endian)
      case _ => throw new Exception("numpy data parse fault, please check data path or data type")
    }
  }

  /**
   * Two bytes per half, with a trailing odd byte skipped, then expanded by halfToFloat.
   */
  private def float16Elements(data: Array[Byte], endian: Endian): Array[Float] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (endian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Float](data.length / 2)
    for (i <- elements.indices) {
      val half = wrapped.getShort
      elements(i) = halfToFloat(half)
    }
    elements
  }

  private def float32Elements(data: Array[Byte], endian: Endian): Array[Float] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (endian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Float](data.length / 4)
    for (i <- elements.indices) {
      elements(i) = wrapped.getFloat()
    }
    elements
  }

  private def float64Elements(data: Array[Byte], endian: Endian): Array[Double] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (endian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Double](data.length / 8)
    for (i <- elements.indices) {
      elements(i) = wrapped.getDouble()
    }
    elements
  }

  /**
   * Masks the sign extension of getShort, so FF FF reads as 65535.
   */
  private def uint16Elements(data: Array[Byte], endian: Endian): Array[Int] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (endian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Int](data.length / 2)
    for (i <- elements.indices) {
      elements(i) = wrapped.getShort & 0xFFFF
    }
    elements
  }

  private def int32Elements(data: Array[Byte], endian: Endian): Array[Int] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (endian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Int](data.length / 4)
    for (i <- elements.indices) {
      elements(i) = wrapped.getInt
    }
    elements
  }

  /**
   * Any non-zero byte counts as true; the endian argument is unused for one-byte data.
   */
  private def boolElements(data: Array[Byte], endian: Endian): Array[Boolean] = {
    val wrapped = ByteBuffer.wrap(data)

    val elements = new Array[Boolean](data.length)
    for (i <- elements.indices) {
      elements(i) = wrapped.get != 0
    }
    elements
  }

  private def uint8Elements(data: Array[Byte], endian: Endian): Array[Int] = {
    val wrapped = ByteBuffer.wrap(data)

    val elements = new Array[Int](data.length)
    for (i <- elements.indices) {
      elements(i) = wrapped.get() & 0xff
    }
    elements
  }

  /**
   * The long mask keeps each value within 0..4294967295.
   */
  private def uint32Elements(data: Array[Byte], endian: Endian): Array[Long] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (endian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Long](data.length / 4)
    for (i <- elements.indices) {
      elements(i) = wrapped.getInt & 0xFFFFFFFFL
    }
    elements
  }

  /**
   * Values with the top bit set come back as negative Longs.
   */
  private def uint64Elements(data: Array[Byte], endian: Endian): Array[Long] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (endian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Long](data.length / 8)
    for (i <- elements.indices) {
      elements(i) = wrapped.getLong
    }
    elements
  }

  private def int8Elements(data: Array[Byte], endian: Endian): Array[Byte] = {
    val wrapped = ByteBuffer.wrap(data)
    val elements = new Array[Byte](data.length)
    for (i <- elements.indices) {
      elements(i) = wrapped.get
    }
    elements
  }

  private def int16Elements(data: Array[Byte], endian: Endian): Array[Short] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (endian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Short](data.length / 2)
    for (i <- elements.indices) {
      elements(i) = wrapped.getShort
    }
    elements
  }

  /**
   * The count is data.length / 8, so up to seven trailing bytes are skipped.
   */
  private def int64Elements(data: Array[Byte], endian: Endian): Array[Long] = {
    val wrapped = ByteBuffer.wrap(data)
    wrapped.order(if (endian == Endian.Little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

    val elements = new Array[Long](data.length / 8)
    for (i <- elements.indices) {
      elements(i) = wrapped.getLong
    }
    elements
  }
}
