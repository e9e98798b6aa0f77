package torch.numpy.serve

import torch.numpy.matrix.{NDArray, NumpyArray}
import torch.numpy.enums.{DType, Order, Endian}
import torch.numpy.exception.ShapeException
import torch.csv.{CSVReader, CSVFormat, CSVWriter}
import java.io.{FileReader, FileWriter, IOException}
import org.slf4j.{Logger, LoggerFactory}
import torch.numpy.extern.{NpyFile, NpzFile}
import torch.numpy.operate.{ArithmaticOperations, ArrayModification, ArrayCreation}
import scala.util.Random
import scala.reflect.ClassTag
import scala.collection.mutable.ListBuffer
import java.nio.file.Paths
import scala.util.Using
import java.nio.ByteOrder

/** NumPy-like API for Scala
 */
object TorchNumpy {
  val logger: Logger = LoggerFactory.getLogger(TorchNumpy.getClass)

  var arithmaticOperations: ArithmaticOperations = new ArithmaticOperations()
  var arrayModification: ArrayModification = new ArrayModification()
  var arrayCreation: ArrayCreation = new ArrayCreation()

  var randomSeed: Option[Int] = None

  def train_test_split[T: ClassTag](data: NDArray[T], test_size: Double = 0.2, random_state: Int = 42, shuffle: Boolean = true): (NDArray[T], NDArray[T]) = {
    data.trainTestDatasetSplit(test_size, random_state, shuffle)
  }

  // splits the rows of a 2-dim array into (train, test) by a seeded shuffle
  def train_test_split_2d[T: ClassTag](data: NDArray[T], test_size: Double = 0.2, random_state: Int = 42): (NDArray[T], NDArray[T]) = {
    // A fixed seed gives the same shuffle, and so the same split, on every call.
    val random = new Random(random_state)
    val n_samples = data.getShape(0)
    // The test count is floored. 0.2 of 10 rows gives 2 test and 8 train rows, and 0.25 of 10 also
    // gives 2. With test_size 0 the test part is empty.
    val n_test = (test_size * n_samples).toInt
    val indices = random.shuffle((0 until n_samples).toSeq)
    val test_indices = indices.take(n_test)
    val train_indices = indices.drop(n_test)
    val test_data = data.indexSelectFor2Dim(0, test_indices)
    val train_data = data.indexSelectFor2Dim(0, train_indices)
    (train_data, test_data)
  }

  @throws[IOException]
  def loadNDArray[T: ClassTag](path: String): NDArray[T] = {
    new Numpy(path)
    val npArray = new Numpy(path).loadNDArray[T]
    npArray
  }

  def loadNumpyArray[T: ClassTag](path: String): NDArray[_] = {
    val np2 = NpyFile.read(Paths.get(path))
    val npArray = np2.asNDArray[T]
    npArray
  }

  def saveText[T: ClassTag](path: String, data: NDArray[T], is2dim: Boolean = false, rowFirst: Boolean = true): Unit = {
    saveNDArrayToCSV(data, path, is2dim, rowFirst)
  }

  @throws[IOException]
  def saveNpyFile[T: ClassTag](path: String, data: NDArray[T]): Unit = {
    val numpyArray = NumpyArray.fromNDArray(data)
    val numpy = new Numpy(path)
    numpy.save(path, numpyArray)
  }

  def save2DimArrayNpyFile[T: ClassTag](path: String, data: NDArray[T], endian: Endian = Endian.Little, isFortranOrder: Boolean = false): Unit = {
    val order = endian match {
      case Endian.Big => ByteOrder.BIG_ENDIAN
      case Endian.Little => ByteOrder.LITTLE_ENDIAN
      // Host and NA both use the byte order of the running JVM platform.
      case Endian.Host | Endian.NA => ByteOrder.nativeOrder()
      case _ => throw new IllegalArgumentException("Unsupported endianness")
    }
    data.getDType.is match {
      case _: Class[Int] =>
        NpyFile.write(Paths.get(path), data.getArray.asInstanceOf[Array[Int]], data.getShape.toArray, order)
      case _: Class[Double] =>
        NpyFile.write(Paths.get(path), data.getArray.asInstanceOf[Array[Double]], data.getShape.toArray, order)
      case _: Class[Float] =>
        NpyFile.write(Paths.get(path), data.getArray.asInstanceOf[Array[Float]], data.getShape.toArray, order)
      case _: Class[Long] =>
        NpyFile.write(Paths.get(path), data.getArray.asInstanceOf[Array[Long]], data.getShape.toArray, order)
      case _: Class[Short] =>
        NpyFile.write(Paths.get(path), data.getArray.asInstanceOf[Array[Short]], data.getShape.toArray, order)
      case _ => throw new IllegalArgumentException("Unsupported data type")
    }
  }

