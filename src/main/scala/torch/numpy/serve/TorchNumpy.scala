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
import scala.util.control.Breaks.{break, breakable}
import torch.numpy.enums.OperationType
import torch.numpy.exception.ExceptionMessages
import torch.numpy.exception.ShapeMismatchException
import java.lang.reflect

/** NumPy-like API for Scala
 */
object TorchNumpy {
/**
 * Shared logger: most rejection paths log at error level and then throw, so the log records the
 * failure even when a caller catches the exception; npz loading also logs each entry at debug
 * level.
 */
val logger: Logger = LoggerFactory.getLogger(TorchNumpy.getClass)

  // Delegate for add, subtract, multiply, divide, the bitwise functions and invert; because it is
  // a var, replacing it redirects every later call to those functions.
  var arithmaticOperations: ArithmaticOperations = new ArithmaticOperations()
  // Delegate for transpose; replacing this var changes what every later transpose call does.
  var arrayModification: ArrayModification = new ArrayModification()
  // Delegate for zeros, ones, identity and eye; their public overloads only fill in defaults
  // before calling into it.
  var arrayCreation: ArrayCreation = new ArrayCreation()

  // Stays None until seed is called. random_permutation reads it to reseed the global Random
  // before shuffling, so with a seed set, repeated permutations of the same input come out
  // identical; the other samplers never read it and rely on the reseeding that seed itself does.
  var randomSeed: Option[Long] = None

  // Hands the whole job to the array's own trainTestDatasetSplit with the fraction, seed and
  // shuffle flag unchanged; the defaults are a 0.2 test fraction, seed 42 and shuffling on.
  def train_test_split[T: ClassTag](data: NDArray[T], test_size: Double = 0.2, random_state: Int = 42, shuffle: Boolean = true): (NDArray[T], NDArray[T]) = {
    data.trainTestDatasetSplit(test_size, random_state, shuffle)
  }

  // splits the rows of a 2-dim array into (train, test) by a seeded shuffle
  def train_test_split_2d[T: ClassTag](data: NDArray[T], test_size: Double = 0.2, random_state: Int = 42): (NDArray[T], NDArray[T]) = {
    // A local generator seeded from random_state, independent of the global Random and of seed, so
    // equal seeds on equal row counts give the same split every time.
    val random = new Random(random_state)
    val n_samples = data.getShape(0)
    // Truncates toward zero: 0.2 of 11 rows is 2.2, so there are 2 test rows and 9 training rows.
    // A fraction worth less than one row yields an empty test set.
    val n_test = (test_size * n_samples).toInt
    // Shuffling all row indices and then cutting at n_test makes the two sets disjoint, and
    // together they cover every row exactly once.
    val indices = random.shuffle((0 until n_samples).toSeq)
    val test_indices = indices.take(n_test)
    val train_indices = indices.drop(n_test)
    // Rows are selected along dimension 0 in shuffled order, so neither part keeps the input's row
    // order.
    val test_data = data.indexSelectFor2Dim(0, test_indices)
    val train_data = data.indexSelectFor2Dim(0, train_indices)
    (train_data, test_data)
  }

  // Builds a Numpy reader on the path and lets it produce the array; an IOException from the read
  // propagates, as the annotation declares.
  @throws[IOException]
  def loadNDArray[T: ClassTag](path: String): NDArray[T] = {
    new Numpy(path).loadNDArray[T]
  }

  // Reads one .npy file through NpyFile and converts it to an NDArray; the result type is
  // existential because the element type comes from the file.
  def loadNumpyArray[T: ClassTag](path: String): NDArray[_] = {
    NpyFile.read(Paths.get(path)).asNDArray[T]
  }

  // Its argument order differs from saveNDArrayToCSV, so this wrapper reorders the arguments; the
  // two flags pass through unchanged.
  def saveText[T: ClassTag](path: String, data: NDArray[T], is2dim: Boolean = false, rowFirst: Boolean = true): Unit = {
    saveNDArrayToCSV(data, path, is2dim, rowFirst)
  }

  // Converts to NumpyArray first, then a Numpy instance built without a path writes it to the
  // given path.
  @throws[IOException]
  def saveNpyFile[T: ClassTag](path: String, data: NDArray[T]): Unit = {
    val numpyArray = NumpyArray.fromNDArray(data)
    val numpy = new Numpy()
    numpy.save(path, numpyArray)
  }

  def save2DimArrayNpyFile[T: ClassTag](path: String, data: NDArray[T], endian: Endian = Endian.Little, isFortranOrder: Boolean = false): Unit = {
    // Host and NA both map to the JVM's native byte order, so in that case the byte order of the
    // file depends on the machine that writes it.
    val order = endian match {
      case Endian.Big => ByteOrder.BIG_ENDIAN
      case Endian.Little => ByteOrder.LITTLE_ENDIAN
      case Endian.Host | Endian.NA => ByteOrder.nativeOrder()
      case _ => throw new IllegalArgumentException("Unsupported endianness")
    }
    // Dispatches on the runtime class of the dtype. The data is flattened into one primitive array
    // and the shape is passed separately, so the file keeps the dimensions. Element classes other
    // than Int, Double, Float, Long and Short, such as Boolean or Byte, are rejected before
    // anything is written.
    data.getDType.is match {
      case c if c == classOf[Int] =>
        NpyFile.write(Paths.get(path), data.flatten.getArray.asInstanceOf[Array[Int]], data.getShape.toArray, order)
      case c if c == classOf[Double] =>
        NpyFile.write(Paths.get(path), data.flatten.getArray.asInstanceOf[Array[Double]], data.getShape.toArray, order)
      case c if c == classOf[Float] =>
        NpyFile.write(Paths.get(path), data.flatten.getArray.asInstanceOf[Array[Float]], data.getShape.toArray, order)
      case c if c == classOf[Long] =>
        NpyFile.write(Paths.get(path), data.flatten.getArray.asInstanceOf[Array[Long]], data.getShape.toArray, order)
      case c if c == classOf[Short] =>
        NpyFile.write(Paths.get(path), data.flatten.getArray.asInstanceOf[Array[Short]], data.getShape.toArray, order)
      case _ => throw new IllegalArgumentException("Unsupported data type")
    }
  }

  // Using.resource closes the npz reader when the block ends. If an unsupported entry type throws
  // partway through, the reader is still closed and the arrays read so far are discarded along
  // with the exception.
  def loadNpzFile[T: ClassTag](path: String): Seq[NDArray[_]] = {
    val ndArraySeq = ListBuffer[NDArray[_]]()
    Using.resource(NpzFile.read(Paths.get(path))) { reader =>
      logger.debug("will read all ")
      // Entries are processed in the order introspect returns them, and the result sequence keeps
      // that order, so positions match the archive listing.
      val entries = reader.introspect()
      entries.foreach { entry =>
        logger.debug(s"entry name: ${entry.name}, type: ${entry.types}, shape: ${entry.shape.mkString("[", ", ", "]")}")
        // Each branch converts the entry with an explicit type argument. The classOf comparisons
        // require an exact type match, with no widening between numeric types.
        entry.types match {
          case c if c == classOf[Int] =>
            val entryData = reader.apply(entry.name).asNDArray[Int]
            ndArraySeq.append(entryData)
          case c if c == classOf[Double] =>
            val entryData = reader.apply(entry.name).asNDArray[Double]
            ndArraySeq.append(entryData)
          case c if c == classOf[Float] =>
            val entryData = reader.apply(entry.name).asNDArray[Float]
            ndArraySeq.append(entryData)
          case c if c == classOf[Long] =>
            val entryData = reader.apply(entry.name).asNDArray[Long]
            ndArraySeq.append(entryData)
          case c if c == classOf[Short] =>
            val entryData = reader.apply(entry.name).asNDArray[Short]
            ndArraySeq.append(entryData)
          case c if c == classOf[Boolean] =>
            val entryData = reader.apply(entry.name).asNDArray[Boolean]
            ndArraySeq.append(entryData)
          case c if c == classOf[Byte] =>
            val entryData = reader.apply(entry.name).asNDArray[Byte]
            ndArraySeq.append(entryData)
          case _ =>
            logger.error(s"Unsupported data type ${entry.types}")
            throw new IllegalArgumentException("Unsupported data type")
        }
      }
    }
    // Copies the buffer into an immutable Seq, so callers cannot append to it.
    ndArraySeq.toSeq
  }

  // byte length of the array data for the given dtype
  private def calculateDataLength[T: ClassTag](array: Array[T], dtype: DType): Int = {
    // Bytes per element times element count: 10 Int32 values give 40 and 10 Float64 values give
    // 80. Float16, OBJECT and any other dtype without a branch throw.
    dtype match {
      case DType.Bool => array.length
      case DType.UInt8 | DType.Int8 => array.length
      case DType.UInt16 | DType.Int16 => array.length * 2
      case DType.UInt32 | DType.Int32 | DType.Float32 => array.length * 4
      case DType.UInt64 | DType.Int64 | DType.Float64 => array.length * 8
      case _ => throw new IllegalArgumentException(s"Unsupported data type: ${dtype}")
    }
  }

  // Arrays are named from arrayNameSeq when it is given, otherwise arr_0, arr_1 and so on by
  // position. zip stops at the shorter sequence, so extra arrays or extra names are silently left
  // out.
  def saveNpzFile[T: ClassTag](path: String, ndArraySeq: Seq[NDArray[T]], arrayNameSeq: Option[Seq[String]] = None): Unit = {
    Using.resource(NpzFile.write(Paths.get(path), false)) { writer =>
      try {
        if (arrayNameSeq.isDefined) {
          ndArraySeq.zip(arrayNameSeq.get).foreach { case (ndArray, name) =>
            val arrayData = ndArray.getArray
            val arrayShape = ndArray.getShape.toArray
            // The length itself is discarded. The call matters because a dtype that
            // calculateDataLength does not handle throws here, before this array is written.
            calculateDataLength(arrayData, ndArray.getDType)
            writer.writeArray(name, arrayData, arrayShape)
          }
        } else {
          ndArraySeq.zipWithIndex.foreach { case (ndArray, index) =>
            val arrayData = ndArray.getArray
            val arrayShape = ndArray.getShape.toArray
            val dataLength = calculateDataLength(arrayData, ndArray.getDType)
            // Prints to standard output rather than the logger, once per array.
            println(s"array name: arr_${index}, shape: ${arrayShape.mkString("[", ", ", "]")}, length: ${dataLength}")
            writer.writeArray(s"arr_${index}", arrayData, arrayShape)
          }
        }
        // Flushes while the writer is still open; Using closes it after this block.
        writer.flush()
      } catch {
        // Logs and rethrows the same exception, so the caller still sees the failure and Using
        // still closes the writer.
        case e: Exception =>
          logger.error("Error writing to NPZ file", e)
          throw e
      }
    }
  }