  def loadNpzFile[T: ClassTag](path: String): Seq[NDArray[_]] = {
    val ndArraySeq = ListBuffer[NDArray[_]]()
    // Using.resource closes the reader even when an unsupported entry type throws partway through.
    Using.resource(NpzFile.read(Paths.get(path))) { reader =>
      logger.debug("will read all ")
      val entries = reader.introspect()
      // Arrays are appended in the order introspect returns the entries.
      entries.foreach { entry =>
        logger.debug(s"entry name: ${entry.name}, type: ${entry.types}, shape: ${entry.shape.mkString("[", ", ", "]")}")
        entry.types match {
          case _: Class[Int] =>
            val entryData = reader.apply(entry.name).asNDArray[Int]
            ndArraySeq.append(entryData)
          case _: Class[Double] =>
            val entryData = reader.apply(entry.name).asNDArray[Double]
            ndArraySeq.append(entryData)
          case _: Class[Float] =>
            val entryData = reader.apply(entry.name).asNDArray[Float]
            ndArraySeq.append(entryData)
          case _: Class[Long] =>
            val entryData = reader.apply(entry.name).asNDArray[Long]
            ndArraySeq.append(entryData)
          case _: Class[Short] =>
            val entryData = reader.apply(entry.name).asNDArray[Short]
            ndArraySeq.append(entryData)
          case _: Class[Boolean] =>
            val entryData = reader.apply(entry.name).asNDArray[Boolean]
            ndArraySeq.append(entryData)
          case _: Class[Byte] =>
            val entryData = reader.apply(entry.name).asNDArray[Byte]
            ndArraySeq.append(entryData)
          case _ =>
            logger.error(s"Unsupported data type ${entry.types}")
            throw new IllegalArgumentException("Unsupported data type")
        }
      }
    }
    ndArraySeq.toSeq
  }

  // byte length of the array data for the given dtype
  private def calculateDataLength[T: ClassTag](array: Array[T], dtype: DType): Int = {
    dtype match {
      case DType.Bool => array.length
      case DType.UInt8 | DType.Int8 => array.length
      case DType.UInt16 | DType.Int16 => array.length * 2
      // Example: 10 Float32 elements take 40 bytes. Float16, OBJECT and any other unlisted dtype
      // throw.
      case DType.UInt32 | DType.Int32 | DType.Float32 => array.length * 4
      case DType.UInt64 | DType.Int64 | DType.Float64 => array.length * 8
      case _ => throw new IllegalArgumentException(s"Unsupported data type: ${dtype}")
    }
  }

  def saveNpzFile[T: ClassTag](path: String, ndArraySeq: Seq[NDArray[T]], arrayNameSeq: Option[Seq[String]] = None): Unit = {
    Using.resource(NpzFile.write(Paths.get(path), false)) { writer =>
      try {
        if (arrayNameSeq.isDefined) {
          // zip stops at the shorter sequence, so arrays without a name, or names without an
          // array, are silently dropped.
          ndArraySeq.zip(arrayNameSeq.get).foreach { case (ndArray, name) =>
            val arrayData = ndArray.getArray
            val arrayShape = ndArray.getShape.toArray
            calculateDataLength(arrayData, ndArray.getDType)
            writer.writeArray(name, arrayData, arrayShape)
          }
        } else {
          // Without names, entries are called arr_0, arr_1 and so on in sequence order, which
          // matches the default naming of numpy's savez.
          ndArraySeq.zipWithIndex.foreach { case (ndArray, index) =>
            val arrayData = ndArray.getArray
            val arrayShape = ndArray.getShape.toArray
            val dataLength = calculateDataLength(arrayData, ndArray.getDType)
            println(s"array name: arr_${index}, shape: ${arrayShape.mkString("[", ", ", "]")}, length: ${dataLength}")
            writer.writeArray(s"arr_${index}", arrayData, arrayShape)
          }
        }
        writer.flush()
      } catch {
        // The error is logged and rethrown, and Using.resource still closes the writer on the way
        // out.
        case e: Exception =>
          logger.error("Error writing to NPZ file", e)
          throw e
      }
    }
  }

  def saveNpzFileOld[T: ClassTag](path: String, ndArraySeq: Seq[NDArray[T]], arrayNameSeq: Option[Seq[String]] = None): Unit = {
    Using.resource(NpzFile.write(Paths.get(path), false)) { writer =>
      if (arrayNameSeq.isDefined) {
        ndArraySeq.zip(arrayNameSeq.get).foreach { (array, name) =>
          writer.writeArray(name, array.getArray, array.getShape.toArray)
        }
      } else {
        ndArraySeq.zipWithIndex.foreach { (array, index) =>
          writer.writeArray(s"arr_${index}", array.getArray, array.getShape.toArray)
        }
      }
      writer.close()
    }
  }

  /** load data from text file
   * path: the path of the file
   * shape: the shape of the array
   * header: whether the file has header or not
   * dtype: the data type of the array, default float32
   */
  def loadText[T: ClassTag](path: String, shape: Seq[Int], header: Boolean = false, dtype: DType = DType.Float32): NDArray[T] = {
    loadNDArrayFromCSV(path, shape, header, dtype)
  }

  def yieldFlatten(data: Array[_]): Array[Any] = {
    // The flattening is depth-first and recursive. Array(Array(1,2), Array(3)) becomes
    // Array(1,2,3), and an empty input gives an empty array.
    data.iterator.flatMap[Any] {
      case arr: Array[_] => yieldFlatten(arr)
      case elem => Iterator.single(elem)
    }.toArray
  }

  // save data to csv file
  def saveNDArrayToCSV[T: ClassTag](ndArray: NDArray[T], filePath: String, is2dim: Boolean = false, rowFirst: Boolean = true): Unit = {
    val csvWriter = CSVWriter.open(new FileWriter(filePath), CSVFormat.defaultCSVFormat)

    val shape = ndArray.getShape
    // Arrays that are not 2-dim, and not flagged is2dim, are flattened to a single sequence of
    // scalars first.
    val data: Seq[Seq[Any]] = if (ndArray.getNdim != 2 && !is2dim) {
      Seq(yieldFlatten(ndArray.getArray).toSeq)
    } else {
      Seq(ndArray.getArray.toSeq)
    }
    // The data is one sequence, so transposing it puts each value on its own line. Example:
    // [1,2,3] is written as three lines with rowFirst, or as the single line "1,2,3" without it.
    if (rowFirst) {
      data.transpose.foreach { row =>
        csvWriter.writeRow(row.toSeq)
      }
    } else {
      csvWriter.writeAll(data)
    }
    csvWriter.flush()
    csvWriter.close()
  }