  // Writes arrays with the same naming rule as saveNpzFile, but without the dtype check, the
  // logging or the explicit flush.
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
    // Forwards all four arguments to loadNDArrayFromCSV unchanged.
    loadNDArrayFromCSV(path, shape, header, dtype)
  }

  // Depth-first recursion turns any nesting of arrays into one flat Array[Any] in row-major order,
  // so Array(Array(1, 2), Array(3)) gives Array(1, 2, 3). Non-array elements, including boxed
  // numbers, are kept as they are.
  def yieldFlatten(data: Array[_]): Array[Any] = {
    data.iterator.flatMap[Any] {
      case arr: Array[_] => yieldFlatten(arr)
      case elem => Iterator.single(elem)
    }.toArray
  }

  // save data to csv file
  def saveNDArrayToCSV[T: ClassTag](ndArray: NDArray[T], filePath: String, is2dim: Boolean = false, rowFirst: Boolean = true): Unit = {
    // The FileWriter is created here and is released only through csvWriter.close at the end.
    val csvWriter = CSVWriter.open(new FileWriter(filePath), CSVFormat.defaultCSVFormat)

    val shape = ndArray.getShape
    // Every array, flat or in nested rows, is written as a single sequence of scalars.
    val data: Seq[Seq[Any]] = Seq(yieldFlatten(ndArray.getArray).toSeq)
    // Transposing the single sequence gives one row per element, so a 2x3 array becomes six lines
    // of one value each. Without rowFirst, writeAll writes a single line holding all six values.
    if (rowFirst) {
      data.transpose.foreach { row =>
        csvWriter.writeRow(row.toSeq)
      }
    } else {
      csvWriter.writeAll(data)
    }
    // Flushes before closing so that buffered rows reach the file.
    csvWriter.flush()
    csvWriter.close()
  }

  // load data from csv file
  def loadNDArrayFromCSV[T: ClassTag](filePath: String, shape: Seq[Int], header: Boolean = false, dtype: DType = DType.Float32): NDArray[T] = {
    // The FileReader is closed in the finally clause, so it is released on parse errors and
    // unsupported types as well.
    val fileReader = new FileReader(filePath)
    val csvData = CSVReader.open(fileReader, CSVFormat.defaultCSVFormat)
    try {
    // With a header, the first CSV row is skipped, and every remaining cell must parse as the
    // target type.
    val headerDataIter = if (header) {
      csvData.iterator.drop(1)
    } else {
      csvData.iterator
    }
    // The runtime class of T, not dtype, picks the parser; dtype is only passed on to the NDArray
    // constructor. A cell that does not parse throws NumberFormatException, which propagates after
    // the reader is closed.
    val c = implicitly[ClassTag[T]].runtimeClass
    if (c == classOf[Float]) {
      val rows = headerDataIter.map(row => row.map(_.toFloat).toArray).toArray
      // Rows are concatenated in file order before shaping, so line breaks in the file need not
      // match the shape: two lines of three values give six values, which are then laid out as
      // shape (3, 2).
      array[Float, T](rows.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else if (c == classOf[Double]) {
      val rows = headerDataIter.map(row => row.map(_.toDouble).toArray).toArray
      array[Double, T](rows.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else if (c == classOf[Int]) {
      val rows = headerDataIter.map(row => row.map(_.toInt).toArray).toArray
      array[Int, T](rows.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else if (c == classOf[Long]) {
      val rows = headerDataIter.map(row => row.map(_.toLong).toArray).toArray
      array[Long, T](rows.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else if (c == classOf[Short]) {
      val rows = headerDataIter.map(row => row.map(_.toShort).toArray).toArray
      array[Short, T](rows.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else if (c == classOf[Byte]) {
      val rows = headerDataIter.map(row => row.map(_.toByte).toArray).toArray
      array[Byte, T](rows.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else if (c == classOf[Boolean]) {
      // Scala's toBoolean accepts true and false in any letter case and throws
      // IllegalArgumentException for anything else.
      val rows = headerDataIter.map(row => row.map(_.toBoolean).toArray).toArray
      array[Boolean, T](rows.flatten, shape.toArray, shape.length, dtype).reshape(shape: _*)
    } else {
      logger.error(s"Unsupported type: ${implicitly[ClassTag[T]].runtimeClass}")
      throw new IllegalArgumentException(s"Unsupported type: ${implicitly[ClassTag[T]].runtimeClass}")
    }
    } finally fileReader.close()
  }

  // The cast to NDArray[R] is unchecked because of type erasure. R only changes the static type,
  // so a caller who names the wrong R finds out at the first element access.
  @throws[ShapeException]
  def array[T: ClassTag, R: ClassTag](data: Array[T]): NDArray[R] = {
    new NDArray[T](data).asInstanceOf[NDArray[R]]
  }

  // Applies the same unchecked cast, with shape, ndim and dtype passed to the constructor; this is
  // the usual way functions here wrap the data they compute.
  def array[T: ClassTag, R: ClassTag](data: Array[T], shape: Array[Int], ndim: Int, dType: DType): NDArray[R] = {
    new NDArray[T](data, shape, ndim, dType).asInstanceOf[NDArray[R]]
  }

  // Builds the array directly from a Seq with no cast, so the element type stays T.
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
    // Creates an Int32 array in C order; the dtype-taking overloads allow T to differ from Int.
    this.zeros[Int](shape, DType.Int32, Order.C)
  }
  def zeros[T: ClassTag](shape: Array[Int], dType: DType): NDArray[T] = {
    this.zeros[T](shape, dType, Order.C)
  }
  // Hands shape and dtype to arrayCreation.zeros.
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
    // Creates Int32 ones in C order.
    this.ones[Int](shape, DType.Int32, Order.C)
  }

  def ones[T: ClassTag](shape: Array[Int], dType: DType): NDArray[T] = {
    this.ones[T](shape, dType, Order.C)
  }

  // Hands shape and dtype to arrayCreation.ones.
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
    // Creates an Int32 identity with the given value on the diagonal.
    this.identity[Int](shape, ident, DType.Int32, Order.C)
  }
  def identity[T: ClassTag](shape: Array[Int], ident: T, dType: DType): NDArray[T] = {
    this.identity[T](shape, ident, dType, Order.C)
  }
  // Hands shape, diagonal value and dtype to arrayCreation.identity.
  def identity[T: ClassTag](shape: Array[Int], ident: T, dType: DType, order: Order): NDArray[T] = {
    arrayCreation.identity(shape, ident, dType)
  }

  // Picks the primitive storage type from the DType and widens each element to Double, so Int32 7
  // becomes 7.0 and Bool true becomes 1.0. OBJECT and any DType without a branch throw
  // UnsupportedOperationException after logging. getArray must hold a flat primitive array of the
  // matching type, or the cast throws ClassCastException.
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

  // Flattens nested storage recursively, so it handles any depth whatever the DType. Leaves must
  // be Double or a java.lang.Number; Boolean or Char leaves throw ClassCastException.
  private def toDoubleArray[T: ClassTag](arr: NDArray[T]): Array[Double] = {
    flattenToDoubleArray(arr.getArray)
  }

  // Joins arrays of equal shape along a new axis, so the result has one more dimension. Two (2, 3)
  // arrays stacked on axis 0 give (2, 2, 3), and on axis 2 they give (2, 3, 2).
  def stack[T: ClassTag](arrays: Seq[NDArray[T]], axis: Int = 0): NDArray[T] = {
    require(arrays.nonEmpty, "Input array sequence cannot be empty")

    val firstArr = arrays.head
    val ndim = firstArr.getNdim

    require(axis >= 0 && axis <= ndim, "Axis out of bounds")
    // Shape equality compares the shape sequences, so arrays with the same sizes in a different
    // order are rejected.
    require(arrays.forall(_.getShape == firstArr.getShape), "All input arrays must have the same shape")

    // The count of arrays is inserted at position axis, which may equal ndim to append a last
    // axis.
    val newShape = firstArr.getShape.take(axis) ++ Seq(arrays.length) ++ firstArr.getShape.drop(axis)
    val newData = new Array[T](newShape.product)

    // inner is the number of consecutive source elements that stay together. Element k falls in
    // block k / inner, and in the result the i-th array's piece of block b starts at (b * count +
    // i) * inner. For two length-2 vectors on axis 1, inner is 1, so the second array's elements
    // land at 1 and 3, giving [[a0, b0], [a1, b1]].
    val inner = firstArr.getShape.drop(axis).product
    for (i <- arrays.indices) {
      for ((element, k) <- arrays(i).flatten.getArray.zipWithIndex) {
        newData((k / inner * arrays.length + i) * inner + k % inner) = element
      }
    }

    // The result takes the first array's DType.
    new NDArray[T](newData, newShape, ndim + 1, firstArr.getDType)
  }

  // 1-D arrays are joined end to end on axis 0, and anything with two or more dimensions is joined
  // on axis 1. Only the first array's ndim decides, and an empty sequence throws from head.
  def hstack[T: ClassTag](arrays: Seq[NDArray[T]]): NDArray[T] = {
    if (arrays.head.getNdim == 1) {
      concatenate(arrays, axis = 0, dtype = arrays.head.getDType)
    } else {
      concatenate(arrays, axis = 1, dtype = arrays.head.getDType)
    }
  }

  // Always joins on axis 0, so 1-D inputs are concatenated into one longer vector rather than
  // stacked as rows.
  def vstack[T: ClassTag](arrays: Seq[NDArray[T]]): NDArray[T] = {
    concatenate(arrays, axis = 0, dtype = arrays.head.getDType)
  }

  // 2-D arrays get a trailing length-1 axis, turning (r, c) into (r, c, 1), so everything can be
  // joined on axis 2. Only the first array's ndim is checked against the two-dimension minimum.
  def dstack[T: ClassTag](arrays: Seq[NDArray[T]]): NDArray[T] = {
    require(arrays.head.getNdim >= 2, "dstack requires arrays to have at least 2 dimensions")
    concatenate(arrays.map(a => if (a.getNdim == 2) a.reshape(a.getShape :+ 1: _*) else a), axis = 2, dtype = arrays.head.getDType)
  }

  // Each inner sequence is joined side by side first, then the resulting row blocks are joined on
  // axis 0. Blocks within a row must therefore share their row count, and the rows must share
  // their total width.
  def block[T: ClassTag](blockArray: Seq[Seq[NDArray[T]]]): NDArray[T] = {
    val rowArrays = blockArray.map(row => hstack(row))
    vstack(rowArrays)
  }

  // Each length-n vector is reshaped to an (n, 1) column, then hstack joins the columns on axis 1,
  // so k vectors give (n, k).
  def column_stack[T: ClassTag](arrays: Seq[NDArray[T]]): NDArray[T] = {
    require(arrays.forall(_.getNdim == 1), "column_stack requires 1-D arrays")
    val reshapedArrays = arrays.map(arr => arr.reshape(arr.getArray.length, 1))
    hstack(reshapedArrays)
  }

  // Cuts the array into consecutive pieces along axis and returns them in order; each piece's
  // shape differs from the input only on that axis.
  def split[T: ClassTag](ary: NDArray[T], indicesOrSections: Either[Int, Array[Int]], axis: Int): Seq[NDArray[T]] = {
    val shape = ary.getShape
    val splitPoints = indicesOrSections match {
      case Left(numSections) => 
        // Uses integer division: 7 elements in 3 sections give a section size of 2 and split
        // points 2 and 4, so the pieces hold 2, 2 and 3 elements, with the last taking the
        // remainder.
        val sectionSize = shape(axis) / numSections
        (1 until numSections).map(_ * sectionSize).toArray
      // Explicit points are used as given; each point ends one piece and starts the next.
      case Right(points) => points
    }
    
    // Reshaping to its own shape yields nested storage, which extractSubArray walks level by
    // level.
    val nested = ary.reshape(shape: _*).getArray
    // A mutable start captured by the fold closure. After each piece it moves to that piece's end,
    // so pieces neither overlap nor leave gaps.
    var start = 0
    (splitPoints :+ shape(axis)).foldLeft(Seq.empty[NDArray[T]]) { (result, end) =>
      // Appending the axis length to the points makes the final piece run to the end of the axis.
      // Each piece's shape replaces the axis length with end - start.
      val newShape = shape.updated(axis, end - start)
      val newData = extractSubArray(nested, shape, newShape, axis, start)
      val subArray = new NDArray[T](newData, newShape, ary.getNdim, ary.getDType)
      start = end
      result :+ subArray
    }
  }

  // Copies into a flat array the elements whose index on axis falls in [start, start +
  // destShape(axis)), in the row-major order of the piece.
  private def extractSubArray[T: ClassTag](src: Array[T], srcShape: Seq[Int], destShape: Seq[Int], axis: Int, start: Int): Array[T] = {
    val destSize = destShape.product
    val dest = new Array[T](destSize)
    var destIndex = 0

    // walks nested arrays, restricting the split axis to [start, start + destShape(axis))
    def loop(currentSrc: Any, dim: Int, indices: Array[Int]): Unit = {
      currentSrc match {
        case arr: Array[_] =>
          // Only the split axis is restricted and every other level is walked in full, so the
          // visit order is already row-major for the piece.
          val range = if (dim == axis) start until (start + destShape(axis)) else 0 until arr.length
          for (i <- range) {
            indices(dim) = i
            loop(arr(i), dim + 1, indices)
          }
        // The ClassTag lets this pattern test the leaf's runtime type. Only leaves at full depth
        // are written, and destIndex advances once per element.
        case elem: T =>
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

  // Marked deprecated. Walks every index of the piece over flat storage and reads each element
  // through calculateFlatIndex, instead of recursing through nested arrays.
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
    // Computes a row-major offset: the last index varies fastest, and each stride is the product
    // of the dimensions to its right. For shape (2, 3, 4) and indices (1, 2, 3) the result is 3 *
    // 1 + 2 * 4 + 1 * 12 = 23. Indices are not range-checked, and only the first shape.length
    // indices are read.
    var flatIndex = 0
    var stride = 1
    for (i <- (shape.length - 1) to 0 by -1) {
      flatIndex += indices(i) * stride
      stride *= shape(i)
    }
    flatIndex
  }

  // Marked deprecated. Equal sections must divide the axis exactly. The generated points end at
  // the axis length itself, so the trailing-piece check after the loop finds nothing left.
  @deprecated
  def splitOld[T: ClassTag](ary: NDArray[T], indicesOrSections: Either[Int, Array[Int]], axis: Int = 0): Seq[NDArray[T]] = {
    require(axis >= 0 && axis < ary.getNdim, "Axis out of bounds")

    val dimSize = ary.getShape(axis)
    
    val splitPoints = indicesOrSections match {
      case Left(sections) =>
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

  // Splits along axis like split, but an integer section count need not divide the axis length.
  def array_split[T: ClassTag](ary: NDArray[T], indicesOrSections: Either[Int, Array[Int]], axis: Int = 0): Seq[NDArray[T]] = {
    require(axis >= 0 && axis < ary.getNdim, "Axis out of bounds")

    val dimSize = ary.getShape(axis)
    
    val splitPoints = indicesOrSections match {
      case Left(sections) =>
        // The running sums below give the end of each section: 7 elements in 3 sections give
        // quotient 2 and remainder 1, sizes 3, 2 and 2, and end points 3, 5 and 7. A section count
        // of 0 throws ArithmeticException from the division.
        val quotient = dimSize / sections
        val remainder = dimSize % sections
        // the first `remainder` sections get one extra element
        (1 to sections).scanLeft(0)((acc, i) => acc + quotient + (if (i <= remainder) 1 else 0)).tail.toArray
      case Right(points) =>
        // Points may be unsorted or repeated: they are sorted first, and a repeated point produces
        // an empty piece. Each point must lie between 0 and the axis length.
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

    // Covers the part after the last point: points [2] on a length-5 axis give the pieces [0, 2)
    // and [2, 5).
    if (start < dimSize) {
      val subArray = sliceAlongAxis(ary, axis, start, dimSize)
      subArrays += subArray
    }

    subArrays.toSeq
  }

  // Visits every index of the full array in row-major order and keeps those whose axis index lies
  // in [start, end). Because the visit is row-major, the kept elements arrive in the slice's own
  // row-major order. For shape (2, 3), axis 1, start 1 and end 3 it keeps (0, 1), (0, 2), (1, 1)
  // and (1, 2). Each call touches the whole array.
  private def sliceAlongAxis[T: ClassTag](ary: NDArray[T], axis: Int, start: Int, end: Int): NDArray[T] = {
    val newShape = ary.getShape.toArray
    newShape(axis) = end - start

    val newData = new Array[T](newShape.product)
    val flatData = ary.flatten.getArray
    val index = new Array[Int](ary.getNdim)
    var destIndex = 0

    def loop(dim: Int): Unit = {
      if (dim == ary.getNdim) {
        if (index(axis) >= start && index(axis) < end) {
          val srcIndex = calculateFlatIndex(ary.getShape, index)
          newData(destIndex) = flatData(srcIndex)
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

  // Splits columns along axis 1, which needs at least two dimensions.
  def hsplit[T: ClassTag](ary: NDArray[T], indicesOrSections: Either[Int, Array[Int]]): Seq[NDArray[T]] = {
    require(ary.getNdim >= 2, "hsplit requires at least 2 dimensions")
    split(ary, indicesOrSections, axis = 1)
  }

  // Splits rows along axis 0 after requiring at least two dimensions.
  def vsplit[T: ClassTag](ary: NDArray[T], indicesOrSections: Either[Int, Array[Int]], axis: Int = 0): Seq[NDArray[T]] = {
    require(ary.getNdim >= 2, "vsplit requires at least 2 dimensions")
    split(ary, indicesOrSections, axis = 0)
  }

  // Splits depth along axis 2, which needs at least three dimensions.
  def dsplit[T: ClassTag](ary: NDArray[T], indicesOrSections: Either[Int, Array[Int]]): Seq[NDArray[T]] = {
    require(ary.getNdim >= 3, "dsplit requires at least 3 dimensions")
    split(ary, indicesOrSections, axis = 2)
  }
  // Joins arrays along an existing axis. All arrays must have the same ndim and equal sizes on
  // every other axis, so (2, 3) and (4, 3) on axis 0 give (6, 3). The result takes the dtype
  // argument, not the inputs' DType.
  def concatenate[T: ClassTag](arrays: Seq[NDArray[T]], axis: Int = 0, dtype: DType): NDArray[T] = {
    require(arrays.nonEmpty, "Input array sequence cannot be empty")

    val firstArr = arrays.head
    val ndim     = firstArr.getNdim

    require(axis >= 0 && axis < ndim, "Axis out of bounds")
    require(arrays.forall(arr => arr.getNdim == ndim && arr.getShape.zip(firstArr.getShape).zipWithIndex.forall { case ((s1, s2), i) =>
      i == axis || s1 == s2
    }
    ), "Arrays must have the same shape except along the concatenation axis")

    val newShape  = firstArr.getShape.toArray
    // Only the joined axis grows: its length is the sum of the inputs' lengths on that axis.
    newShape(axis) = arrays.map(_.getShape(axis)).sum
    val newSize = newShape.product

    val newData = new Array[T](newSize)

    // offset is how far along the joined axis the current array begins. calculateIndex turns it
    // into a flat start in the result, and copyData adds each element's position using the
    // result's strides.
    var offset = 0
    arrays.foreach {arr =>
      val size       = arr.getShape(axis)
      val startIndex = calculateIndex(arr.getShape, newShape, axis, offset)
      copyData(arr.reshape(arr.getShape: _*).getArray, newData, startIndex, arr.getShape, newShape, axis)
      offset += size
    }

    new NDArray[T](newData, newShape.toSeq, ndim, dtype).reshape(newShape: _*)
  }

  // Returns the flat position at which an array starting offset steps along axis begins: offset
  // times the product of the dimensions right of axis. Joining (2, 3) and (2, 4) on axis 1 into
  // (2, 7), the second array starts at offset 3 with stride 1, so at flat index 3. On axis 0 into
  // (6, 3), an offset of 2 gives 6.
  private def calculateIndex(oldShape: Seq[Int], newShape: Array[Int], axis: Int, offset: Int): Int = {
    var index  = 0
    var stride = 1
    for (i <- oldShape.indices.reverse) {
      if (i == axis) index   += offset * stride
      stride *= (if (i == axis) newShape(i) else oldShape(i))
    }
    index
  }

  // Walks the nested source storage, tracking each leaf's multi-index, and writes the leaf at
  // destStart plus that index dotted with the destination strides. In the (2, 7) example the
  // second array's element (1, 2) goes to 3 + 1 * 7 + 2 = 12, which is row 1, column 5.
  private def copyData[T: ClassTag](src: Any, dest: Any, destStart: Int, srcShape: Seq[Int], destShape: Array[Int], axis: Int): Unit = {
    def flattenAndCopy(arr: Any, dim: Int, indices: Array[Int]): Unit = arr match {
      case arr: Array[_] =>
        for (i <- arr.indices) {
          indices(dim) = i
          flattenAndCopy(arr(i), dim + 1, indices)
        }
      case elem: T =>
        val destOffset = calculateDestOffset(indices)
        dest.asInstanceOf[Array[T]](destOffset + destStart) = elem
      case _ => throw new IllegalArgumentException(s"Unsupported element type in src: ${arr.getClass}")
    }

    def calculateDestOffset(indices: Array[Int]): Int = {
      var offset = 0
      for (i <- indices.indices) {
        // Strides come from the destination shape, so the wider result's rows are stepped over
        // correctly even though the indices range over the source shape.
        val stride = if (i < destShape.length - 1) destShape.drop(i + 1).product else 1
        offset += indices(i) * stride
      }
      offset
    }

    flattenAndCopy(src, 0, Array.ofDim[Int](srcShape.length))
  }

  // Marked deprecated. Steps through flat source and destination offsets by stride and logs every
  // step at info level.
  @deprecated
  private def copyData3[T: ClassTag](src: Any, dest: Any, destStart: Int, srcShape: Seq[Int], destShape: Array[Int], axis: Int): Unit = {
    val flatIndex = Array.ofDim[Int](srcShape.length)

    def loop(dim: Int, srcOffset: Int, destOffset: Int): Unit = {
      if (dim == srcShape.length) {
        logger.info(s"REAL if dim == srcShape.length, copyData dim: $dim, srcOffset: $srcOffset, destOffset: $destOffset")
        dest.asInstanceOf[Array[T]](destOffset) = src.asInstanceOf[Array[T]](srcOffset)
      } else {
        for (i <- 0 until srcShape(dim)) {
          flatIndex(dim) = i
          val stride = if (dim < srcShape.length - 1) srcShape.drop(dim + 1).product else 1
          val newSrcOffset = srcOffset + i * stride

          val destStride = if (dim < destShape.length - 1) destShape.drop(dim + 1).product else 1
          val newDestOffset = destOffset + (if (dim == axis) i else flatIndex(dim)) * destStride

          logger.info(s"copyData for dim: $dim, newSrcOffset: $newSrcOffset, newDestOffset: $newDestOffset  src(srcOffset) ${src.asInstanceOf[Array[T]](srcOffset)}")
          loop(dim + 1, newSrcOffset, newDestOffset)
        }
      }
    }

    loop(0, 0, destStart)
  }

  // Marked deprecated. Performs the same stride walk over typed arrays; any exception at any level
  // is logged at error level and not rethrown.
  @deprecated
  private def copyDataOld[T](src: Array[T], dest: Array[T], destStart: Int, srcShape: Seq[Int], destShape: Array[Int], axis: Int): Unit = {
    val flatIndex = Array.ofDim[Int](srcShape.length)

    def loop(dim: Int, srcOffset: Int, destOffset: Int): Unit = {
      try {
        if (dim == srcShape.length) {
          logger.info(s"REAL if dim == srcShape.length, copyData dim: $dim, srcOffset: $srcOffset, destOffset: $destOffset")
          dest(destOffset) = src(srcOffset)
        } else {
          for (i <- 0 until srcShape(dim)) {
            flatIndex(dim) = i
            val newSrcOffset = srcOffset + i * (if (dim < srcShape.length - 1) srcShape.drop(dim + 1).product else 1)

            val newDestOffset = destOffset + (if (dim == axis) i else flatIndex(dim)) * (if (dim < destShape.length - 1) destShape.drop(dim + 1).product else 1)

            logger.info(s"copyData for dim: $dim, newSrcOffset: $newSrcOffset, newDestOffset: $newDestOffset  src(srcOffset) ${src(srcOffset)}")
            loop(dim + 1, newSrcOffset, newDestOffset)
          }
        }
      } catch {
        case ex: Exception => logger.error(s"copyData error: ${ex.getMessage}")
      }
    }

    loop(0, 0, destStart)
  }


  // Produces evenly spaced values from start to stop inclusive, computed as start + i * step; 0 to
  // 1 with num 5 gives 0, 0.25, 0.5, 0.75 and 1. With num 1 the step is 0 and the single value is
  // start.
  def linspace(start: Double, stop: Double, num: Int = 50, dtype: DType = DType.Float64): NDArray[Double] = {
    require(num > 0, "Number of samples must be greater than 0")
    val step = if (num == 1) 0.0 else (stop - start) / (num - 1)

    val data = (0 until num).map(i => start + i * step).toArray
    // The values stay Double; dtype only labels the result.
    array[Double, Double](data, Array(num), 1, dtype)
  }

  // Zeroes the elements above diagonal k in the first two dimensions and keeps those with j - i <=
  // k. With k 0 the diagonal and everything below it are kept, k -1 drops the diagonal too, and k
  // 1 also keeps one diagonal above.
  def tril[T: ClassTag](arr: NDArray[T], k: Int = 0): NDArray[T] = {
    require(arr.getNdim >= 2, "Input array must be at least 2-dimensional")

    val flatData = arr.flatten.getArray
    val newData = new Array[T](flatData.length)
    for (i <- 0 until arr.getShape(0)) {
      for (j <- 0 until arr.getShape(1)) {
        newData(i * arr.getShape(1) + j) = if (j - i <= k) {
          flatData(i * arr.getShape(1) + j)
        } else {
          // The zero is chosen by DType only when some element is actually zeroed, so an
          // unsupported DType throws only if k leaves something to clear.
          arr.getDType match {
            case DType.Int32 | DType.Int16 => 0.asInstanceOf[T]
            case DType.Float32 | DType.Float64 | DType.Float16 => 0.0.asInstanceOf[T]
            case _ =>
              logger.error(s"Unsupported data type: ${arr.getDType}")
              throw new IllegalArgumentException(s"Unsupported data type")
          }
        }
      }
    }

    array(newData, arr.getShape.toArray, arr.getNdim, arr.getDType)
  }

  // Multiplies each element by itself with the Numeric instance, so integer types stay integers
  // and wrap on overflow: Int 50000 squared comes out negative.
  def square[T: Numeric : ClassTag](arr: NDArray[T]): NDArray[T] = {
    val num = implicitly[Numeric[T]]
    val newData = arr.flatten.getArray.map(x => num.times(x, x))
    array(newData, arr.getShape.toArray, arr.getNdim, arr.getDType)
  }

  // Matrix product over the flat data from prepareForMatrixMultiply. A 1-D operand is treated as a
  // 1 x n row, and a 2-D operand as its own rows and columns. For a of shape (2, 3) and b of shape
  // (3, 4) the result is (2, 4), with element (i, j) stored at i * 4 + j.
  def dot[T: Numeric : ClassTag](a: NDArray[T], b: NDArray[T]): NDArray[T] = {
    val num = implicitly[Numeric[T]]

    // Extract the matrices and their batch dimensions for broadcasting
    val (matrixA, aBatchShape, aRows, aCols) = prepareForMatrixMultiply(a)
    val (matrixB, bBatchShape, bRows, bCols) = prepareForMatrixMultiply(b)

    require(aCols == bRows, "Columns of a must be equal to rows of b for matrix multiplication")
    require(aBatchShape == bBatchShape, "Batch shapes of a and b must be equal")

    // With at most two dimensions the batch shape is empty and its product is 1, so the batch loop
    // runs once and aRows / batchSize is simply aRows.
    val batchSize = aBatchShape.product
    val resultData = new Array[T](batchSize * (aRows / batchSize) * bCols)

    for (batch <- 0 until batchSize) {
      for (i <- 0 until aRows / batchSize) {
        for (j <- 0 until bCols) {
          var sum = num.zero
          for (k <- 0 until aCols) {
            // These are row-major offsets for row i, column k of a and row k, column j of b. The
            // inner loop accumulates with Numeric, so T's own addition and overflow rules apply.
            val aIndex = batch * (aRows / batchSize) * aCols + i * aCols + k
            val bIndex = batch * bRows * bCols + k * bCols + j
            sum = num.plus(sum, num.times(matrixA(aIndex), matrixB(bIndex)))
          }
          val resultIndex = batch * (aRows / batchSize) * bCols + i * bCols + j
          resultData(resultIndex) = sum
        }
      }
    }

    // The batch shape is prepended to (rows, columns). It is empty for ordinary matrices, so a 2-D
    // product comes back 2-D.
    val resultShape = aBatchShape ++ Seq(aRows / batchSize, bCols)
    array(resultData, resultShape.toArray, resultShape.length, a.getDType)
  }

  // Helper function to prepare arrays for matrix multiplication
  private def prepareForMatrixMultiply[T: ClassTag](arr: NDArray[T]): (Array[T], Seq[Int], Int, Int) = {
    // Returns the flat data, batch shape, row count and column count. For more than two dimensions
    // the row count is multiplied by the batch size, which dot divides back out.
    val shape = arr.getShape

    // Flatten the array to handle any number of dimensions
    val flatData = flattenArray(arr.getArray)

    if (shape.length <= 2) {
      // 1D or 2D array
      val rows = if (shape.length == 1) 1 else shape(0)
      val cols = if (shape.length == 1) shape(0) else shape(1)
      (flatData, Seq.empty[Int], rows, cols)
    } else {
      // nD array where n > 2
      val batchShape = shape.dropRight(2)
      val rows = shape(shape.length - 2)
      val cols = shape.last
      (flatData, batchShape, rows * batchShape.product, cols)
    }
  }

  // Helper function to flatten nested arrays
  private def flattenArray[T: ClassTag](arr: Any): Array[T] = {
    // Recursively flattens nested storage into a T array. Each leaf is cast to T without a check,
    // so the ClassTag must match the leaves' type.
    arr.asInstanceOf[Array[_]].flatMap {
      case subArr: Array[_] => flattenArray(subArr)
      case elem => Array(elem.asInstanceOf[T])
    }
  }

  // Performs the same computation as dot, step for step.
  def dotzz[T: Numeric : ClassTag](a: NDArray[T], b: NDArray[T]): NDArray[T] = {
    val num = implicitly[Numeric[T]]

    // Extract the matrices and their batch dimensions for broadcasting
    val (matrixA, aBatchShape, aRows, aCols) = prepareForMatrixMultiply(a)
    val (matrixB, bBatchShape, bRows, bCols) = prepareForMatrixMultiply(b)

    require(aCols == bRows, "Columns of a must be equal to rows of b for matrix multiplication")
    require(aBatchShape == bBatchShape, "Batch shapes of a and b must be equal")

    val batchSize = aBatchShape.product
    val resultData = new Array[T](batchSize * (aRows / batchSize) * bCols)

    for (batch <- 0 until batchSize) {
      for (i <- 0 until aRows / batchSize) {
        for (j <- 0 until bCols) {
          var sum = num.zero
          for (k <- 0 until aCols) {
            val aIndex = batch * (aRows / batchSize) * aCols + i * aCols + k
            val bIndex = batch * bRows * bCols + k * bCols + j
            sum = num.plus(sum, num.times(matrixA(aIndex), matrixB(bIndex)))
          }
          val resultIndex = batch * (aRows / batchSize) * bCols + i * bCols + j
          resultData(resultIndex) = sum
        }
      }
    }

    val resultShape = aBatchShape ++ Seq(aRows / batchSize, bCols)
    array(resultData, resultShape.toArray, resultShape.length, a.getDType)
  }

  // Helper function to prepare arrays for matrix multiplication
  private def prepareForMatrixMultiply2[T: ClassTag](arr: NDArray[T]): (Array[T], Seq[Int], Int, Int) = {
    // Works like prepareForMatrixMultiply but passes getArray through without flattening, so it
    // expects storage that is already flat.
    val shape = arr.getShape
    if (shape.length <= 2) {
      // 1D or 2D array
      val rows = if (shape.length == 1) 1 else shape(0)
      val cols = if (shape.length == 1) shape(0) else shape(1)
      (arr.getArray, Seq.empty[Int], rows, cols)
    } else {
      // nD array where n > 2
      val batchShape = shape.dropRight(2)
      val rows = shape(shape.length - 2)
      val cols = shape.last
      (arr.getArray, batchShape, rows * batchShape.product, cols)
    }
  }

  // Helper function to convert 1D and 2D arrays into a consistent matrix format for dot product operations
  private def toMatrix[T: ClassTag](arr: NDArray[T]): Array[Array[T]] = {
    // Views flat storage as rows: a 1-D array becomes one row, and a 2-D array is cut into rows of
    // shape(1) elements. Three or more dimensions throw.
    val shape = arr.getShape
    if (shape.length == 1) {
      Array(arr.getArray) // Treat 1D array as a single row matrix
    } else if (shape.length == 2) {
      arr.getArray.grouped(shape(1)).toArray // Group elements into rows for 2D array
    } else {
      throw new IllegalArgumentException("toMatrix should only be called for 1D or 2D arrays")
    }
  }

  // Marked deprecated. Handles 1-D with 1-D, returning the sum of products as a length-1 array,
  // and 2-D with 2-D through flat row-major indexing. Every other combination throws
  // UnsupportedOperationException.
  @deprecated
  def dotOld[T: Numeric : ClassTag](a: NDArray[T], b: NDArray[T]): NDArray[T] = {
    val num = implicitly[Numeric[T]]

    // Check valid dimensions
    require(a.getNdim >= 1 && b.getNdim >= 1, "Input arrays must be at least 1-dimensional")

    // Handle 1D x 1D (dot product of vectors)
    if (a.getNdim == 1 && b.getNdim == 1) {
      require(a.getShape(0) == b.getShape(0), "Input arrays must have the same length")
      val result = (0 until a.getShape(0)).foldLeft(num.zero) { (acc, i) =>
        num.plus(acc, num.times(a.getArray(i), b.getArray(i)))
      }
      return array(Array(result), Array(1), 1, a.getDType)
    }

    // Handle 2D x 2D (matrix multiplication)
    if (a.getNdim == 2 && b.getNdim == 2) {
      require(a.getShape(1) == b.getShape(0), "Matrix dimensions must be compatible for multiplication")
      val resultData = new Array[T](a.getShape(0) * b.getShape(1))
      for (i <- 0 until a.getShape(0)) {
        for (j <- 0 until b.getShape(1)) {
          var sum = num.zero
          for (k <- 0 until a.getShape(1)) {
            sum = num.plus(sum, num.times(a.getArray(i * a.getShape(1) + k), b.getArray(k * b.getShape(1) + j)))
          }
          resultData(i * b.getShape(1) + j) = sum
        }
      }
      return array(resultData, Array(a.getShape(0), b.getShape(1)), 2, a.getDType)
    }

    // Higher-dimensional arrays and mixed 1D/2D cases are not supported here

    logger.error("Dot product for higher-dimensional arrays is not fully implemented yet")
    throw new UnsupportedOperationException("Dot product for higher-dimensional arrays is not fully implemented yet")
  }

  // Reads every element as a Double, pins it to [min, max] and reshapes the result to the input's
  // shape; with min 0 and max 1, -2 becomes 0, 0.5 stays 0.5 and 3 becomes 1. The ordering used is
  // Double's, whatever T is.
  def clamp[T: Ordering : ClassTag](arr: NDArray[T], min: Double, max: Double): NDArray[T] = {
    val ordering = implicitly[Ordering[Double]]

    def clampFn(elem: Double): Double = {
      if (ordering.lt(elem, min)) min
      else if (ordering.gt(elem, max)) max
      else elem
    }

    val newData = flattenAndApply(arr.getArray, clampFn)

    array[Double, T](newData, arr.getShape.toArray, arr.getNdim, arr.getDType).reshape(arr.getShape: _*)
  }

  // Int32 and Int16 take an Int zero and the float DTypes take a Double zero; any other DType
  // throws. The size comes from getSize, narrowed to Int.
  def zeros_like[T: ClassTag](arr: NDArray[T]): NDArray[T] = {
    val zeroValue = arr.getDType match {
      case DType.Int32 | DType.Int16 => 0.asInstanceOf[T]
      case DType.Float32 | DType.Float64 | DType.Float16 => 0.0.asInstanceOf[T]
      case _ =>
        logger.error(s"Unsupported data type: ${arr.getDType}")
        throw new IllegalArgumentException(s"Unsupported data type")
    }

    array(Array.fill(arr.getSize.toInt)(zeroValue), arr.getShape.toArray, arr.getNdim, arr.getDType)
  }

  // Matrix product over the last two axes, broadcasting over the leading ones, computed in Double
  // and returned as Float64. For a of shape (2, 3, 4) and b of shape (1, 4, 5), the batch shapes
  // broadcast to (2), the result is (2, 3, 5), and b's single matrix is reused for both batches.
  def matmul[T: ClassTag](a: NDArray[T], b: NDArray[T]): NDArray[Double] = {
    require(a.getNdim >= 2 && b.getNdim >= 2, "Input arrays must be at least 2-dimensional")
    require(a.getShape(a.getNdim - 1) == b.getShape(b.getNdim - 2), "Matrix dimensions must be compatible for multiplication")

    // Convert input arrays to Double for computation
    val aData = toDoubleArray(a)
    val bData = toDoubleArray(b)

    // Calculate the broadcasted shape
    val broadcastShape = broadcastShapes(a.getShape.dropRight(2), b.getShape.dropRight(2))
    val newShape = broadcastShape ++ Seq(a.getShape(a.getNdim - 2), b.getShape(b.getNdim - 1))

    val resultData = Array.ofDim[Double](newShape.product)
    val aIndices = Array.ofDim[Int](a.getNdim - 2)
    val bIndices = Array.ofDim[Int](b.getNdim - 2)
    // Scratch index arrays reused across the recursion: resultIndices holds the batch position,
    // and aIndices and bIndices hold the matching positions in each input.
    val resultIndices = Array.ofDim[Int](newShape.length - 2)

    def iterateResultIndices(dim: Int): Unit = {
      if (dim == newShape.length - 2) {

        // Calculate corresponding indices for a and b, accounting for broadcasting
        for (i <- 0 until a.getNdim - 2) {
          // A batch dimension of size 1 is read at index 0 for every result position, which is how
          // broadcasting repeats it.
          aIndices(i) = if (a.getShape(i) == 1) 0 else resultIndices(i)
        }
        for (i <- 0 until b.getNdim - 2) {
          bIndices(i) = if (b.getShape(i) == 1) 0 else resultIndices(i)
        }

        val aRowCount = a.getShape(a.getNdim - 2)
        val bColCount = b.getShape(b.getNdim - 1)
        val innerDim = a.getShape(a.getNdim - 1)

        for (i <- 0 until aRowCount) {
          for (j <- 0 until bColCount) {
            var sum = 0.0
            for (k <- 0 until innerDim) {
              // Update indices for matrix multiplication
              val aFlatIndex = calculateFlatIndex(a.getShape, aIndices ++ Seq(i, k))
              val bFlatIndex = calculateFlatIndex(b.getShape, bIndices ++ Seq(k, j))
              sum += aData(aFlatIndex) * bData(bFlatIndex)
            }
            val resultFlatIndex = calculateFlatIndex(newShape, resultIndices ++ Seq(i, j))
            resultData(resultFlatIndex) = sum
          }
        }
      } else {
        // Recurses over the broadcast batch dimensions; once none remain, the whole matrix product
        // for that batch is computed.
        for (i <- 0 until newShape(dim)) {
          resultIndices(dim) = i
          iterateResultIndices(dim + 1)
        }
      }
    }

    iterateResultIndices(0)
    array(resultData, newShape.toArray, newShape.length, DType.Float64)
  }

  // Helper function for broadcasting shapes
  private def broadcastShapes(shape1: Seq[Int], shape2: Seq[Int]): Seq[Int] = {
    // Pads the shorter shape with leading 1s. Each pair must then be equal or contain a 1, and the
    // larger value wins. (3, 1) with (4) pads the second to (1, 4) and gives (3, 4), while (2, 3)
    // with (4, 3) throws because 2 and 4 differ.
    val maxLen = math.max(shape1.length, shape2.length)
    val paddedShape1 = Seq.fill(maxLen - shape1.length)(1) ++ shape1
    val paddedShape2 = Seq.fill(maxLen - shape2.length)(1) ++ shape2
    paddedShape1.zip(paddedShape2).map { case (s1, s2) =>
      if (s1 == s2 || s1 == 1 || s2 == 1) math.max(s1, s2)
      else {
        logger.error(s"Shapes $shape1 and $shape2 are not broadcastable")
        throw new IllegalArgumentException(s"Shapes $shape1 and $shape2 are not broadcastable")
      }
    }
  }

  // Repeats the whole array reps(d) times along each dimension d, and each destination index maps
  // back to the source modulo the source size. A (2) vector [a, b] with reps (3) gives [a, b, a,
  // b, a, b].
  def tile[T: ClassTag](arr: NDArray[T], reps: Seq[Int]): NDArray[T] = {
    require(reps.length == arr.getNdim, "Length of reps must match the number of dimensions of arr")

    val newShape = arr.getShape.zip(reps).map { case (s, r) => s * r }
    val newData = new Array[T](newShape.product)
    val flatData = arr.flatten.getArray

    def iterateIndices(dim: Int, srcIndices: Array[Int], destIndices: Array[Int]): Unit = {
      if (dim == arr.getNdim) {
        val srcFlatIndex = calculateFlatIndex(arr.getShape, srcIndices)
        val destFlatIndex = calculateFlatIndex(newShape, destIndices)
        newData(destFlatIndex) = flatData(srcFlatIndex)
      } else {
        for (i <- 0 until newShape(dim)) {
          srcIndices(dim) = i % arr.getShape(dim)
          destIndices(dim) = i
          iterateIndices(dim + 1, srcIndices, destIndices)
        }
      }
    }

    iterateIndices(0, Array.ofDim[Int](arr.getNdim), Array.ofDim[Int](newShape.length))
    array(newData, newShape.toArray, newShape.length, arr.getDType)
  }

  // Builds an N x M array holding 1.0 where column minus row is at most k, and 0.0 elsewhere; an M
  // below 0 means square. With N 3 and k 0 this is the lower triangle including the diagonal.
  def tri(N: Int, M: Int = -1, k: Int = 0, dtype: DType = DType.Float64): NDArray[Double] = {
    val actualM = if (M < 0) N else M
    val data = Array.ofDim[Double](N * actualM)

    for (i <- 0 until N) {
      for (j <- 0 until actualM) {
        data(i * actualM + j) = if (j - i <= k) 1.0 else 0.0
      }
    }

    // The data is Double; dtype only labels the result.
    array(data, Array(N, actualM), 2, dtype)
  }

  def expand_dims[T: ClassTag](arr: NDArray[T], axis: Int): NDArray[T] = {
    // Valid axes run from -ndim - 1 to ndim, because the new axis can go in any of ndim + 1
    // places.
    require(axis >= -arr.getNdim - 1 && axis <= arr.getNdim, "Axis out of bounds")

    // A negative axis counts from the end of the new shape. For shape (2, 3), axis -1 becomes 2
    // and gives (2, 3, 1), while axis 0 gives (1, 2, 3).
    val newAxis = if (axis < 0) arr.getNdim + 1 + axis else axis
    val newShape = arr.getShape.take(newAxis) ++ Seq(1) ++ arr.getShape.drop(newAxis)

    // Adding a length-1 axis does not change element order, so the storage is passed through as it
    // is.
    array(arr.getArray, newShape.toArray, arr.getNdim + 1, arr.getDType)
  }

  def squeeze[T: ClassTag](arr: NDArray[T]): NDArray[T] = {
    // Drops every length-1 dimension: (1, 3, 1) becomes (3), and an all-ones shape such as (1, 1)
    // becomes the empty shape with ndim 0.
    val newShape = arr.getShape.filter(_ != 1)
    array(arr.getArray, newShape.toArray, newShape.length, arr.getDType)
  }

  // Stores the seed for random_permutation and reseeds the global Random, which rand, randint,
  // sample, shuffle, choice, multinomial, uniform and normal all draw from. Their output repeats
  // only if no other code draws from the global Random in between.
  def seed(seed: Long): Unit = {
    randomSeed = Some(seed)
    Random.setSeed(seed)
  }

  // Fills shape.product slots with the same value. An empty shape gives one element, since the
  // product of nothing is 1.
  def full[T: ClassTag](shape: Seq[Int], fillValue: T, dtype: DType): NDArray[T] = {
    val data = Array.fill(shape.product)(fillValue)
    array(data, shape.toArray, shape.length, dtype)
  }

  // Computes the determinant of a square matrix by cofactor expansion in determinant and returns
  // it as a length-1 Float64 array. The expansion's cost grows factorially with size.
  def linalg_det[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    require(arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1), "Input must be a square matrix")

    val n = arr.getShape(0)
    val data = toDoubleArray(arr)
    val matrix = data.grouped(n).toArray

    val det = determinant(matrix)

    array(Array(det), Array(1), 1, DType.Float64)
  }

  // Computes the determinant exactly as linalg_det does.
  def linalg_matrix_determinant[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    require(arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1), "Input must be a square matrix")

    val n = arr.getShape(0)
    val data = toDoubleArray(arr)
    val matrix = data.grouped(n).toArray

    val det = determinant(matrix)

    array(Array(det), Array(1), 1, DType.Float64)
  }

  // Raises a square matrix to an integer power in Double by repeated squaring. A negative power
  // first takes the inverse from linalg_inv and then applies the positive exponent.
  def linalg_matrix_power[T: ClassTag](arr: NDArray[T], n: Int): NDArray[Double] = {
    require(arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1), "Input must be a square matrix")

    val nDim = arr.getShape(0)
    val data = toDoubleArray(arr)
    var result = data.grouped(nDim).toArray
    var power = n

    if (power < 0) {
      // For negative powers, we need to compute the inverse first
      result = linalg_inv(arr).getArray.grouped(nDim).toArray
      power = -power
    }

    // result already holds one factor, so the count drops by one. For n 3: power 2 is even, so
    // temp becomes A squared and power becomes 1; then power is odd, so result becomes A times A
    // squared, which is A cubed, and power reaches 0. For n 5, temp becomes A squared and then A
    // to the fourth before result becomes A to the fifth.
    var temp = result
    power -= 1

    while (power > 0) {
      if (power % 2 == 1) {
        result = matrixMultiply(result, temp)
      }
      temp = matrixMultiply(temp, temp)
      power /= 2
    }

    array(result.flatten, Array(nDim, nDim), 2, DType.Float64)
  }

  // Plain triple loop: the row count comes from a, the column count from b's first row and the
  // inner length from b's row count; the result starts at zero and accumulates.
  private def matrixMultiply(a: Array[Array[Double]], b: Array[Array[Double]]): Array[Array[Double]] = {
    val n = a.length
    val m = b(0).length
    val p = b.length
    val result = Array.ofDim[Double](n, m)
    for (i <- 0 until n; j <- 0 until m; k <- 0 until p) {
      result(i)(j) += a(i)(k) * b(k)(j)
    }
    result
  }

  // Direct O(n squared) discrete Fourier transform of a 1-D array, returned as shape (n, 2) with
  // each row holding one frequency's real and imaginary parts. For [1, 1], frequency 0 gives (2,
  // 0) and frequency 1 gives (0, about 0).
  def fft[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    require(arr.getNdim == 1, "Input must be a 1D array")

    val data = toDoubleArray(arr)
    val n = data.length

    // Naive DFT: real and imaginary parts are stored side by side for each frequency
    val result = Array.ofDim[Double](2 * n)
    for (k <- 0 until n) {
      var real = 0.0
      var imag = 0.0
      for (t <- 0 until n) {
        // The angle is -2 pi k t / n, the standard sign for the forward transform.
        val angle = -2 * math.Pi * k * t / n
        real += data(t) * math.cos(angle)
        imag += data(t) * math.sin(angle)
      }
      result(2 * k) = real
      result(2 * k + 1) = imag
    }

    array(result, Array(n, 2), 2, DType.Float64)
  }

  // Keeps, in row-major order, the elements whose mask value is true and returns them as a 1-D
  // array. Both arrays are compared after flattening, so only their element counts must match, not
  // their shapes.
  def ma[T: ClassTag](arr: NDArray[T], mask: NDArray[Boolean]): NDArray[Any] = {
    require(arr.getSize == mask.getSize, "Array and mask must have the same length")

    val maskedData = arr.flatten.getArray.zip(mask.flatten.getArray).collect {
      case (value, true) => value
    }

    array[T, T](maskedData, Array(maskedData.length), 1, arr.getDType).asInstanceOf[NDArray[Any]]
  }

  // Calls func once on each 1-D slice along axis, in Double, and removes that axis from the shape.
  // Shape (2, 3, 4) with axis 1 yields (2, 4), and func sees 3 values per call.
  def apply_along_Axis[T: ClassTag](arr: NDArray[T], axis: Int, func: Array[Double] => Double): NDArray[Double] = {
    val effectiveAxis = if (axis < 0) arr.getNdim + axis else axis
    require(effectiveAxis >= 0 && effectiveAxis < arr.getNdim, "Axis out of bounds")
    val data = toDoubleArray(arr)

    // patch removes exactly one entry, at the axis position.
    val newShape = arr.getShape.patch(effectiveAxis, Nil, 1)
    val resultData = Array.ofDim[Double](newShape.product)

    def iterateIndices(dim: Int, indices: Array[Int], resultIndex: Int): Unit = {
      if (dim == arr.getNdim) {
        // Collects the slice along the axis by varying only that index. func receives shape(axis)
        // values.
        val sliceData = (0 until arr.getShape(effectiveAxis)).map { i =>
          val fullIndices = indices.clone()
          fullIndices(effectiveAxis) = i
          data(calculateFlatIndex(arr.getShape, fullIndices))
        }.toArray
        val result = func(sliceData)
        resultData(resultIndex) = result
      } else if (dim != effectiveAxis) {
        for (i <- 0 until arr.getShape(dim)) {
          indices(dim) = i
          // newShape has no entry for the axis, so a dimension after it sits one place earlier
          // there: its stride is drop(dim), while a dimension before the axis uses drop(dim + 1).
          // For (2, 3, 4) with axis 1, dimension 0 has stride 4 and dimension 2 has stride 1, so
          // the slice at (1, *, 3) is stored at 7.
          iterateIndices(dim + 1, indices, resultIndex + i * newShape.drop(if dim < effectiveAxis then dim + 1 else dim).product)
        }
      } else {
        // The axis itself is skipped here; the leaf step loops over it when it gathers the slice.
        iterateIndices(dim + 1, indices, resultIndex)
      }
    }

    iterateIndices(0, Array.ofDim[Int](arr.getNdim), 0)
    array(resultData, newShape.toArray, newShape.length, DType.Float64)
  }


  // Element-wise closeness test: |a - b| <= atol + rtol * |b|. The tolerance scales by the second
  // array only, so swapping the arguments can change a result. 1.00001 against 1.0 passes, since
  // 1e-5 is within 1e-8 + 1e-5. The result is a boolean array shaped like arr1, not a single
  // value.
  def allclose[T](arr1: NDArray[T], arr2: NDArray[T], rtol: Double = 1e-05, atol: Double = 1e-08)
              (implicit ct: ClassTag[T]): NDArray[Boolean] = {
    require(arr1.getSize == arr2.getSize, "Input arrays must have the same length")

    val data1 = toDoubleArray(arr1)
    val data2 = toDoubleArray(arr2)

    val resultData = data1.zip(data2).map {
      case (a, b) => math.abs(a - b) <= (atol + rtol * math.abs(b))
    }

    array(resultData, arr1.getShape.toArray, arr1.getNdim, DType.Bool)
  }

  // Element-wise equality after flattening both arrays; only their sizes are checked, and the
  // result takes arr1's shape.
  def equal[T](arr1: NDArray[T], arr2: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Boolean] = {
    require(arr1.getSize == arr2.getSize, "Input arrays must have the same length")

    val data1 = arr1.flatten.getArray
    val data2 = arr2.flatten.getArray

    val resultData = data1.zip(data2).map {
      case (a, b) => a == b
    }

    array(resultData, arr1.getShape.toArray, arr1.getNdim, DType.Bool)
  }

  // Counts values into bins and returns the counts together with the bin edges. An integer count
  // gives that many equal-width bins from the minimum to the maximum; a sorted Double array of at
  // least two values is taken as the edges themselves; anything else throws.
  def histogram[T](arr: NDArray[T], bins: Any = 10)(implicit ct: ClassTag[T]): (NDArray[Int], NDArray[Double]) = {
    val data = toDoubleArray(arr)

    val (binEdges: Array[Double], numBins: Int) = bins match {
      case n: Int if n > 0 => // If bins is an integer, create that number of equal-width bins
        val minVal = data.min
        val maxVal = data.max
        // If every value is equal the range is empty, so a single bin from value - 0.5 to value +
        // 0.5 is used instead of zero-width bins. Empty input throws from min.
        if (minVal == maxVal) {
          (Array(minVal - 0.5, maxVal + 0.5), 1)
        } else {
          val step = (maxVal - minVal) / n
          // n bins need n + 1 edges, so min 0, max 10 and n 4 give the edges 0, 2.5, 5, 7.5 and
          // 10.
          val edges = (0 to n).map(i => minVal + i * step).toArray
          (edges, n)
        }
      case arr: Array[Double] if arr.length >= 2 && arr.sorted.sameElements(arr) => // If bins is an array, use it as bin edges
        (arr, arr.length - 1)
      case _ =>
        logger.error(s"Invalid bins type or invalid bin edges bins ${bins}")
        throw new IllegalArgumentException("Unsupported bins type or invalid bin edges")
    }

    val hist = new Array[Int](numBins)

    data.foreach { x =>
      // The insertion point minus one is the bin whose left edge lies below x, clamped into range:
      // with edges [0, 1, 2], x 1.5 has insertion point 2 and so falls in bin 1. Values outside
      // the edges fail the range test and are not counted.
      var binIndex = binEdges.search(x).insertionPoint - 1
      binIndex = math.max(0, math.min(binIndex, numBins - 1))
      if (x >= binEdges(binIndex) && x < binEdges(binIndex + 1)) {
        hist(binIndex) += 1
      } else if (x == binEdges.last) { // Include the rightmost edge in the last bin
        hist(numBins - 1) += 1
      }
    }

    (array(hist, Array(numBins), 1, DType.Int32), array(binEdges, Array(binEdges.length), 1, DType.Float64))
  }

  // Writes values into flattened positions and returns a new array with the input's shape.
  // Negative indices count from the end, so -1 is the last element, and out-of-range indices fail
  // the require. With a repeated index, the last value written wins.
  def put[T](arr: NDArray[T], indices: Array[Int], values: Array[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    require(indices.length == values.length, "Indices and values must have the same length")
    // flatten gives a fresh array, so the input array stays unchanged.
    val newData = arr.flatten.getArray

    val arrLength = newData.length

    indices.zip(values).foreach { case (index, value) =>
      val effectiveIndex = if (index < 0) arrLength + index else index
      require(effectiveIndex >= 0 && effectiveIndex < arrLength,
        s"Index $index out of bounds for array of length $arrLength")
      newData(effectiveIndex) = value
    }

    array(newData, arr.getShape.toArray, arr.getNdim, arr.getDType)
  }

  // Inserts values before the given positions along axis; that axis grows by the number of
  // indices.
  def insert[T](arr: NDArray[T], obj: Any, values: Any, axis: Int = 0)(implicit ct: ClassTag[T]): NDArray[T] = {
    // Ensure the axis is within the bounds of the array dimensions
    val effectiveAxis = if (axis < 0) arr.getNdim + axis else axis
    require(effectiveAxis >= 0 && effectiveAxis < arr.getNdim, "Axis out of bounds")

    // A single Int becomes a one-element index list. The loop below consumes indices in the order
    // given, so they must be ascending for each to be reached at its position.
    val indices = obj match {
      case i: Int => Array(i)
      case arr: Array[Int] => arr
      case _ => throw new IllegalArgumentException("Unsupported type for obj")
    }

    val insertValues = values match {
      // ct(v) succeeds when the runtime class of values is T's, so a plain scalar is repeated once
      // per index.
      case ct(v) =>
        // Handle scalar value
        Array.fill(indices.length)(v)
      case arr: NDArray[T] if axis == -1 || arr.getNdim == 0 =>
        // Handle non-array scalar case
        Array.fill(indices.length)(arr.getArray.head)

      case arr: NDArray[T] => // Handle NDArray case
        val newShape = arr.getShape.toArray
        newShape(effectiveAxis) = indices.length
        require(arr.getShape(effectiveAxis) == indices.length || arr.getShape(effectiveAxis) == 1, "Values array shape is not compatible")
        arr.getArray
      case _ =>
        logger.error(s"Invalid values type ${values.getClass}")
        throw new IllegalArgumentException("Unsupported type for values")
    }

    val originalData = arr.flatten.getArray
    val newShape = arr.getShape.toArray

    newShape(effectiveAxis) += indices.length
    val newData = new Array[T](newShape.product)

    // At the axis dimension, before source position i is copied, every pending index up to i
    // inserts a value, and each insertion shifts later positions by one. For [a, b, c] with index
    // 1 and value x, a goes to 0, x to 1, b to 2 and c to 3.
    def iterateIndices(dim: Int, srcIndices: Array[Int], destIndices: Array[Int], insertIndex: Int): Unit = {
      if (dim == arr.getNdim) {
        val srcFlatIndex = calculateFlatIndex(arr.getShape, srcIndices)
        val destFlatIndex = calculateFlatIndex(newShape, destIndices)
        newData(destFlatIndex) = originalData(srcFlatIndex)
      } else if (dim == effectiveAxis) {
        var destIndex = 0
        var insertPos = 0
        var insertCount = 0

        for (i <- 0 until arr.getShape(dim)) {
          // Check if we need to insert values at this position
          while (insertPos < indices.length && i >= indices(insertPos)) {
            val insertDestIndex = destIndex + insertCount
            // A single value is reused for every inserted position; otherwise the insertCount-th
            // value is taken.
            val insertValueIndex = if (insertValues.length == 1) 0 else insertCount
            val insertDestIndices = destIndices.clone()
            insertDestIndices(dim) = insertDestIndex
            val insertDestFlatIndex = calculateFlatIndex(newShape, insertDestIndices)
            newData(insertDestFlatIndex) = insertValues(insertValueIndex)
            insertCount += 1
            insertPos += 1
          }
          // Copy original value
          destIndices(dim) = destIndex + insertCount
          srcIndices(dim) = i
          iterateIndices(dim + 1, srcIndices, destIndices, insertIndex)
          destIndex += 1
        }

        // Insert any remaining values at the end
        while (insertPos < indices.length) {
          val insertDestIndex = destIndex + insertCount
          val insertValueIndex = if (insertValues.length == 1) 0 else insertCount
          val insertDestIndices = destIndices.clone()
          insertDestIndices(dim) = insertDestIndex
          val insertDestFlatIndex = calculateFlatIndex(newShape, insertDestIndices)
          newData(insertDestFlatIndex) = insertValues(insertValueIndex)
          insertCount += 1
          insertPos += 1
        }
      } else {
        for (i <- 0 until arr.getShape(dim)) {
          srcIndices(dim) = i
          destIndices(dim) = i
          iterateIndices(dim + 1, srcIndices, destIndices, insertIndex)
        }
      }
    }
    iterateIndices(0, new Array[Int](arr.getNdim), new Array[Int](newShape.length), 0)
    array(newData, newShape.toArray, arr.getNdim, arr.getDType)
  }

  // Returns a copy of dst with src written into it; dst's storage is cloned first and left
  // unchanged. Equal shapes are copied straight through; otherwise both arrays need the same ndim,
  // and each pair of dimensions must match or contain a 1.
  def copyto[T](dst: NDArray[T], src: NDArray[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    val dstData = dst.getArray.clone()
    val srcData = src.getArray
    val dstShape = dst.getShape
    val srcShape = src.getShape

    def broadcastable(dstDim: Int, srcDim: Int): Boolean = {
      dstDim == srcDim || srcDim == 1 || dstDim == 1
    }
    def iterateIndices(dstIndices: Array[Int], srcIndices: Array[Int], dim: Int): Unit = {
      if (dim == dstShape.length) {
        val dstFlatIndex = calculateFlatIndex(dstShape, dstIndices)
        val srcFlatIndex = calculateFlatIndex(srcShape, srcIndices)
        dstData(dstFlatIndex) = srcData(srcFlatIndex)
      } else {
        // A source dimension of size 1 stays at index 0 while the destination index runs, so a (1,
        // 3) row fills every row of a (2, 3) destination.
        if (srcShape(dim) == 1) {
          srcIndices(dim) = 0 // Broadcasting in this dimension
        }
        for (i <- 0 until dstShape(dim)) {
          dstIndices(dim) = i
          if (srcShape(dim) != 1) srcIndices(dim) = i // Update source index if not broadcasting
          iterateIndices(dstIndices, srcIndices, dim + 1)
        }
      }
    }
    // sameElements compares the shapes entry by entry, so only an exact match takes the direct
    // copy path.
    if (dstShape.sameElements(srcShape)) Array.copy(srcData, 0, dstData, 0, srcData.length)
    else {
      require(dstShape.length == srcShape.length && dstShape.zip(srcShape).forall {
        case (dstDim, srcDim) => broadcastable(dstDim, srcDim)}, "Arrays are not broadcastable")
      iterateIndices(new Array[Int](dstShape.length), new Array[Int](srcShape.length), 0)
    }
    array(dstData, dst.getShape.toArray, dst.getNdim, dst.getDType)
  }

  // Computes the matrix norm selected by ord: 2.0 gives the largest singular value, 1.0 the
  // largest column sum of absolute values, positive infinity the largest row sum, fro the square
  // root of the sum of squared entries, and any other Double an entry-wise p-norm. For [[1, -2],
  // [3, 4]] these give about 5.117, 6, 7 and about 5.477.
  def linalg_matrix_norm[T](arr: NDArray[T], ord: Any = 2.0)(implicit ct: ClassTag[T]): NDArray[Double] = {
    require(arr.getNdim == 2, "Input must be a matrix")

    val data = toDoubleArray(arr)
    val m = arr.getShape(0)
    val n = arr.getShape(1)
    val matrix = data.grouped(n).toArray

    val normValue = ord match {
      case 2.0 =>
        // Spectral norm (largest singular value)
        var v = Array.fill(n)(1.0 / Math.sqrt(n))
        val tolerance = 1e-6
        var diff = Double.MaxValue

        // Stops once no component of the unit vector moves by more than 1e-6 between steps; there
        // is no cap on iterations.
        while (diff > tolerance) {
          // One power-iteration step on A transposed times A: first A times v, then A transposed
          // times that. Repeating it turns v toward the top right singular vector.
          val newV = matrix.transpose.map(_.zip(matrix.map(row => row.zip(v).map { case (a, b) => a * b }.sum)).map { case (a, b) => a * b }.sum)
          val norm = Math.sqrt(newV.map(x => x * x).sum)
          val normalizedNewV = newV.map(_ / norm)

          diff = normalizedNewV.zip(v).map { case (a, b) => math.abs(a - b) }.max
          v = normalizedNewV
        }

        // With v a unit vector close to the top right singular vector, the length of A v
        // approximates the largest singular value.
        val Av = matrix.map(row => row.zip(v).map { case (a, b) => a * b }.sum)
        Math.sqrt(Av.map(x => x * x).sum)

      case 1.0 =>
        // Maximum absolute column sum
        (0 until n).map(j => (0 until m).map(i => Math.abs(matrix(i)(j))).sum).max

      case Double.PositiveInfinity =>
        // Maximum absolute row sum
        matrix.map(row => row.map(Math.abs).sum).max

      case "fro" =>
        // Frobenius norm
        Math.sqrt(matrix.flatten.map(x => x * x).sum)

      // Any other value is cast to Double, so a value that is neither one of the listed cases nor
      // a Double throws ClassCastException.
      case other =>
        // General p-norm
        val pNorm = matrix.flatten.map(x => Math.pow(Math.abs(x), other.asInstanceOf[Double])).sum
        Math.pow(pNorm, 1 / other.asInstanceOf[Double])
    }

    array(Array(normValue), Array(1), 1, DType.Float64)
  }

  // Counts the singular values from svd whose magnitude exceeds tol, an absolute threshold. [[1,
  // 2], [2, 4]] has singular values 5 and about 0, so its rank is 1.
  def linalg_matrix_rank[T](arr: NDArray[T], tol: Double = 1e-12)(implicit ct: ClassTag[T]): NDArray[Int] = {
    require(arr.getNdim == 2, "Input must be a matrix")

    val data = toDoubleArray(arr)
    val m = arr.getShape(0)
    val n = arr.getShape(1)
    val matrix = data.grouped(n).toArray

    val singularValues = svd(matrix)._2
    val rank = singularValues.count(sv => math.abs(sv) > tol)

    array(Array(rank), Array(1), 1, DType.Int32)
  }

  /**
   * One-sided Jacobi: plane rotations make the columns of A orthogonal, the same rotations applied
   * to the identity give V, and the column norms are the singular values. Returns U (m x m), the
   * singular values in descending order and Vh (n x n), with A = U diag(S) Vh.
   */
  private def svd(matrix: Array[Array[Double]]): (Array[Array[Double]], Array[Double], Array[Array[Double]]) = {
    val m = matrix.length
    val n = matrix(0).length
    if (m < n) {
      // A transposed is V S U transposed.
      val (u, s, vh) = svd(matrix.transpose)
      return (vh.transpose, s, u.transpose)
    }
    // Works on a copy of the rows, so the caller's matrix is not rotated.
    val a = matrix.map(_.clone())
    // v starts as the identity and receives every rotation applied to a's columns, so it ends as
    // V.
    val v = Array.tabulate(n, n)((i, j) => if (i == j) 1.0 else 0.0)
    var rotated = true
    var sweeps = 0
    // A sweep rotates every pair of columns. Sweeps repeat until one makes no rotation or 100 have
    // run.
    while (rotated && sweeps < 100) {
      rotated = false
      sweeps += 1
      for (p <- 0 until n - 1; q <- p + 1 until n) {
        // alpha and beta are the squared lengths of columns p and q, and gamma is their dot
        // product.
        val alpha = a.map(row => row(p) * row(p)).sum
        val beta = a.map(row => row(q) * row(q)).sum
        val gamma = a.map(row => row(p) * row(q)).sum
        // Skips pairs that are already orthogonal relative to their lengths; once every pair is
        // skipped, the sweeps end.
        if (math.abs(gamma) > 1e-15 * math.sqrt(alpha * beta)) {
          rotated = true
          // t is the smaller-magnitude root of t squared + 2 zeta t - 1 = 0, which keeps the
          // rotation angle within 45 degrees. c and s are the angle's cosine and sine, chosen so
          // that the rotated columns p and q come out orthogonal.
          val zeta = (beta - alpha) / (2 * gamma)
          val t = (if (zeta >= 0) 1.0 else -1.0) / (math.abs(zeta) + math.sqrt(1 + zeta * zeta))
          val c = 1 / math.sqrt(1 + t * t)
          val s = c * t
          // a ++ v builds a new outer array that holds the same row arrays, so writing row(p) and
          // row(q) updates a and v in place, and both receive the same rotation of columns p and
          // q.
          for (row <- a ++ v) {
            val (x, y) = (row(p), row(q))
            row(p) = c * x - s * y
            row(q) = s * x + c * y
          }
        }
      }
    }
    // Once the columns are orthogonal, their lengths are the singular values, still in column
    // order.
    val norms = (0 until n).map(j => math.sqrt(a.map(row => row(j) * row(j)).sum))
    // Orders the column indices by descending length; S, the leading columns of U and the rows of
    // Vh all follow this order.
    val order = (0 until n).sortBy(j => -norms(j))
    // U starts with the normalized columns of the nonzero singular values; the standard basis,
    // made orthogonal to them, completes it.
    val columns = ListBuffer[Array[Double]]()
    // Columns longer than 1e-12 times the longest become U's first columns, each divided by its
    // length. Near-zero columns are left out because they have no direction to normalise: with
    // lengths 5 and 1e-14 only the first is kept.
    for (j <- order if norms(j) > norms(order.head) * 1e-12) columns += a.map(_(j) / norms(j))
    // Completes U to m orthonormal columns. Each standard basis vector is projected off the
    // existing columns twice to limit rounding error, and is kept if a length of more than 1e-8
    // remains.
    for (i <- 0 until m if columns.length < m) {
      val e = Array.tabulate(m)(k => if (k == i) 1.0 else 0.0)
      for (_ <- 0 until 2; u <- columns) {
        val dot = (0 until m).map(k => u(k) * e(k)).sum
        for (k <- 0 until m) e(k) -= dot * u(k)
      }
      val norm = math.sqrt(e.map(x => x * x).sum)
      if (norm > 1e-8) columns += e.map(_ / norm)
    }
    (Array.tabulate(m, m)((i, j) => columns(j)(i)), order.map(norms).toArray, order.map(j => v.map(_(j))).toArray)
  }

  // Returns the eigenvalues of a square matrix as the diagonal left by qrAlgorithm. Only real
  // values can come out, in whatever order the iteration leaves them.
  def linalg_eigvals[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Double] = {
    require(arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1), "Input must be a square matrix")

    val n = arr.getShape(0)
    val data = toDoubleArray(arr)
    val matrix = data.grouped(n).toArray

    val eigenvalues = qrAlgorithm(matrix)

    array(eigenvalues, Array(n), 1, DType.Float64)
  }

  // Rejects the matrix if any pair of mirrored entries differs by 1e-12 or more, then returns
  // qrAlgorithm's eigenvalues in ascending order.
  def linalg_eigvalsh[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Double] = {
    require(arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1), "Input must be a square matrix")
    val data = toDoubleArray(arr)
    val n = arr.getShape(0)
    val matrix = data.grouped(n).toArray

    // Check if the matrix is symmetric
    for (i <- 0 until n; j <- 0 until n) {
      require(math.abs(matrix(i)(j) - matrix(j)(i)) < 1e-12, "Input matrix must be symmetric")
    }

    val eigenvalues = qrAlgorithm(matrix)

    // Sort eigenvalues in ascending order for symmetric matrices
    array(eigenvalues.sorted, Array(n), 1, DType.Float64)
  }

  // Repeats a = R Q using the factors of a from qrDecomposition. R Q equals Q transposed times a
  // times Q, so every round keeps the eigenvalues; for real eigenvalues of distinct magnitude, the
  // entries below the diagonal shrink toward zero and the eigenvalues collect on the diagonal.
  private def qrAlgorithm(matrix: Array[Array[Double]]): Array[Double] = {
    val n = matrix.length
    var a = matrix.map(_.clone())
    val tolerance = 1e-12
    val maxIterations = 1000

    for (_ <- 0 until maxIterations) {
      val (q, r) = qrDecomposition(a)
      a = matrixMultiply(r, q)

      // Check for convergence
      val offDiagonalSum = (0 until n).flatMap(i => (0 until n).filter(_ != i).map(j => math.abs(a(i)(j)))).sum
      breakable {
        if (offDiagonalSum < tolerance) {
          break()
        }
      }
    }

    // Extract eigenvalues from the diagonal
    (0 until n).map(i => a(i)(i)).toArray
  }

  // Householder QR: for each column k, the entries from row k down are reflected onto a multiple
  // of the k-th unit vector, leaving zeros below the diagonal. For [[3, 1], [4, 2]] the first step
  // gives norm 5, r(0)(0) = -5 and r(0)(1) = -2.2, and the second gives r(1)(1) = -0.4; the
  // product of R's diagonal, 2, matches the input's determinant.
  private def qrDecomposition(matrix: Array[Array[Double]]): (Array[Array[Double]], Array[Array[Double]]) = {
    val n = matrix.length
    val q = Array.tabulate(n, n)((i, j) => if (i == j) 1.0 else 0.0)
    val r = Array.ofDim[Double](n, n)

    val a = matrix.map(_.clone())

    for (k <- 0 until n) {
      var norm = 0.0
      for (i <- k until n) {
        norm += a(i)(k) * a(i)(k)
      }
      norm = math.sqrt(norm)

      // The sign follows a(k)(k), so u(k) = a(k)(k) + norm adds magnitudes instead of cancelling
      // them, and the reflection takes the column to -norm.
      if (a(k)(k) < 0) norm = -norm
      // After the reflection the pivot becomes -norm, so R's diagonal entry is written directly.
      r(k)(k) = -norm

      val u = new Array[Double](n)
      for (i <- k until n) {
        u(i) = a(i)(k)
      }
      // u is the column minus its reflected image, which is the direction to reflect across.
      u(k) += norm

      var sigma = 0.0
      for (i <- k until n) {
        sigma += u(i) * u(i)
      }

      // sigma is 0 when the column is already zero from row k down; then no reflection is applied
      // and the pivot stays 0.
      if (sigma != 0) {
        for (j <- k until n) {
          var tau = 0.0
          for (i <- k until n) {
            tau += u(i) * a(i)(j)
          }
          // Applies H = I - 2 u u transposed / sigma to each remaining column, by subtracting 2 (u
          // . x) / sigma times u.
          tau = 2 * tau / sigma

          for (i <- k until n) {
            a(i)(j) -= tau * u(i)
          }
        }

        // Applies the same reflection to every column of q, accumulating the product of all
        // reflections.
        for (j <- 0 until n) {
          var tau = 0.0
          for (i <- k until n) {
            tau += u(i) * q(i)(j)
          }
          tau = 2 * tau / sigma

          for (i <- k until n) {
            q(i)(j) -= tau * u(i)
          }
        }
      }

      // Row k of R beyond the diagonal is copied from a after column k's reflection, because later
      // reflections only touch rows below k.
      for (j <- k + 1 until n) {
        r(k)(j) = a(k)(j)
      }
    }

    // q holds the reflections applied to the identity, that is Q transposed.
    (q.transpose, r)
  }

  // Swaps the last two axes. 2-D arrays are transposed directly, and higher-dimensional arrays
  // keep their leading axes, so (2, 3, 4) becomes (2, 4, 3).
  def linalg_matrix_transpose[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    require(arr.getNdim >= 2, "Input must be at least 2D")

    val newShape = if (arr.getNdim == 2) {
      Array(arr.getShape(1), arr.getShape(0))
    } else {
      val shape = arr.getShape.toArray
      val temp = shape(arr.getNdim - 1)
      shape(arr.getNdim - 1) = shape(arr.getNdim - 2)
      shape(arr.getNdim - 2) = temp
      shape
    }

    val flatData = arr.flatten.getArray
    val newData = new Array[T](flatData.length)

    if (arr.getNdim == 2) {
      // Simple 2D matrix transpose
      val (n, m) = (arr.getShape(0), arr.getShape(1))
      for (i <- 0 until n; j <- 0 until m) {
        val srcIndex = i * m + j
        // Element (i, j) of an n x m matrix moves to (j, i) of the m x n result, at flat position
        // j * n + i.
        val destIndex = j * n + i
        newData(destIndex) = flatData(srcIndex)
      }
    } else {
      // Nd array transpose
      def iterateIndices(dim: Int, srcIndices: Array[Int], destIndices: Array[Int]): Unit = {
        if (dim == arr.getNdim) {
          val srcFlatIndex = calculateFlatIndex(arr.getShape, srcIndices)
          val destFlatIndex = calculateFlatIndex(newShape, destIndices)
          newData(destFlatIndex) = flatData(srcFlatIndex)
        } else {
          // Source dimension ndim - 1 drives destination dimension ndim - 2, and the reverse,
          // which swaps the two axes; all other dimensions map to themselves.
          if (dim == arr.getNdim - 1) {
            for (i <- 0 until arr.getShape(dim)) {
              srcIndices(dim) = i
              destIndices(dim - 1) = i
              iterateIndices(dim + 1, srcIndices, destIndices)
            }
          } else if (dim == arr.getNdim - 2) {
            for (i <- 0 until arr.getShape(dim)) {
              srcIndices(dim) = i
              destIndices(dim + 1) = i
              iterateIndices(dim + 1, srcIndices, destIndices)
            }
          } else {
            for (i <- 0 until arr.getShape(dim)) {
              srcIndices(dim) = i
              destIndices(dim) = i
              iterateIndices(dim + 1, srcIndices, destIndices)
            }
          }
        }
      }

      iterateIndices(0, new Array[Int](arr.getNdim), new Array[Int](newShape.length))
    }
    array(newData, newShape.toArray, arr.getNdim, arr.getDType)
  }

  // Collects, in row-major order, the multi-index of every nonzero element and returns them as the
  // rows of a (count, ndim) array; [[0, 5], [7, 0]] gives [[0, 1], [1, 0]].
  def argwhere[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Int] = {
    val data = toDoubleArray(arr)
    val indices = scala.collection.mutable.ListBuffer[Int]()

    def iterateIndices(dim: Int, currentIndices: Array[Int]): Unit = {
      if (dim == arr.getNdim) {
        val flatIndex = calculateFlatIndex(arr.getShape, currentIndices)
        if (data(flatIndex) != 0) {
          indices ++= currentIndices
        }
      } else {
        for (i <- 0 until arr.getShape(dim)) {
          currentIndices(dim) = i
          iterateIndices(dim + 1, currentIndices)
        }
      }
    }

    iterateIndices(0, new Array[Int](arr.getNdim))

    // indices holds the tuples back to back, so its length divided by ndim is the number of
    // matches; with no matches the shape is (0, ndim).
    array(indices.toArray, Array(indices.length / arr.getNdim, arr.getNdim), 2, DType.Int32)
  }

  // Scales by 10 to the power decimals, rounds with Math.round and scales back: 1.2345 with 2
  // decimals becomes 123.45, then 123, then 1.23. Math.round rounds halves upward, so -2.5 becomes
  // -2.
  def round[T](arr: NDArray[T], decimals: Int = 0)(implicit ct: ClassTag[T]): NDArray[Double] = {
    val data = toDoubleArray(arr).map(x =>
      Math.round(x * Math.pow(10, decimals)) / Math.pow(10, decimals)
    )
    array(data, arr.getShape.toArray, arr.getNdim, DType.Float64)
  }

  // Rounds each element to the nearest whole number with Math.round and returns Doubles in the
  // input's shape.
  def round[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, x => Math.round(x).toDouble)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64).reshape(arr.getShape: _*)
  }

  // Set intersection of the two flattened arrays. Duplicates vanish, and the output order follows
  // Set iteration, not the inputs' order or sorted order.
  def intersect1d[T](arr1: NDArray[T], arr2: NDArray[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    val set1 = arr1.flatten.getArray.toSet
    val set2 = arr2.flatten.getArray.toSet
    val intersection = (set1 & set2).toArray
    array(intersection, Array(intersection.length), 1, arr1.getDType)
  }

  // Elements of the first array that are absent from the second, with the same set ordering and
  // duplicate removal.
  def setdiff1d[T](arr1: NDArray[T], arr2: NDArray[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    val set1 = arr1.flatten.getArray.toSet
    val set2 = arr2.flatten.getArray.toSet
    val difference = (set1 -- set2).toArray
    array(difference, Array(difference.length), 1, arr1.getDType)
  }

  // Elements found in exactly one of the two arrays: the union minus the intersection.
  def setxor1d[T](arr1: NDArray[T], arr2: NDArray[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    val set1 = arr1.flatten.getArray.toSet
    val set2 = arr2.flatten.getArray.toSet
    val xor = (set1 ++ set2) -- (set1 & set2)
    array(xor.toArray, Array(xor.size), 1, arr1.getDType)
  }

  // Union of both arrays' distinct elements; the result takes the first array's DType.
  def union1d[T](arr1: NDArray[T], arr2: NDArray[T])(implicit ct: ClassTag[T]): NDArray[T] = {
    val set1 = arr1.flatten.getArray.toSet
    val set2 = arr2.flatten.getArray.toSet
    val union = (set1 ++ set2).toArray
    array(union, Array(union.length), 1, arr1.getDType)
  }

  // For each value, counts the leading bins that are at most x: with increasing bins [0, 1, 2], -1
  // maps to 0, 1.5 to 2 and 2 to 3. The scan stops at the first bin above x, so with unsorted bins
  // only that prefix is counted.
  def digitize[T](arr: NDArray[T], bins: Array[Double])(implicit ct: ClassTag[T]): NDArray[Int] = {
    val data = toDoubleArray(arr)
    val resultData = data.map { x =>
      var index = 0
      while (index < bins.length && x >= bins(index)) {
        index += 1
      }
      index
    }

    array(resultData, arr.getShape.toArray, arr.getNdim, DType.Int32)
  }

  // Recursive cofactor expansion along row 0, with direct formulas for the 1 x 1 and 2 x 2 cases.
  private def determinant(matrix: Array[Array[Double]]): Double = {
    val n = matrix.length
    if (n == 1) {
      matrix(0)(0)
    } else if (n == 2) {
      matrix(0)(0) * matrix(1)(1) - matrix(0)(1) * matrix(1)(0)
    } else {
      var det = 0.0
      for (j <- 0 until n) {
        det += matrix(0)(j) * cofactor(matrix, 0, j)
      }
      det
    }
  }

  // Builds the minor without row i and column j and signs it by i + j: positive when even,
  // negative when odd.
  private def cofactor(matrix: Array[Array[Double]], i: Int, j: Int): Double = {
    val subMatrix = matrix.zipWithIndex.filter(_._2 != i).map { case (row, _) =>
      row.zipWithIndex.filter(_._2 != j).map(_._1)
    }
    val sign = if ((i + j) % 2 == 0) 1 else -1
    sign * determinant(subMatrix)
  }

  // The result is always Float64 ones, whatever arr's DType.
  def ones_like[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Double] = {
    val data = Array.fill(arr.getSize.toInt)(1.0)
    array(data,  arr.getShape.toArray, arr.getNdim, DType.Float64)
  }

  // Counts the elements whose Double conversion is nonzero and returns the count as a length-1
  // Int32 array.
  def count_nonzero[T](arr: NDArray[T])(implicit ct: ClassTag[T]): NDArray[Int] = {
    val data = toDoubleArray(arr)
    val count = data.count(_ != 0)
    array(Array(count), Array(1), 1, DType.Int32)
  }

  // Mathematical Functions
  def cumprod[T : ClassTag](arr: NDArray[T], axis: Int = 0): NDArray[Double] = {
    // Running product along axis within each slice, written back at the same flat positions: [[1,
    // 2], [3, 4]] gives [[1, 2], [3, 8]] on axis 0 and [[1, 2], [3, 12]] on axis 1.
    val data = toDoubleArray(arr)
    val effectiveAxis = if (axis < 0) arr.getNdim + axis else axis
    require(
      effectiveAxis >= 0 && effectiveAxis < arr.getNdim,
      "Axis out of bounds"
    )

    val newData = new Array[Double](data.length)
    // The recursion fixes every dimension except axis, and at full depth the leaf loop runs along
    // axis for that slice. The axis dimension itself is passed over, so each slice is visited
    // once.
    def iterateIndices(dim: Int, indices: Array[Int]): Unit = {
      if (dim == arr.getNdim) {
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
    // Returns the positions that would sort the data, as Int32.
    val data = toDoubleArray(arr)
    val effectiveAxis = if (axis < 0) arr.getNdim + axis else axis
    require(
      effectiveAxis >= 0 && effectiveAxis < arr.getNdim,
      "Axis out of bounds"
    )

    val newData = new Array[Int](data.length)
    // Only an axis argument of exactly -1 takes this path: all elements are sorted as one
    // sequence, and the flat positions are laid out in the input's shape. [[3, 1], [2, 0]]
    // flattens to 3, 1, 2, 0 and gives [[3, 1], [2, 0]]. Other negative axes go through the
    // per-slice path.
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
        // sortBy is stable, so equal values keep their input order. The stored values are
        // positions within the slice, not flat positions.
        val sortedIndices =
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

  // Einstein summation over Double arrays; ij,jk->ik, for example, is a matrix product. Letters in
  // the output index the result and every other letter is summed over. Each letter's size comes
  // from the first input that uses it.
  def einsum(subscripts: String, arrays: NDArray[Double]*): NDArray[Double] = {
    // Parse the subscripts string
    val parts = subscripts.split("->", -1)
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
    val inputData = arrays.map(toDoubleArray(_))
    val inputDims = inputShapes.map(_.length)

    // Verify subscripts match the dimensions of input arrays
    require(
      inputSubscripts.zip(inputDims).forall { case (sub, dim) => sub.length == dim },
      "Subscript length does not match array dimension"
    )

    // Determine all unique subscripts and subscripts to sum over
    val allSubscripts = inputSubscripts.mkString + outputSubscripts
    val uniqueSubscripts = allSubscripts.distinct.filter(_ != ',')
    // The summed letters are those missing from the output: in ij,jk->ik that is only j.
    val sumSubscripts = uniqueSubscripts.filterNot(c => outputSubscripts.contains(c))

    // Calculate output shape
    val outputShape = outputSubscripts.map { sub =>
      // A letter in the output that appears in no input makes get throw NoSuchElementException.
      inputSubscripts.zip(inputShapes).collectFirst { case (s, shape) if s.contains(sub) =>
        shape(s.indexOf(sub))
      }.get
    }.toArray

    // Initialize output data
    val resultData = new Array[Double](outputShape.product)

    // Helper function to generate all index combinations for given subscripts and shapes
    def generateIndices(subscripts: String, shapes: Seq[Int]): Seq[Array[Int]] = {
      def loop(dim: Int, indices: Array[Int]): Seq[Array[Int]] = {
        // The index buffer is shared across the recursion, so each completed combination is cloned
        // before it is kept.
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
      // With no summed letters this yields one empty combination, so each output cell is a single
      // product.
      val sumIndexCombinations = generateIndices(sumSubscripts, sumSubscripts.map { sub =>
        inputSubscripts.zip(inputShapes).collectFirst { case (s, shape) if s.contains(sub) =>
          shape(s.indexOf(sub))
        }.get
      }.toSeq)

      for (sumIndices <- sumIndexCombinations) {
        // Each input's index is assembled letter by letter from the current output and summed
        // positions. A letter repeated within one input, as in ii, reads the same position for
        // both axes.
        val fullInputIndices = inputSubscripts.map { subs =>
          subs.map { sub =>
            if (outputSubscripts.contains(sub)) outputIndices(outputSubscripts.indexOf(sub))
            else sumIndices(sumSubscripts.indexOf(sub))
          }.toArray
        }
        val values = arrays.zip(inputData).zip(fullInputIndices).map {
          case ((arr, data), indices) => data(calculateFlatIndex(arr.getShape, indices))
        }
        // Multiplies one element from each input; adding these products over all summed positions
        // gives the output cell.
        val product = values.product
        sum += product
      }

      val outputFlatIndex = calculateFlatIndex(outputShape, outputIndices)
      resultData(outputFlatIndex) = sum
    }

    // Create and return the result NDArray
    array(data = resultData, shape = outputShape.toArray, ndim = outputShape.length, dType = DType.Float64)
  }

  // Sorts every 1-D slice along axis in ascending order, in Double; [[3, 1], [2, 5]] with the
  // default last axis gives [[1, 3], [2, 5]].
  def sort[T: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val data = toDoubleArray(arr)
    val effectiveAxis = if (axis < 0) arr.getNdim + axis else axis
    require(
      effectiveAxis >= 0 && effectiveAxis < arr.getNdim,
      "Axis out of bounds"
    )

    val newData = new Array[Double](data.length)
    def iterateIndices(dim: Int, indices: Array[Int]): Unit = {
      if (dim == arr.getNdim) {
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
    // Running sum along axis, written back in place of each element: [1, 2, 3] gives [1, 3, 6].
    val data = toDoubleArray(arr)
    val effectiveAxis = if (axis < 0) arr.getNdim + axis else axis
    require(
      effectiveAxis >= 0 && effectiveAxis < arr.getNdim,
      "Axis out of bounds"
    )

    val newData = new Array[Double](data.length)
    def iterateIndices(dim: Int, indices: Array[Int]): Unit = {
      if (dim == arr.getNdim) {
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
    // Gauss-Jordan elimination on the matrix joined with the identity; once the left half is
    // reduced to the identity, the right half is the inverse.
    require(
      arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1),
      "Input must be a square matrix"
    )
    val n = arr.getShape(0)
    val matrix = toDoubleArray(arr).grouped(n).toArray
    val augmentedMatrix = matrix.zipWithIndex.map {
      case (row, i) =>
        row ++ Array.tabulate(n)(j => if (i == j) 1.0 else 0.0)
    }

    for (i <- 0 until n) {
      // Partial pivoting: the row with the largest absolute value in column i is swapped up, so
      // the pivot is the largest available in magnitude. A singular matrix leaves a 0 pivot, and
      // dividing by it gives infinite or NaN entries rather than an exception.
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
      val pivot = augmentedMatrix(i)(i)
      // Normalises the pivot row to a leading 1; columns left of i are already 0 in this row, so
      // the loop starts at i.
      for (j <- i until 2 * n) {
        augmentedMatrix(i)(j) /= pivot
      }
      // Clears column i in every other row, above and below, so the left half becomes the identity
      // and not just triangular.
      for (k <- 0 until n) {
        if (k != i) {
          val factor = augmentedMatrix(k)(i)
          for (j <- i until 2 * n) {
            augmentedMatrix(k)(j) -= factor * augmentedMatrix(i)(j)
          }
        }
      }
    }
    // Takes the right half of each row; [[2, 0], [0, 4]] yields [[0.5, 0], [0, 0.25]].
    val inverseData = augmentedMatrix.map(_.slice(n, 2 * n)).flatten
    array(
      data = inverseData,
      shape = Array(n, n),
      ndim = 2,
      dType = DType.Float64
    )
  }

  // Full SVD as three Float64 arrays: U of shape (m, m), the singular values in descending order
  // with length min(m, n), and Vh of shape (n, n), so that A = U diag(S) Vh.
  def linalg_svd[T: ClassTag](arr: NDArray[T]): (NDArray[Double], NDArray[Double], NDArray[Double]) = {
    require(arr.getNdim == 2, "Input must be a matrix")
    val m = arr.getShape(0)
    val n = arr.getShape(1)
    val matrix = toDoubleArray(arr).grouped(n).toArray // Assuming row-major order

    val decomposition = svd(matrix)
    val U = decomposition._1
    val S = decomposition._2
    val Vh = decomposition._3

    // Flatten the matrices for NDArray creation
    val UData = U.flatten
    val VhData = Vh.flatten

    (
      array(
        data = UData,
        shape = Array(m, m),
        ndim = 2,
        dType = DType.Float64
      ),
      array(
        data = S,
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

  // Returns the eigenvalues from qrAlgorithm and, as the columns of the second array, matching
  // unit eigenvectors; column k belongs to eigenvalue k, and each vector's sign is arbitrary.
  def linalg_eig[T: ClassTag](arr: NDArray[T]): (NDArray[Double], NDArray[Double]) = {
    require(arr.getNdim == 2 && arr.getShape(0) == arr.getShape(1), "Input must be a square matrix")
    val n = arr.getShape(0)
    val matrix = toDoubleArray(arr).grouped(n).toArray // Assuming row-major order

    val eigenvalues = qrAlgorithm(matrix)
    // Each eigenvector spans the null space of A - λI: the right singular vector of its smallest
    // singular value, or of the next smallest for each repeat of an eigenvalue.
    val eigenvectors = Array.ofDim[Double](n, n)
    for (k <- 0 until n) {
      val shifted = Array.tabulate(n, n)((i, j) => matrix(i)(j) - (if (i == j) eigenvalues(k) else 0.0))
      // For a doubled eigenvalue the second occurrence has one earlier match, so it takes the
      // second-to-last row of Vh, and the two vectors come out orthogonal.
      val repeats = (0 until k).count(i => math.abs(eigenvalues(i) - eigenvalues(k)) < 1e-8)
      val vh = svd(shifted)._3
      // The last rows of Vh belong to the smallest singular values of A - lambda I; row n - 1 -
      // repeats is copied into column k.
      for (i <- 0 until n) eigenvectors(i)(k) = vh(n - 1 - repeats)(i)
    }

    // Flatten the eigenvectors for NDArray creation
    val eigenvectorsData = eigenvectors.flatten

    (
      array(
        data = eigenvalues,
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

  // Solves a x = b by forming a's inverse with linalg_inv and multiplying. A 1-D b gives a 1-D
  // result: a = [[2, 0], [0, 4]] and b = [2, 8] give [1, 2]. A singular a carries over
  // linalg_inv's infinite or NaN entries.
  def linalg_solve[T: ClassTag](a: NDArray[T], b: NDArray[T]): NDArray[Double] = {
    require(a.getNdim == 2 && a.getShape(0) == a.getShape(1), "Coefficient matrix must be a square matrix")
    require(b.getNdim == 1 || b.getNdim == 2, "Right-hand side must be 1-D or 2-D array")
    require(a.getShape(0) == b.getShape(0), "Dimensions of coefficient matrix and right-hand side must be compatible")

    val n = a.getShape(0)
    val aMatrix = toDoubleArray(a).grouped(n).toArray // Assuming row-major order

    val bMatrix = if (b.getNdim == 1) {
      // A 1-D right-hand side becomes an n x 1 column, so one multiplication loop serves both
      // cases.
      toDoubleArray(b).map(Array(_)) // Convert 1-D array to 2-D array
    } else {
      toDoubleArray(b).grouped(b.getShape(1)).toArray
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

  // Moves one axis to a new position and shifts the others to fill the gap.
  def moveaxis[T: ClassTag](
                             arr: NDArray[T],
                             source: Int,
                             destination: Int
                           ): NDArray[T] = {
    require(
      source >= -arr.getNdim && source < arr.getNdim && destination >= -arr.getNdim && destination < arr.getNdim,
      "Axis out of bounds"
    )
    val src = if (source < 0) arr.getNdim + source else source
    val dest = if (destination < 0) arr.getNdim + destination else destination

    // The axis list without source, with source inserted at destination. For ndim 3, source 0 and
    // destination 2 this is (1, 2, 0), so shape (2, 3, 4) becomes (3, 4, 2).
    val newAxes = (0 until arr.getNdim)
      .filter(_ != src)
      .patch(dest, Seq(src), 0)
    val newShape = newAxes.map(arr.getShape)
    val newData = new Array[T](newShape.product)
    val flatData = arr.flatten.getArray

    def iterateNewIndices(dim: Int, newIndices: Array[Int]): Unit = {
      if (dim == arr.getNdim) {
        val oldIndex = getOldIndex(newIndices)
        val newFlatIndex = calculateFlatIndex(newShape, newIndices)
        newData(newFlatIndex) = flatData(oldIndex)
      } else {
        for (i <- 0 until newShape(dim)) {
          newIndices(dim) = i
          iterateNewIndices(dim + 1, newIndices)
        }
      }
    }

    // Result axis i is source axis newAxes(i), so each result index is written back to that old
    // position before flattening.
    def getOldIndex(newIndices: Array[Int]): Int = {
      val oldIndices = new Array[Int](arr.getNdim)
      for (i <- 0 until arr.getNdim) {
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

  // With axis -1 the whole array is summed into a length-1 Float64 array; any other axis value
  // sums along that axis.
  def sum[T: Numeric : ClassTag](ndArray: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val numeric = implicitly[Numeric[T]]
    if (axis != -1) {
      // Reduces along the axis as max and min do; the axis is removed from the shape.
      val data = yieldFlatten(ndArray.getArray).map(calculateSum(_, numeric))
      val shape = ndArray.getShape
      val newShape = shape.zipWithIndex.filter(_._2 != axis).map(_._1)
      val resultData = Array.fill(newShape.product)(0.0)
      // step is the product of the dimensions after axis, and groupSize covers one full stretch of
      // the axis; element k of the group starting at i lies at i + k * step + j. For shape (2, 3)
      // and axis 0, step is 3, so result j is data(j) + data(3 + j); for axis 1, step is 1 and
      // each row's three values are added up.
      val step = shape.drop(axis + 1).product
      val groupSize = shape(axis) * step
      for (i <- data.indices by groupSize; j <- 0 until step; k <- 0 until shape(axis)) {
        resultData(i / groupSize * step + j) += data(i + k * step + j)
      }
      return array(resultData, newShape.toArray, newShape.length, DType.Float64)
    }
    val sumValue = calculateSum(ndArray.getArray, numeric)
    array(data = Array(sumValue), shape = Array(1), ndim = 1, dType = DType.Float64)
  }

  // Recursive sum in Double over nested storage; leaves that fail the T type test add 0.0.
  private def calculateSum[T: Numeric : ClassTag](arr: Any, numeric: Numeric[T]): Double = {
    if (arr.isInstanceOf[Array[_]]) {
      // Recursive case: if it's an array, iterate through elements and calculate sum
      arr.asInstanceOf[Array[_]].map(elem => calculateSum(elem, numeric)).sum
    } else {
      // Base case: if it's a single value, convert it to Double and return
      arr match {
        case value: T => numeric.toDouble(value)
        case _ => 0.0
      }
    }
  }

  // Sums all elements in Double through the Numeric instance, in flattened order, into a length-1
  // array.
  def sumOld2[T: Numeric : ClassTag](ndArray: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val data = ndArray.flatten.getArray
    val numeric = implicitly[Numeric[T]]

    // Use foldLeft to sum the elements
    val sumValue = data.foldLeft(0.0) { (acc, elem) =>
      acc + numeric.toDouble(elem)
    }

    array(data = Array(sumValue), shape = Array(1), ndim = 1, dType = DType.Float64)
  }

  // Marked deprecated. For an axis other than -1, reads the storage as rows of Doubles and adds
  // whole-row sums using the step and group layout of sum.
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

  // Mean in Double: the total divided by the element count for axis -1, otherwise the per-axis
  // sums divided by that axis's length. [[1, 2], [3, 4]] gives 2.5 overall, [2, 3] on axis 0 and
  // [1.5, 3.5] on axis 1.
  def mean[T: Numeric : ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val sumResult = sum(arr, axis)
    if (axis == -1) {
      val count = arr.getArray.length
      val meanValue = sumResult.getArray(0) * 1d / (arr.getSize)
      // Prints to standard output on every whole-array call.
      println(s"count $count meanValue $meanValue sumResult ${sumResult.getArray.mkString(", ")}")
      array(
        data = Array(meanValue),
        shape = Array(1),
        ndim = 1,
        dType = DType.Float64
      )
    } else {
      val count = arr.getShape(axis)
      val newData = sumResult.getArray.map(_ / count)
      array(
        data = newData,
        shape = sumResult.getShape.toArray,
        ndim = sumResult.getNdim,
        dType = DType.Float64
      )
    }
  }

  // Double leaves are kept and any other leaf is read as a java.lang.Number; a non-numeric leaf
  // such as a Boolean throws ClassCastException.
  private def flattenToDoubleArray(arr: Any): Array[Double] = arr match {
    case a: Array[_] => a.flatMap(arr2 => flattenToDoubleArray(arr2)).toArray
    case d: Double => Array(d)
    case other: Any => Array(other.asInstanceOf[Number].doubleValue)
  }

  // Population variance over all elements, dividing by n: [1, 2, 3, 4] has mean 2.5 and squared
  // deviations summing to 5, so the variance is 1.25. Empty input gives NaN.
  def varr[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val data = toDoubleArray(arr)
    val mean = data.sum / data.length
    val variance = data.map(x => math.pow(x - mean, 2)).sum / data.length
    array(
      data = Array(variance),
      shape = Array(1),
      ndim = 1,
      dType = DType.Float64
    )
  }

  // Square root of varr, so [1, 2, 3, 4] gives about 1.118.
  def std[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val variance = varr(arr).getArray.head
    val stdDev = math.sqrt(variance)
    array(
      data = Array(stdDev),
      shape = Array(1),
      ndim = 1,
      dType = DType.Float64
    )
  }

  // Variance built on mean's results. Along an axis, each group's squared deviations are averaged
  // over the axis length and placed using the same step and group layout as sum.
  def varrOld[T : Numeric: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val meanResult = mean(arr, axis)
    val data = toDoubleArray(arr)
    val shape = arr.getShape

    if (axis == -1) {
      val meanValue = meanResult.getArray(0)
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

      val step = shape.drop(axis + 1).product
      val groupSize = shape(axis) * step

      for (i <- data.indices by groupSize) {
        for (j <- 0 until step) {
          val meanIndex = (i / groupSize * step + j) % meanResult.getArray.length
          val meanValue =
            meanResult.getArray(meanIndex)
          var varianceValue = 0.0

          for (k <- 0 until shape(axis)) {
            val diff = data(i + k * step + j) - meanValue
            varianceValue += diff * diff
          }

          varianceValue /= shape(axis).toDouble
          resultData(meanIndex) += varianceValue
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

  // Variance built on mean. The axis path reads the means in the layout that sum produces and adds
  // each squared deviation divided by the axis length. For [[1, 3], [5, 7]] on axis 0 the means
  // are [3, 5] and both variances are 4.
  def varr_raw[T: Numeric: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val meanResult = mean(arr, axis)
    val numeric = implicitly[Numeric[T]]

    if (axis == -1) {
      val meanValue = meanResult.getArray(0)
      val variance =
        arr.flatten.getArray.foldLeft(0.0) { (acc, elem) =>
          val numericElem = numeric.toDouble(elem)
          val diff = numericElem - meanValue
          acc + diff * diff
        } / arr.getSize

      array(
        data = Array(variance),
        shape = Array(1),
        ndim = 1,
        dType = DType.Float64
      )
    } else {
      val means = meanResult.getArray
      val data = yieldFlatten(arr.getArray).map(elem => numeric.toDouble(elem.asInstanceOf[T]))
      val shape = arr.getShape
      val resultData = Array.fill(means.length)(0.0)
      val step = shape.drop(axis + 1).product
      val groupSize = shape(axis) * step
      for (i <- data.indices by groupSize; j <- 0 until step; k <- 0 until shape(axis)) {
        val diff = data(i + k * step + j) - means(i / groupSize * step + j)
        resultData(i / groupSize * step + j) += diff * diff / shape(axis)
      }

      array(
        data = resultData,
        shape = meanResult.getShape.toArray,
        ndim = meanResult.getNdim,
        dType = DType.Float64
      )
    }
  }

  // Square root of each variance from varrOld.
  def stdOld[T : Numeric: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val variance = varrOld(arr, axis)
    val newData = variance.getArray.map(el => math.sqrt(el))

    array(
      data = newData,
      shape = variance.getShape.toArray,
      ndim = variance.getNdim,
      dType = DType.Float64
    )
  }

  // Square root of each variance from varr_raw, keeping its shape.
  def std_raw[T: Numeric: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] = {
    val variance = varr_raw(arr, axis)
    val newData = variance.getArray.map(el => math.sqrt(el))

    array(
      data = newData,
      shape = variance.getShape.toArray,
      ndim = variance.getNdim,
      dType = DType.Float64
    )
  }

  // Applies fn to every leaf of nested storage and returns the results flat, in row-major order;
  // the default fn is math.log. Non-Double leaves go through java.lang.Number, so Boolean leaves
  // throw.
  private def flattenAndApply(arr: Any, fn: Double => Double = math.log): Array[Double] = arr match {
    case a: Array[_] => a.flatMap(ar => flattenAndApply(ar, fn)).toArray
    case d: Double => Array(fn(d))
    case other: Any => Array(fn(other.asInstanceOf[Number].doubleValue))
  }

  // The same recursion with a two-argument fn. A leaf that is itself a pair supplies both
  // operands; otherwise the leaf is the first operand and exp the second.
  private def flattenAndApplyPow(arr: Any, exp: Double, fn: (Double, Double) => Double = math.pow): Array[Double] = arr match {
    case a: Array[_] => a.flatMap(ar => flattenAndApplyPow(ar, exp, fn)).toArray
    case (elem: Double, exp: Double) => Array(fn(elem, exp))
    case (elem: Any, exp: Any) => Array(fn(elem.asInstanceOf[Double], exp.asInstanceOf[Double]))
    // Plain leaves are read as numbers and use exp.
    case other: Any => Array(fn(other.asInstanceOf[Number].doubleValue, exp))
  }

  // Raises each element to the power exp, in Double: [1, 2, 3] with 2 gives [1, 4, 9].
  def pow[T : Numeric: ClassTag](arr: NDArray[T], exp: Double): NDArray[Double] = {
    val newData: Array[Double] = flattenAndApplyPow(arr.getArray, exp, math.pow)
    array(
      data = newData,
      shape = arr.getShape.toArray,
      ndim = arr.getNdim,
      dType = DType.Float64
    )
  }

  // IEEE remainder: x minus exp times the integer nearest to x / exp, with ties going to even. 5
  // with 3 gives -1, since 5 / 3 rounds to 2, so unlike % the result can be negative for positive
  // input.
  def remainder[T : Numeric: ClassTag](arr: NDArray[T], exp: Double): NDArray[Double] = {
    val newData: Array[Double] = flattenAndApplyPow(arr.getArray, exp, math.IEEEremainder)
    array(
      data = newData,
      shape = arr.getShape.toArray,
      ndim = arr.getNdim,
      dType = DType.Float64
    )
  }

  // Keeps each element's magnitude and takes the sign of exp: 3 with -1 gives -3, and -3 with 1
  // gives 3.
  def copySign[T : Numeric: ClassTag](arr: NDArray[T], exp: Double): NDArray[Double] = {
    val newData: Array[Double] = flattenAndApplyPow(arr.getArray, exp, (magnitude, sign) => math.copySign(magnitude, sign))
    array(
      data = newData,
      shape = arr.getShape.toArray,
      ndim = arr.getNdim,
      dType = DType.Float64
    )
  }


  // Converts degrees to radians, so 180 becomes pi.
  def toRadians[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.toRadians)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
  }

  // Converts radians to degrees, so pi becomes 180.
  def toDegrees[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.toDegrees)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
  }

  // Natural log in Double, reshaped to the input's shape; 0 gives negative infinity and negative
  // values give NaN.
  def log[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.log)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // Base-10 log: 100 becomes 2 and 0 becomes negative infinity.
  def log10[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.log10)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // log(1 + x), accurate for x near 0, where adding 1 first would lose digits; -1 gives negative
  // infinity.
  def log1p[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.log1p)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // Gives -1.0, 0.0 or 1.0 by sign; NaN stays NaN.
  def signum[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.signum)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // The next representable Double above each value, so 1.0 becomes 1.0 plus 2 to the -52.
  def nextUp[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.nextUp)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // The next representable Double below each value.
  def nextDown[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.nextDown)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // e to the power of each element; inputs of about 710 and above overflow to infinity.
  def exp[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.exp)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // e to the power x, minus 1, accurate near 0, where exp(x) - 1 would lose digits.
  def expm1[T: Numeric: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.expm1)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // Index of the largest value. For axis -1 it is a flat index over all elements, the first one on
  // ties because maxBy keeps the first; otherwise it is the position along axis within each slice.
  // [[3, 8], [6, 1]] gives 1 overall and [1, 0] on axis 0.
  def argmax[T: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Int] = {
    val data = toDoubleArray(arr)
    val shape = arr.getShape

    if (axis == -1) {
      val maxIndex = data.zipWithIndex.maxBy(_._1)._2
      return array(Array(maxIndex), Array(1), 1, DType.Int32)
    }

    val newShape = shape.zipWithIndex.filter(_._2 != axis).map(_._1)
    val resultData = Array.fill(newShape.product)(0)
    val step = shape.drop(axis + 1).product
    val groupSize = shape(axis) * step

    for (i <- data.indices by groupSize) {
      for (j <- 0 until step) {
        var maxValue = -Double.MaxValue
        var maxIndex = 0
        for (k <- 0 until shape(axis)) {
          val value = data(i + k * step + j)
          // Strict greater-than keeps the first position of a repeated maximum.
          if (value > maxValue) {
            maxValue = value
            maxIndex = k
          }
        }
        val resultIndex = (i / groupSize * step + j) % resultData.length
        resultData(resultIndex) = maxIndex
      }
    }

    array[Int, Int](resultData, newShape.toArray, newShape.length, DType.Int32)
      .reshape(newShape.toArray*)
  }

  // Index of the smallest value, mirroring argmax: [[3, 8], [6, 1]] gives 3 overall and [0, 1] on
  // axis 0.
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
    array[Int, Int](resultData, newShape.toArray, newShape.length, DType.Int32)
      .reshape(newShape.toArray*)
  }

  // Largest value overall for axis -1, or the largest along axis for each slice, computed in
  // Double and labelled Float64. [[3, 8], [6, 1]] gives 8 overall and [6, 8] on axis 0.
  def max[T: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[T] = {
    val data = toDoubleArray(arr)
    val shape = arr.getShape

    if (axis == -1) {
      val maxValue = data.max
      return array(Array(maxValue), Array(1), 1, DType.Float64)
    }

    val newShape = shape.zipWithIndex.filter(_._2 != axis).map(_._1)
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

  // Smallest value, mirroring max: [[3, 8], [6, 1]] gives 1 overall and [3, 1] on axis 0.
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

  // Limits each element to [minValue, maxValue] in Double: with 0 and 1, -2 becomes 0 and 3
  // becomes 1. The result is Float64 in the input's shape.
  def clip[T: ClassTag](
      arr: NDArray[T],
      minValue: Double,
      maxValue: Double
  ): NDArray[Double] = {
    def clipFn(elem: Double): Double =
      if (elem < minValue) minValue
      else if (elem > maxValue) maxValue
      else elem
    val newData =
      flattenAndApply(arr.getArray, (elem: Double) => clipFn(elem))
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape.toArray*)
  }

  // Cosine of each element, taken in radians, with the shape kept.
  def cos[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.cos)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def sin[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.sin)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def tan[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.tan)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def tanh[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.tanh)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def atan[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.atan)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // Arc cosine; inputs outside [-1, 1] give NaN.
  def acos[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.acos)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // Arc sine; inputs outside [-1, 1] give NaN.
  def asin[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.asin)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  def cosh[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.cosh)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // Cube root, defined for negative input too: -8 gives -2.
  def cbrt[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.cbrt)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // Spacing between each value and the next Double of larger magnitude; 1.0 gives 2 to the -52.
  def ulp[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.ulp)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // Nearest whole number, with halves going to the even neighbour: 2.5 gives 2.0 and 3.5 gives
  // 4.0.
  def rint[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.rint)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // Rounds toward negative infinity: -1.5 gives -2.
  def floor[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.floor)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // Rounds toward positive infinity: -1.5 gives -1.
  def ceil[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.ceil)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // Square root; negative values give NaN.
  def sqrt[T: ClassTag](arr: NDArray[T]): NDArray[Double] = {
    val newData = flattenAndApply(arr.getArray, math.sqrt)
    array[Double, Double](newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // Absolute values computed in Double and labelled Float64.
  def abs[T: ClassTag](arr: NDArray[T]): NDArray[T] = {
    val newData = flattenAndApply(arr.getArray, math.abs)
    array(newData, arr.getShape.toArray, arr.getNdim, DType.Float64)
      .reshape(arr.getShape*)
  }

  // Keeps the elements whose mask entry equals 1, in flattened order, as a 1-D array; the mask's
  // shape need not match, only its element count.
  def mask[T: ClassTag](arr: NDArray[T], mask: NDArray[_]): NDArray[T] = {
    val arrData = arr.flatten.getArray
    val maskData = mask.flatten.getArray
    require(
      arrData.length == maskData.length,
      "Array and mask must have the same length"
    )
    val filteredData = arrData.zip(maskData).collect {
      case (value, 1) => value
    }
    array(filteredData, Array(filteredData.length), 1, DType.Float64)
  }

  // Uniform values in [0, 1) from the global Random; a null or empty size gives a single value
  // with shape (1).
  def rand(size: Array[Int] = null, dType: DType = DType.Float64): NDArray[Double] = {
    val actualSize = if (size == null || size.isEmpty) Array(1) else size.toArray
    val numSamples = actualSize.product
    val random = Random
    val randomNumbers = Array.fill(numSamples)(random.nextDouble())
    array(randomNumbers, actualSize, actualSize.length, dType)
      .reshape(actualSize*)
  }

  // Integers in [low, high), computed as low + truncate(u * (high - low)) with u in [0, 1); low 5,
  // high 10 and u 0.73 give 8.
  def randint(low: Int = 0, high: Int = Int.MaxValue, size: Array[Int] = null, dType: DType = DType.Int32): NDArray[Int] = {
    val actualSize = if (size == null || size.isEmpty) Array(1) else size.toArray
    val numSamples = actualSize.product
    val random = Random
    val randomNumbers = Array.fill(numSamples) {
      val randomFloat = random.nextDouble()
      low + (randomFloat * (high - low)).toInt
    }
    array(randomNumbers, actualSize, actualSize.length, dType)
      .reshape(actualSize*)
  }

  // Works like rand, but size must not be null; an empty size still gives one value.
  def sample(size: Array[Int], dType: DType = DType.Float64): NDArray[Double] = {
    val actualSize = if (size.isEmpty) Array(1) else size.toArray
    val numSamples = actualSize.product
    val random = Random
    val randomNumbers = Array.fill(numSamples)(random.nextDouble())
    array(randomNumbers, actualSize, actualSize.length, dType)
      .reshape(actualSize*)
  }

  // Fisher-Yates shuffle on a clone of the storage: each position, from the end backward, swaps
  // with a uniformly chosen position at or before it, so every order is equally likely and the
  // input's storage keeps its order.
  def shuffle[T: ClassTag](arr: NDArray[T]): NDArray[T] = {
    var data = arr.getArray.clone()
    val n = data.length
    val random = Random
    for (i <- (n - 1).to(1).by(-1)) {
      val j = random.nextInt(i + 1)
      val temp = data(i)
      data(i) = data(j)
      data(j) = temp
    }
    array(data, arr.getShape.toArray, arr.getNdim, arr.getDType)
  }

  // Draws elements of a, with or without replacement and optionally weighted by p; a must be a
  // Scala array, and nested arrays are flattened. Without p every element has weight 1 / n.
  def choice[T : ClassTag](a: Any, size: Array[Int] = Array.empty, replace: Boolean = true, p: Array[Double] = null, dType: DType = DType.Float64): 
      NDArray[T] = {
    
    val flatA = flattenArray[T](a)
    require(flatA.nonEmpty, "Input array must not be empty")
    
    // p needs one entry per element, none negative, summing to 1 within 1e-9.
    if (p != null) {
      require(p.length == flatA.length, "Probability array length must match input array length")
      require(p.forall(_ >= 0), "Probability values must be non-negative")
      val sum = p.sum
      require(math.abs(sum - 1.0) < 1e-9, "Probability values must sum to 1")
    }

    val actualSize = if (size.isEmpty) Array(1) else size.toArray
    val numSamples = actualSize.product
    val random = Random
    val result = new Array[T](numSamples)

    val probabilities = if (p != null) p else Array.fill(flatA.length)(1.0 / flatA.length)

    if (replace) {
      for (i <- 0 until numSamples) {
        val r = random.nextDouble()
        var index = 0
        var cumulativeProb = 0.0
        // Inverse-CDF lookup that walks until the running total reaches r. With p = [0.2, 0.5,
        // 0.3] and r = 0.6, 0.2 is below 0.6 but 0.2 + 0.5 = 0.7 is not, so index 1 is chosen.
        while (index < probabilities.length && cumulativeProb + probabilities(index) < r) {
          cumulativeProb += probabilities(index)
          index += 1
        }
        result(i) = flatA(index)
      }
    } else {
      require(numSamples <= flatA.length, "Cannot sample more elements than the input array length without replacement")
      val availableIndices = ListBuffer.range(0, flatA.length)
      for (i <- 0 until numSamples) {
        val r = random.nextDouble()
        var cumulativeProb = 0.0
        var index = 0
        while (index < availableIndices.length) {
          val currentIndex = availableIndices(index)
          if (cumulativeProb + probabilities(currentIndex) >= r) {
            // The chosen entry is overwritten by the last one and the list is shortened, an O(1)
            // removal that reorders the remaining candidates; setting index to the new length ends
            // the scan.
            availableIndices(index) = availableIndices.last
            availableIndices.trimEnd(1)
            result(i) = flatA(currentIndex)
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

  // Performs the same sampling as choice over an array that is already flat, casting each picked
  // element to T.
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
    
    val random = Random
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
            availableIndices(index) = availableIndices.last
            availableIndices.trimEnd(1)
            result(i) = a(currentIndex).asInstanceOf[T]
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

  // For each sample, draws counts of n trials over pvals.length categories. The shape is size plus
  // a final axis of category count, and each sample's counts add up to n.
  def multinomial(n: Int, pvals: Array[Double], size: Array[Int] = null, dType: DType = DType.Int32): NDArray[Double] = {
    val actualSize = if (size == null || size.isEmpty) Array(1, pvals.length) else size.toArray :+ pvals.length
    val numSamples = actualSize.dropRight(1).product
    
    val random = Random
    val samples = Array.ofDim[Int](numSamples, pvals.length)
    
    // Draws a binomial count as n Bernoulli trials, so its cost grows linearly with n.
    def binomial(n: Int, p: Double): Int = {
      var count = 0
      for (_ <- 0 until n) {
        if (random.nextDouble() < p) {
          count += 1
        }
      }
      count
    }
    
    for (s <- 0 until numSamples) {
      var remainingN = n
      var remainingP = pvals.clone()
      // Sequential conditional draws: category i takes a binomial of the remaining trials with
      // probability pvals(i) divided by the sum of pvals from i on, and the last category takes
      // whatever remains. For n 10 and [0.5, 0.3, 0.2], a first draw of 6 leaves 4 trials at 0.3 /
      // 0.5 = 0.6 for the second category.
      for (i <- 0 until pvals.length - 1) {
        val pSum = remainingP.drop(i).sum
        val p = remainingP(i) / pSum
        val x = binomial(remainingN, p)
        samples(s)(i) = x
        remainingN -= x
      }
      samples(s)(pvals.length - 1) = remainingN
    }
    
    val flatSamples = samples.flatten
    array(flatSamples, actualSize, actualSize.length, dType)
      .reshape(actualSize*)
  }

  // Computes low + (high - low) * u with u in [0, 1), so values lie in [low, high); a null or
  // empty size gives one value.
  def uniform(low: Double = 0.0, high: Double = 1.0, size: Array[Int] = null, dType: DType = DType.Float64): NDArray[Double] = {
    val actualSize = if (size == null || size.isEmpty) Array(1) else size.toArray
    val numSamples = actualSize.product
    val random = Random
    val randomNumbers = Array.fill(numSamples) {
      val randomSample = random.nextDouble()
      low + (high - low) * randomSample
    }
    array(randomNumbers, actualSize, actualSize.length, dType)
      .reshape(actualSize*)
  }

  // Normal samples with mean loc and standard deviation scale, produced by the Box-Muller
  // transform.
  def normal(loc: Double = 0.0, scale: Double = 1.0, size: Array[Int] = null, dType: DType = DType.Float64): NDArray[Double] = {
    val actualSize = if (size == null) Array(1) else size
    val numSamples = actualSize.product
    // Each round makes two values, so the number of rounds is n / 2 rounded up; for 5 samples
    // three rounds run and the sixth value is dropped by the index checks.
    val generationCount = (numSamples + 1) / 2
    
    val randomNumbers = new Array[Double](numSamples)
    var index = 0
    
    // Box-Muller transform: each iteration yields two samples
    for (_ <- 0 until generationCount if index < numSamples) {
      val u1 = Random.nextDouble()
      val u2 = Random.nextDouble()
      
      // Two uniforms give two independent standard normals: sqrt(-2 ln u1) times the cosine and
      // the sine of 2 pi u2.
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

  // Gives 0 up to end with step 1, as Int32.
  @throws[ShapeException]
  def arange(end: Int): NDArray[Int] =
    arange(0, end, DType.Int32, 0)

  // Gives 0 up to end laid out in shape, whose product must equal end.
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

  // Derives the element count from start, end and step, then delegates to the shaped overload.
  @throws[ShapeException]
  def arange[T: Numeric: ClassTag](
      start: Int,
      end: Int,
      dType: DType,
      step: Int
  ): NDArray[T] = {
    // Negative steps are rejected, so only ascending ranges are possible.
    if (step < 0) {
      logger.debug(
        s"arange step < 0 ${step} ExceptionMessages.negativeSkipException"
      )
      throw new IllegalArgumentException(
        ExceptionMessages.negativeSkipException(step)
      )
    }
    // The count is the ceiling of the distance over the step, with step 0 treated as 1: start 2,
    // end 11 and step 3 give 3 values, namely 2, 5 and 8.
    val size = Math
      .ceil((end - start).toDouble / (if step == 0 then 1 else step).toDouble)
      .toInt

    arange(start, end, dType, step, Array(size))
  }

  // Fills a new array of dType's element class with start, start + step, and so on, then shapes
  // it; T must be dType's element type, since the values are stored into that primitive array.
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
    // end below start gives a negative count and throws; end equal to start gives an empty array.
    if size < 0 then {
      throw new IllegalArgumentException(
        ExceptionMessages.negativeSizeException(size)
      );
    }
    // A non-empty shape must hold exactly size elements: 0 to 6 fits (2, 3) but not (4, 2), which
    // throws ShapeMismatchException.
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

    // reflect.Array.newInstance creates a primitive array of dType's class, such as int[] for
    // Int32, so T must match or the first store fails.
    val arr = reflect.Array.newInstance(dType.is, size).asInstanceOf[Array[T]]
    parallelSetAll[T](arr, start, step)
    // A one-dimensional shape uses the plain constructor; other shapes pass their dimensions and
    // reshape.
    if (shape.length == 1) new NDArray[T](arr)
    else new NDArray[T](arr, shape.toSeq, shape.length, dType).reshape(shape: _*)
  }

  // Writes start + step * i into each slot, or start + i when step is 0, converting through
  // Numeric.fromInt, one index after another.
  def parallelSetAll[T](
      arr: Array[T],
      start: Int,
      step: Int
  )(using Numeric[T]): Unit = {
    val numeric = implicitly[Numeric[T]]
    for (i <- arr.indices) {
      // For i 0 both formulas give start; start 2 and step 3 give 2, 5 and 8.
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
    // Routes to operate with ADDITION; both inputs and the result share the element type T, as in
    // the other binary operations below.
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
    // Uses the unary overload of operate: a single array and the INVERT operation.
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
    // Passes straight through to arrayModification.transpose.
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
    // Whatever R is, the storage is a JVM int array nested to the depth of shape, zero-filled by
    // the JVM and labelled Int32; shape (2, 2) gives int[2][2].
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
    // Square identity: rows also serves as the column count, with the main diagonal and Int32.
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
    // Diagonal bounds: with 3 rows and 3 columns, offsets 2 and -2 pass while 3 and -3 throw. The
    // row check uses the absolute value, so it limits positive offsets too.
    if (identityDiagonal >= cols) {
      logger.error(
        s"ExceptionMessages.diagonalGreaterThanColsException($cols, $identityDiagonal)"
      )
      throw new IllegalArgumentException(
        ExceptionMessages.diagonalGreaterThanColsException(cols, identityDiagonal)
      )
    }
    if (Math.abs(identityDiagonal) >= rows) {
      logger.error(
        s"ExceptionMessages.diagonalLessThanRowsException($rows, $identityDiagonal)"
      )
      throw new IllegalArgumentException(
        ExceptionMessages.diagonalLessThanRowsException(rows, identityDiagonal)
      )
    }
    // Filling the diagonal is left to arrayCreation.eye.
    arrayCreation.eye[R](rows, cols, identityDiagonal, dType)
  }


	// An Int n gives a shuffled 0 to n - 1, and an NDArray gives a shuffled list of its flattened
	// positions, not its values. With a seed set, the global Random is reseeded before each
	// shuffle, so equal inputs give equal permutations.
	def random_permutation[T: ClassTag](arr: Any): NDArray[Int] =
		val permutation: Array[Int] = arr match
			case n: Int =>
				val range = (0 until n).toArray
				if randomSeed.isDefined then
					Random.setSeed(randomSeed.get)

				Random.shuffle(range.toList).toArray
			case ndArr: NDArray[?] =>
				val data = ndArr.flatten.getArray.indices.toArray

				if randomSeed.isDefined then
					Random.setSeed(randomSeed.get)

				Random.shuffle(data.toList).toArray
			case _ =>
				logger.error {s"Unsupported input type ${arr.getClass.getSimpleName}"}
				throw new IllegalArgumentException("Unsupported input type")

		array(permutation, Array(permutation.length), 1, DType.Int32)

	// Floor of each quotient, in Double, with a scalar divisor repeated for every element; -7
	// divided by 2 gives floor(-3.5) = -4. Division by zero gives infinity or NaN instead of
	// throwing.
	def floor_divide[T: ClassTag](arr1: NDArray[T], arr2: Any): NDArray[Double] =
		val data1 = toDoubleArray(arr1)
		val data2 = arr2 match
			case d: Double => Array.fill(data1.length)(d)
			case i: Int => Array.fill(data1.length)(i.toDouble)
			case arr: NDArray[?] => flattenToDoubleArray(arr.getArray)
			case _ =>
				logger.error {s"Unsupported type for arr2 ${arr2.getClass.getSimpleName}"}
				throw new IllegalArgumentException("Unsupported type for arr2")

		require(data1.length == data2.length, "Input arrays must have the same length")

		val resultData = data1.zip(data2).map {
			case (a, b) => Math.floor(a / b)
		}

		array(resultData, arr1.getShape.toArray, arr1.getNdim, DType.Float64)

	// base raised to num evenly spaced exponents from start to stop: 0 to 2 with num 3 gives 1, 10
	// and 100. With num 1 the exponent is 0 / 0, so the single value is NaN.
	def logspace(start: Double, stop: Double, num: Int = 50, base: Double = 10.0): NDArray[Double] =
		val data = (0 until num).map(i => math.pow(base, start + (stop - start) * i / (num - 1))).toArray
		array(data, Array(num), 1, DType.Float64)

	// Exchanges two axes: the two shape entries swap, and each result index reads the source with
	// the same two positions exchanged. For a 2-D array, swapping 0 and 1 is a transpose.
	def swapaxes[T: ClassTag](arr: NDArray[T], axis1: Int, axis2: Int): NDArray[T] =
		require(axis1 >= -arr.getNdim && axis1 < arr.getNdim &&
			      axis2 >= -arr.getNdim && axis2 < arr.getNdim, "Axis out of bounds")

		val newAxis1 = if (axis1 < 0) arr.getNdim + axis1 else axis1
		val newAxis2 = if (axis2 < 0) arr.getNdim + axis2 else axis2

		val newShape = arr.getShape.updated(newAxis1, arr.getShape(newAxis2)).updated(newAxis2, arr.getShape(newAxis1))

		val newData = new Array[T](newShape.product)
		val flatData = arr.flatten.getArray

		def iterateNewIndices(dim: Int, newIndices: Array[Int]): Unit =
			if dim == arr.getNdim then
				val oldIndex = getOldIndex(newAxis1, newAxis2, newIndices)
				val newFlatIndex = calculateFlatIndex(newShape, newIndices)
				newData(newFlatIndex) = flatData(oldIndex)
			else
				for i <- 0 until newShape(dim) do
					newIndices(dim) = i
					iterateNewIndices(dim + 1, newIndices)

		def getOldIndex(newAxis1: Int, newAxis2: Int, newIndices: Array[Int]): Int =
			val oldIndices = newIndices.clone()
			// Swapping the two entries maps a result index back to its source index, since
			// swapping twice restores the starting order.
			oldIndices(newAxis1) = newIndices(newAxis2)
			oldIndices(newAxis2) = newIndices(newAxis1)
			calculateFlatIndex(arr.getShape, oldIndices)

		iterateNewIndices(0, Array.ofDim[Int](arr.getNdim))

		array(newData, newShape.toArray, arr.getNdim, arr.getDType)

	// Picks x where condition is true and y elsewhere, in Double and with condition's shape;
	// scalars are repeated and arrays are flattened. Condition [true, false] with x 1 and y [5, 6]
	// gives [1, 6].
	def where[T: ClassTag](condition: NDArray[Boolean], x: Any, y: Any): NDArray[Double] =
		val condData = condition.getArray
		val xData = x match
			case d: Double => Array.fill(condData.length)(d)
			case i: Int => Array.fill(condData.length)(i.toDouble)
			case arr: NDArray[?] => flattenToDoubleArray(arr.getArray)
			case _ => throw new IllegalArgumentException("Unsupported type for x")

		val yData = y match
			case d: Double => Array.fill(condData.length)(d)
			case i: Int => Array.fill(condData.length)(i.toDouble)
			case arr: NDArray[?] => flattenToDoubleArray(arr.getArray)

			case _ =>
				logger.error {s"Unsupported type for y ${y.getClass.getSimpleName}"}
				throw new IllegalArgumentException("Unsupported type for y")

		require(condData.length == xData.length && condData.length == yData.length, "Input arrays must have the same length")

		val resultData = condData.zip(xData).zip(yData).map {
			case ((cond, x), y) => if (cond) x else y
		}
		array(resultData, condition.getShape.toArray, condition.getNdim, DType.Float64)

	// Remainder with Scala's % on Double, whose sign follows the dividend: -7 mod 3 gives -1, and
	// 7 mod -3 gives 1.
	def mod[T: ClassTag](arr1: NDArray[T], arr2: Any): NDArray[Double] =
		val data1 = toDoubleArray(arr1)
		val data2 = arr2 match {
			case d: Double => Array.fill(data1.length)(d)
			case i: Int => Array.fill(data1.length)(i.toDouble)
			case arr: NDArray[?] => flattenToDoubleArray(arr.getArray)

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

	// Drops repeats while keeping first-occurrence order, without sorting: [3, 1, 3, 2] gives [3,
	// 1, 2].
	def unique[T: ClassTag](arr: NDArray[T]): NDArray[T] =
		val data = arr.flatten.getArray
		val uniqueData = data.distinct

		array(uniqueData, Array(uniqueData.length), 1, arr.getDType)

	// Sample covariance of the columns, with rows as observations, divided by n - 1 and returned
	// as a p x p Float64 array.
	def covOld[T: ClassTag](arr: NDArray[T]): NDArray[Double] =
		require(arr.getNdim == 2, "Input must be a 2D array")

		val data = toDoubleArray(arr)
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

	// Sample covariance matrix with rows as observations and columns as variables, divided by n -
	// 1. [[1, 2], [3, 6]] has means [2, 4] and gives [[2, 4], [4, 8]]. A single row gives 0 / 0,
	// which is NaN.
	def cov(x: Array[Array[Double]]): Array[Array[Double]] =
		val n = x.length    // number of observations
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
				covMatrix(i)(j) = covSum / (n - 1)
			}
		}

		covMatrix

	// Covariance kept in T. Fractional types divide exactly, while Integral types use integer
	// quotients for both the means and the results, so the Int column [1, 2] has mean 1. The
	// divisor is n - 1, or 1 when there are fewer than two rows.
	def cov[T: ClassTag](x: NDArray[T])(using num: Numeric[T]): NDArray[T] =
		val shape = x.getShape
		require(shape.length == 2, "Input NDArray must be 2-dimensional")

		val n = shape(0)    // number of observations
		val p = shape(1)    // number of variables
		val data = x.flatten.getArray

		// calculate means for each column
		val means = new Array[T](p)
		for (j <- 0 until p) {
			var sum = num.zero
			for (i <- 0 until n) {
				sum = num.plus(sum, data(i * p + j))
			}
			// Numeric alone has no division, so the instance is matched against Fractional and
			// Integral; any other Numeric throws.
			means(j) = num match {
				case fractional: Fractional[T] => fractional.div(sum, fractional.fromInt(n))
				case integral: Integral[T] => integral.quot(sum, integral.fromInt(n))
				case _ => throw new UnsupportedOperationException("Unsupported numeric type")
			}
		}

		// calculate the covariance matrix
		val covMatrixData = new Array[T](p * p)
		// handle the case when n <= 1 to avoid division by zero or negative
		val divisor = num match {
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

	// Correlation from the covariance: each entry is divided by the product of the two standard
	// deviations, so the diagonal is 1. A variable with zero variance yields NaN in its row and
	// column.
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

	// Correlation built on cov of the NDArray, so Integral inputs use their truncated covariances;
	// a zero product of standard deviations yields 1.0 instead of a division.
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
				corrMatrixData(i * p + j) = if (stdProduct != 0) covValue / stdProduct else 1.0
			}
		}

		array(corrMatrixData, Array(p, p), 2, DType.Float64)

	// Median along axis, keeping that axis as a length-1 dimension: shape (2, 3) with axis 1 gives
	// (2, 1). Sorting uses num, since Numeric is an Ordering.
	def median[T: ClassTag](arr: NDArray[T], axis: Int)(using num: Numeric[T]): NDArray[T] =
		val shape = arr.getShape
		require(axis >= 0 && axis < shape.length, s"Axis $axis is out of bounds for array with ${shape.length} dimensions")

		val newShape = shape.zipWithIndex.map { case (dim, i) => if i == axis then 1 else dim }
		val flat = arr.flatten
		val resultData = new Array[T](newShape.product)

		def iterateIndices(dim : Int, indices: Array[Int], resultOffset: Int): Unit =
			if dim == shape.length then
				val axisElements = (0 until shape(axis)).map { i =>
					val newIndices = indices.clone()
					newIndices(axis) = i
					getElement(flat, shape, newIndices)
				}.toArray

				val sortedElements = axisElements.sorted
				val medianValue: T =
					// An even length averages the two middle values. Fractional types divide by 2
					// exactly, so [1, 2, 3, 4] gives 2.5; other Numeric types count how many times
					// 2 fits by repeated subtraction, so Int gives 2.
					if sortedElements.length % 2 == 0 then
						val mid1 = sortedElements(sortedElements.length / 2 - 1)
						val mid2 = sortedElements(sortedElements.length / 2)
						num match
							case n: Fractional[T] => n.div(n.plus(mid1, mid2), n.fromInt(2))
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
					iterateIndices(dim + 1, indices.clone(), resultOffset + i * stride)
			else
				iterateIndices(dim + 1, indices, resultOffset)

		def getElement(arr: NDArray[T], shape: Seq[Int], indices: Array[Int]): T =
			val arrData = arr.getArray
			var offset = 0

			for (i <- shape.indices) {
				val index = indices(i)
				val dimLength = shape(i)

				// check bounds
				require(index >= 0 && index < dimLength, s"Index $index out of bounds for dimension $i with length $dimLength")

				// Horner form of the row-major index: each step multiplies the offset by the
				// current dimension's length and adds the index.
				offset = offset * dimLength + index
			}

			arrData(offset)

		iterateIndices(0, Array.ofDim[Int](shape.length), 0)
		array(resultData, newShape.toArray, newShape.length, arr.getDType)

	// Performs the same computation as median with an explicit stride loop, printing each
	// element's offset to standard output as it is read.
	def medianOld2[T: ClassTag](arr: NDArray[T], axis: Int)(using num: Numeric[T]): NDArray[T] =
		val shape = arr.getShape
		val newShape = shape.zipWithIndex.map { case (dim, i) => if (i == axis) 1 else dim }
		val resultData = new Array[T](newShape.product)

		val flat = arr.flatten

		def iterateIndices(dim: Int, indices: Array[Int], resultIndex: Int): Unit =
			if dim == arr.getNdim then
				val axisElements = (0 until shape(axis)).map { i =>
					val newIndices = indices.clone()
					newIndices(axis) = i
					getElement(flat, shape, newIndices)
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
					iterateIndices(dim + 1, indices, resultIndex + i * newShape.drop(dim + 1).product)
			else
				iterateIndices(dim + 1, indices, resultIndex)

		// strided access for flat index calculation
		def getElement(arr: NDArray[T], shape: Seq[Int], indices: Array[Int]): T = {
			val arrData = arr.getArray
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

	// Median in Double, over all values for axis -1 or along axis with that axis removed; even
	// lengths average the two middle values.
	def medianOld[T: ClassTag](arr: NDArray[T], axis: Int = -1): NDArray[Double] =
		val data = toDoubleArray(arr)
		val effectiveAxis = if axis < 0 then arr.getNdim + axis else axis
		require(effectiveAxis >= 0 && effectiveAxis < arr.getNdim, "Axis out of bounds")

		if (axis == -1)
			val sortedData = data.sorted
			val mid = sortedData.length / 2
			val medianValue = if (sortedData.length % 2 == 0)
				(sortedData(mid - 1) + sortedData(mid)) / 2
			else
				sortedData(mid)

			array(Array(medianValue), Array(1), 1, DType.Float64)
		else
			val newShape = arr.getShape.patch(effectiveAxis, Nil, 1)
			val resultData = new Array[Double](newShape.product)

			def iterateIndices(dim: Int, indices: Array[Int], resultIndex: Int): Unit =
				if dim == arr.getNdim then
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
						iterateIndices(dim + 1, indices, resultIndex + i * newShape.drop(if dim < effectiveAxis then dim + 1 else dim).product)

			iterateIndices(0, new Array[Int](arr.getNdim), 0)

			array(resultData, newShape.toArray, newShape.length, DType.Float64)

	// Percentile q in [0, 100] with linear interpolation between neighbouring sorted values, over
	// everything for axis -1 or along axis with that axis removed.
	def percentile[T: ClassTag](arr: NDArray[T], q: Double, axis: Int = -1): NDArray[Double] =
		require(q >= 0 && q <= 100, "Percentile must be between 0 and 100 inclusive")
		val data = toDoubleArray(arr)
		val effectiveAxis = if axis < 0 then arr.getNdim + axis else axis
		require(effectiveAxis >= 0 && effectiveAxis < arr.getNdim, "Axis out of bounds")

		if (axis == -1)
			// flatten and calculate percentile
			val sortedData = data.sorted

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
			val newShape = arr.getShape.patch(effectiveAxis, Nil, 1)
			val resultData = new Array[Double](newShape.product)

			def iterateIndices(dim: Int, indices: Array[Int], resultIndex: Int): Unit =
				if dim == arr.getNdim then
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
						iterateIndices(dim + 1, indices, resultIndex + i * newShape.drop(if dim < effectiveAxis then dim + 1 else dim).product)

			iterateIndices(0, new Array[Int](arr.getNdim), 0)

			array(resultData, newShape.toArray, newShape.length, DType.Float64)

	def repeat[T: ClassTag](arr: NDArray[T], repeats: Int, axis: Int = 0): NDArray[T] =
		val effectiveAxis = if axis < 0 then arr.getNdim + axis else axis
		require(effectiveAxis >= 0 && effectiveAxis < arr.getNdim, "Axis out of bounds")

		val newShape = arr.getShape.updated(effectiveAxis, arr.getShape(effectiveAxis) * repeats)
		val newData = new Array[T](newShape.product)
		val flatData = arr.flatten.getArray

		def iterateIndices(dim: Int, srcIndices: Array[Int], destIndices: Array[Int], repeatCount: Int): Unit =
			if dim == arr.getNdim then
				val srcFlatIndex = calculateFlatIndex(arr.getShape, srcIndices)
				val destFlatIndex = calculateFlatIndex(newShape, destIndices)
				newData(destFlatIndex) = flatData(srcFlatIndex)
			else if dim == effectiveAxis then
				for i <- 0 until arr.getShape(dim) do
					srcIndices(dim) = i
					for r <- 0 until repeats do
						destIndices(dim) = i * repeats + r
						iterateIndices(dim + 1, srcIndices, destIndices, r)
			else
				for i <- 0 until arr.getShape(dim) do
					srcIndices(dim) = i
					destIndices(dim) = i
					iterateIndices(dim + 1, srcIndices, destIndices, repeatCount)

		iterateIndices(0, new Array[Int](arr.getNdim), new Array[Int](newShape.length), 0)

		array(newData, newShape.toArray, newShape.length, arr.getDType)

	def linalg_norm[T: ClassTag](arr: NDArray[T], ord: Double = 2.0, axis: Int = -1): NDArray[Double] =
		val data = toDoubleArray(arr)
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
						iterateIndices(dim + 1, indices, resultIndex + i * newShape.drop(if dim < effectiveAxis then dim + 1 else dim).product)

			iterateIndices(0, new Array[Int](arr.getNdim), 0)

			array(resultData, newShape.toArray, newShape.length, DType.Float64)

	def flip[T: ClassTag](arr: NDArray[T], axis: Int = 0): NDArray[T] =
		val effectiveAxis = if axis < 0 then arr.getNdim + axis else axis
		require(effectiveAxis >= 0 && effectiveAxis < arr.getNdim, "Axis out of bounds")

		val flatData = arr.flatten.getArray
		val newData = new Array[T](flatData.length)

		def iterateIndices(dim: Int, srcIndices: Array[Int], destIndices: Array[Int]): Unit =
			if dim == arr.getNdim then
				val srcFlatIndex = calculateFlatIndex(arr.getShape, srcIndices)
				val destFlatIndex = calculateFlatIndex(arr.getShape, destIndices)
				newData(destFlatIndex) = flatData(srcFlatIndex)
			else if dim == effectiveAxis then
				for i <- 0 until arr.getShape(dim) do
					srcIndices(dim) = i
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