  // load data from csv file
  def loadNDArrayFromCSV[T: ClassTag](filePath: String, shape: Seq[Int], header: Boolean = false, dtype: DType = DType.Float32): NDArray[T] = {
    val csvData = CSVReader.open(new FileReader(filePath), CSVFormat.defaultCSVFormat)
    val headerDataIter = if (header) {
      // Only the first line is dropped when header is true.
      csvData.iterator.drop(1)
    } else {
      csvData.iterator
    }
    // The parser is chosen by the runtime class of T, not by dtype. dtype is passed through to the
    // array unchanged.
    val c = implicitly[ClassTag[T]].runtimeClass
    if (c == classOf[Float]) {
      // Each cell goes through String.toFloat, so a non-numeric cell throws NumberFormatException.
      // Rows are concatenated in file order before the reshape.
      val header = headerDataIter.map(row => row.map(_.toFloat).toArray).toArray
      array[Float, T](header.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else if (c == classOf[Double]) {
      val header = headerDataIter.map(row => row.map(_.toDouble).toArray).toArray
      array[Double, T](header.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else if (c == classOf[Int]) {
      val header = headerDataIter.map(row => row.map(_.toInt).toArray).toArray
      array[Int, T](header.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else if (c == classOf[Long]) {
      val header = headerDataIter.map(row => row.map(_.toLong).toArray).toArray
      array[Long, T](header.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else if (c == classOf[Short]) {
      val header = headerDataIter.map(row => row.map(_.toShort).toArray).toArray
      array[Short, T](header.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else if (c == classOf[Byte]) {
      val header = headerDataIter.map(row => row.map(_.toByte).toArray).toArray
      array[Byte, T](header.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else if (c == classOf[Boolean]) {
      // Scala's toBoolean accepts only "true" or "false", ignoring case. Any other text throws
      // IllegalArgumentException.
      val header = headerDataIter.map(row => row.map(_.toBoolean).toArray).toArray
      array[Boolean, T](header.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else {
      logger.error(s"Unsupported type: ${implicitly[ClassTag[T]].runtimeClass}")
      throw new IllegalArgumentException(s"Unsupported type: ${implicitly[ClassTag[T]].runtimeClass}")
    }
  }

  @throws[ShapeException]
  def array[T: ClassTag, R: ClassTag](data: Array[T]): NDArray[R] = {
    // R must be the element type T. Erasure means this cast is not checked at runtime, so a
    // mismatch only shows up when elements are used.
    new NDArray[T](data).asInstanceOf[NDArray[R]]
  }

  def array[T: ClassTag, R: ClassTag](data: Array[T], shape: Array[Int], ndim: Int, dType: DType): NDArray[R] = {
    val nd = new NDArray[T](data, shape, ndim, dType)
    nd.asInstanceOf[NDArray[R]]
  }

  def fromSeq[T: ClassTag](data: Seq[T], shape: Array[Int], ndim: Int, dType: DType): NDArray[T] = {
    new NDArray[T](data, shape, ndim, dType)
  }

  /** zeros
   * Return a new array of given shape and type, filled with zeros.
   * shape: the shape of the array
   * order: the order of the array, default is C order
   * dType: the data type of the array
   */
  def zeros(shape: Array[Int]): NDArray[Int] = {
    this.zeros[Int](shape, DType.Int32, Order.C)
  }
  def zeros[T: ClassTag](shape: Array[Int], dType: DType): NDArray[T] = {
    this.zeros[T](shape, dType, Order.C)
  }
  def zeros[T: ClassTag](shape: Array[Int], dType: DType, order: Order): NDArray[T] = {
    arrayCreation.zeros(shape, dType)
  }

  /** ones
   * Return a new array of given shape and type, filled with ones.
   * shape: the shape of the array
   * order: the order of the array, default is C order
   * dType: the data type of the array
   */
  def ones(shape: Array[Int]): NDArray[Int] = {
    this.ones[Int](shape, DType.Int32, Order.C)
  }

  def ones[T: ClassTag](shape: Array[Int], dType: DType): NDArray[T] = {
    this.ones[T](shape, dType, Order.C)
  }

  def ones[T: ClassTag](shape: Array[Int], dType: DType, order: Order): NDArray[T] = {
    arrayCreation.ones(shape, dType)
  }

  /** identity
   * Return a new array of given shape and type with ident on the main diagonal.
   * shape: the shape of the array
   * ident: the value of the diagonal
   * dType: the data type of the array
   */
  def identity(shape: Array[Int], ident: Int): NDArray[Int] = {
    this.identity[Int](shape, ident, DType.Int32, Order.C)
  }
  def identity[T: ClassTag](shape: Array[Int], ident: T, dType: DType): NDArray[T] = {
    this.identity[T](shape, ident, dType, Order.C)
  }
  def identity[T: ClassTag](shape: Array[Int], ident: T, dType: DType, order: Order): NDArray[T] = {
    arrayCreation.identity(shape, ident, dType)
  }

  private def toDoubleArray(arr: NDArray[_]): Array[Double] = {
    arr.getDType match {
      case DType.Bool => arr.getArray.asInstanceOf[Array[Boolean]].map(b => if (b) 1.0 else 0.0)
      case DType.UInt8 => arr.getArray.asInstanceOf[Array[Byte]].map(_.toDouble)
      case DType.UInt16 => arr.getArray.asInstanceOf[Array[Short]].map(_.toDouble)
      case DType.UInt32 => arr.getArray.asInstanceOf[Array[Int]].map(_.toDouble)
      case DType.UInt64 => arr.getArray.asInstanceOf[Array[Long]].map(_.toDouble)
      case DType.Int8 => arr.getArray.asInstanceOf[Array[Byte]].map(_.toDouble)
      case DType.Int16 => arr.getArray.asInstanceOf[Array[Short]].map(_.toDouble)
      case DType.Int32 => arr.getArray.asInstanceOf[Array[Int]].map(_.toDouble)
      case DType.Int64 => arr.getArray.asInstanceOf[Array[Long]].map(_.toDouble)
      case DType.Float16 => arr.getArray.asInstanceOf[Array[Double]].map(_.toDouble)
      case DType.Float32 => arr.getArray.asInstanceOf[Array[Float]].map(_.toDouble)
      case DType.Float64 => arr.getArray.asInstanceOf[Array[Double]]
      case DType.OBJECT => {
        logger.error(s"Unsupported DType ${arr.getDType} for conversion to Double array")
        throw new UnsupportedOperationException(s"Unsupported DType ${arr.getDType} for conversion to Double array")
      }
      case _ => {
        logger.error(s"Unsupported DType ${arr.getDType} for conversion to Double array")
        throw new UnsupportedOperationException(s"Unsupported DType ${arr.getDType} for conversion to Double array")
      }
    }
  }

  private def toDoubleArray[T: ClassTag](arr: NDArray[T]): Array[Double] = {
    flattenToDoubleArray(arr.getArray)
  }

  def stack[T: ClassTag](arrays: Seq[NDArray[T]], axis: Int = 0): NDArray[T] = {
    require(arrays.nonEmpty, "Input array sequence cannot be empty")

    val firstArr = arrays.head
    val ndim = firstArr.getNdim

    // The axis may equal ndim, because the new axis can also be placed after the last existing
    // one.
    require(axis >= 0 && axis <= ndim, "Axis out of bounds")
    // Shapes must be exactly equal. Unlike concatenate, no axis is allowed to differ.
    require(arrays.forall(_.getShape == firstArr.getShape), "All input arrays must have the same shape")

    // Example: four arrays of shape (2,3) stacked at axis 1 give shape (2,4,3).
    val newShape = firstArr.getShape.take(axis) ++ Seq(arrays.length) ++ firstArr.getShape.drop(axis)
    val newData = new Array[T](newShape.product)

    var destIndex = 0
    for (i <- arrays.indices) {
      for (j <- 0 until firstArr.getArray.length) {
        newData(destIndex) = arrays(i).getArray(j)
        destIndex += 1
      }
    }

    new NDArray[T](newData, newShape, ndim + 1, firstArr.getDType)
  }

  def hstack[T: ClassTag](arrays: Seq[NDArray[T]]): NDArray[T] = {
    // A 1-D array has no axis 1, so 1-D inputs are joined end to end along axis 0. An empty
    // sequence fails on head.
    if (arrays.head.getNdim == 1) {
      concatenate(arrays, axis = 0, dtype = arrays.head.getDType)
    } else {
      concatenate(arrays, axis = 1, dtype = arrays.head.getDType)
    }
  }

  def vstack[T: ClassTag](arrays: Seq[NDArray[T]]): NDArray[T] = {
    concatenate(arrays, axis = 0, dtype = arrays.head.getDType)
  }

  def dstack[T: ClassTag](arrays: Seq[NDArray[T]]): NDArray[T] = {
    require(arrays.head.getNdim >= 2, "dstack requires arrays to have at least 2 dimensions")
    concatenate(arrays, axis = 2, dtype = arrays.head.getDType)
  }

  def block[T: ClassTag](blockArray: Seq[Seq[NDArray[T]]]): NDArray[T] = {
    // Each inner row is joined side by side first, and the resulting rows are then joined top to
    // bottom. Blocks in the same row therefore need the same height.
    val rowArrays = blockArray.map(row => hstack(row))
    vstack(rowArrays)
  }

  def column_stack[T: ClassTag](arrays: Seq[NDArray[T]]): NDArray[T] = {
    require(arrays.forall(_.getNdim == 1), "column_stack requires 1-D arrays")
    // Each length-n vector becomes an (n,1) column, so k inputs joined on axis 1 give shape (n,k).
    val reshapedArrays = arrays.map(arr => arr.reshape(arr.getArray.length, 1))
    hstack(reshapedArrays)
  }

  def split[T: ClassTag](ary: NDArray[T], indicesOrSections: Either[Int, Array[Int]], axis: Int): Seq[NDArray[T]] = {
    val shape = ary.getShape
    val splitPoints = indicesOrSections match {
      case Left(numSections) => 
        val sectionSize = shape(axis) / numSections
        (1 until numSections).map(_ * sectionSize).toArray
      case Right(points) => points
    }
    
    var start = 0
    splitPoints.foldLeft(Seq.empty[NDArray[T]]) { (result, end) =>
      val newShape = shape.updated(axis, end - start)
      val newData = extractSubArray(ary.getArray, shape, newShape, axis, start)
      val subArray = new NDArray[T](newData, newShape, ary.getNdim, ary.getDType)
      start = end
      result :+ subArray
    }
  }

  private def extractSubArray[T: ClassTag](src: Array[T], srcShape: Seq[Int], destShape: Seq[Int], axis: Int, start: Int): Array[T] = {
    val destSize = destShape.product
    val dest = new Array[T](destSize)
    var destIndex = 0

    // walks nested arrays, restricting the split axis to [start, start + destShape(axis))
    def loop(currentSrc: Any, dim: Int, indices: Array[Int]): Unit = {
      currentSrc match {
        case arr: Array[_] =>
          // Only the split axis is limited to its window. Every other axis is walked over its full
          // length.
          val range = if (dim == axis) start until (start + destShape(axis)) else 0 until arr.length
          for (i <- range) {
            indices(dim) = i
            loop(arr(i), dim + 1, indices)
          }
        case elem: T =>
          // Elements are copied only at leaf depth, so src must nest exactly srcShape.length
          // arrays deep.
          if (dim == srcShape.length) {
            dest(destIndex) = elem
            destIndex += 1
          }
        case _ =>
          throw new IllegalArgumentException(s"Unexpected type: ${currentSrc.getClass}")
      }
    }

    loop(src, 0, new Array[Int](srcShape.length))
    dest
  }

  @deprecated
  private def extractSubArrayOld[T: ClassTag](src: Array[T], srcShape: Seq[Int], destShape: Seq[Int], axis: Int, start: Int): Array[T] = {
    val destSize = destShape.product
    val dest = new Array[T](destSize)
    var destIndex = 0

    def loop(dim: Int, indices: Array[Int]): Unit = {
      if (dim == srcShape.length) {
        if (indices(axis) >= start && indices(axis) < start + destShape(axis)) {
          val srcIndex = calculateFlatIndex(srcShape, indices)
          dest(destIndex) = src(srcIndex)
          destIndex += 1
        }
      } else {
        val range = if (dim == axis) start until (start + destShape(axis)) else 0 until srcShape(dim)
        for (i <- range) {
          indices(dim) = i
          loop(dim + 1, indices)
        }
      }
    }

    loop(0, new Array[Int](srcShape.length))
    dest
  }

  // row-major flat index of the given multi-dim indices
  private def calculateFlatIndex(shape: Seq[Int], indices: Array[Int]): Int = {
    var flatIndex = 0
    var stride = 1
    for (i <- (shape.length - 1) to 0 by -1) {
      flatIndex += indices(i) * stride
      stride *= shape(i)
    }
    flatIndex
  }

  @deprecated
  def splitOld[T: ClassTag](ary: NDArray[T], indicesOrSections: Either[Int, Array[Int]], axis: Int = 0): Seq[NDArray[T]] = {
    require(axis >= 0 && axis < ary.getNdim, "Axis out of bounds")

    val dimSize = ary.getShape(axis)
    
    val splitPoints = indicesOrSections match {
      case Left(sections) =>
        // Only even splits are accepted here. Size 6 with 3 sections gives points 2, 4, 6.
        require(dimSize % sections == 0, s"Array cannot be split into $sections equal-sized sub-arrays along axis $axis")
        val splitSize = dimSize / sections
        (1 to sections).map(_ * splitSize).toArray[Int]
      case Right(points) =>
        require(points.forall(p => p >= 0 && p <= dimSize), "Split points out of bounds")
        points.sorted
    }

    val subArrays = ListBuffer[NDArray[T]]()
    var start = 0

    for (end <- splitPoints) {
      val subArray = sliceAlongAxis(ary, axis, start, end)
      subArrays += subArray
      start = end
    }

    if (start < dimSize) {
      val subArray = sliceAlongAxis(ary, axis, start, dimSize)
      subArrays += subArray
    }

    subArrays.toSeq
  }

  def array_split[T: ClassTag](ary: NDArray[T], indicesOrSections: Either[Int, Array[Int]], axis: Int = 0): Seq[NDArray[T]] = {
    require(axis >= 0 && axis < ary.getNdim, "Axis out of bounds")

    val dimSize = ary.getShape(axis)
    
    val splitPoints = indicesOrSections match {
      case Left(sections) =>
        val quotient = dimSize / sections
        val remainder = dimSize % sections
        // the first `remainder` sections get one extra element
        (1 to sections).scanLeft(0)((acc, i) => acc + quotient + (if (i <= remainder) 1 else 0)).tail.toArray
      case Right(points) =>
        require(points.forall(p => p >= 0 && p <= dimSize), "Split points out of bounds")
        // The points are sorted before slicing, so their input order does not matter. A repeated
        // point gives a section of size 0 along the axis.
        points.sorted
    }

    val subArrays = ListBuffer[NDArray[T]]()
    var start = 0

    for (end <- splitPoints) {
      val subArray = sliceAlongAxis(ary, axis, start, end)
      subArrays += subArray
      start = end
    }

    // This covers the tail after the last explicit point. For points Array(2, 5) on size 7, the
    // sections are [0,2), [2,5) and [5,7).
    if (start < dimSize) {
      val subArray = sliceAlongAxis(ary, axis, start, dimSize)
      subArrays += subArray
    }

    subArrays.toSeq
  }

  private def sliceAlongAxis[T: ClassTag](ary: NDArray[T], axis: Int, start: Int, end: Int): NDArray[T] = {
    // toArray gives a fresh array, so updating the axis length below leaves the source shape
    // unchanged.
    val newShape = ary.getShape.toArray
    newShape(axis) = end - start

    val newData = new Array[T](newShape.product)
    val index = new Array[Int](ary.getNdim)
    var destIndex = 0

    // Every index of the whole array is visited in row-major order, and only those whose axis
    // index is in [start, end) are copied. The output therefore stays row-major, but each slice
    // costs one pass over the full source.
    def loop(dim: Int): Unit = {
      if (dim == ary.getNdim) {
        if (index(axis) >= start && index(axis) < end) {
          val srcIndex = calculateFlatIndex(ary.getShape, index)
          newData(destIndex) = ary.getArray(srcIndex)
          destIndex += 1
        }
      } else {
        for (i <- 0 until ary.getShape(dim)) {
          index(dim) = i
          loop(dim + 1)
        }
      }
    }

    loop(0)

    new NDArray[T](newData, newShape.toSeq, ary.getNdim, ary.getDType)
  }

  def hsplit[T: ClassTag](ary: NDArray[T], indicesOrSections: Either[Int, Array[Int]]): Seq[NDArray[T]] = {
    require(ary.getNdim >= 2, "hsplit requires at least 2 dimensions")
    split(ary, indicesOrSections, axis = 1)
  }

  def vsplit[T: ClassTag](ary: NDArray[T], indicesOrSections: Either[Int, Array[Int]], axis: Int = 0): Seq[NDArray[T]] = {
    require(ary.getNdim >= 2, "vsplit requires at least 2 dimensions")
    split(ary, indicesOrSections, axis = 0)
  }

  def dsplit[T: ClassTag](ary: NDArray[T], indicesOrSections: Either[Int, Array[Int]]): Seq[NDArray[T]] = {
    require(ary.getNdim >= 3, "dsplit requires at least 3 dimensions")
    split(ary, indicesOrSections, axis = 2)
  }
}
