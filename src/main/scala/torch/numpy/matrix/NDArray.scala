/*
 * Provides an n-dimensional array type with row shuffling and train/test splitting helpers in its
 * companion. The single-argument constructor walks a nested JVM array to infer shape and ndim,
 * then deep-copies it. The other constructors take flat data and a shape as given and derive size
 * and byte count from them. Reshape, flatten and asDType all flatten through flattenRecursive,
 * which advances the shared mutable index cursor, and each resets it to 0 afterwards, so calls on
 * one instance must not interleave. New arrays are produced through TorchNumpy.array.
 */
package torch
package numpy
package matrix

import enums.{DType,Endian}
import operate.{ArithmaticOperations, ArrayModification}
import serve.TorchNumpy
import utils.Utils
import utils.Utils.dataTypeToNpyDescr

import com.typesafe.scalalogging.Logger
import exception.{ShapeException,ExceptionMessages}
import org.slf4j.LoggerFactory

import java.lang.reflect.{Array => JArray}
import java.util.concurrent.atomic.{AtomicInteger}
import java.util.stream.IntStream
import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag
import scala.util.Random

object NDArray {
  /**
   * Shared by the companion and the class, which imports it below.
   */
  private val logger = Logger(LoggerFactory.getLogger(NDArray.getClass))

    // Reorders the rows of X and y with one shared permutation, so each X row stays paired with
    // its y row; a seed makes the order repeatable. Both inputs are read as two-dimensional, with
    // getShape(1) as the column count.
    def shuffle_data[T: ClassTag](X: NDArray[T], y: NDArray[T], seed: Option[Int] = None): (NDArray[T], NDArray[T]) = {
      val rng = seed.map(new Random(_)).getOrElse(new Random())
      // idx is a permutation of X's row indices and is also applied to y, so y needs at least as
      // many rows as X.
      val idx = rng.shuffle(0 until X.getShape.head)

      def reorderArray(ndArray: NDArray[T]): NDArray[T] = {
        // Wraps the flattened data under the original shape so that getElement's row * cols + col
        // arithmetic indexes a flat array; for shape (3,2), row 2 col 1 is offset 5.
        val rows = new NDArray[T](ndArray.flatten.getArray, ndArray.getShape, ndArray.getNdim, ndArray.getDType)
        // Gathers whole rows in idx order; for example idx (2,0,1) with 2 columns yields flat
        // offsets 4,5,0,1,2,3.
        val newData = idx.flatMap(rowIndex => (0 until ndArray.getShape(1)).map(colIndex => rows.getElement(rowIndex, colIndex))).toArray
        TorchNumpy.array(newData, Array(idx.size, ndArray.getShape(1)), 2, ndArray.getDType)
      }

      val shuffledX = reorderArray(X)
      val shuffledY = reorderArray(y)

      (shuffledX, shuffledY)
    }

    // Splits rows into a leading train block and a trailing test block, after an optional joint
    // shuffle. The inputs must be at least 2-D, but only the first two dimensions are read.
    def train_test_split[T: ClassTag](X: NDArray[T], y: NDArray[T], test_size: Double = 0.5, shuffle: Boolean = true, seed: Option[Int] = None): (NDArray[_], NDArray[_], NDArray[_], NDArray[_]) = {
      require(test_size > 0 && test_size < 1, "test_size 必须在 (0, 1) 范围内")
      require(X.getNdim >= 2 && y.getNdim >= 2, "X 和 y 至少需要二维")
    
      val (shuffledX, shuffledY) = if (shuffle) shuffle_data(X, y, seed) else (X, y)
      // The test row count is rows / (1 / test_size), truncated toward zero; for example 10 rows
      // and 0.25 give 10 / 4 = 2.5 → 2 test rows, so split_i = 8.
      val split_i = shuffledY.getShape.head - (shuffledY.getShape.head / (1 / test_size)).toInt
    
      // 高效地分割 NDArray
      def splitNDArray(ndArray: NDArray[T], endIndex: Int): (NDArray[T], NDArray[T]) = {
        val rows = new NDArray[T](ndArray.flatten.getArray, ndArray.getShape, ndArray.getNdim, ndArray.getDType)
        // Train rows are [0, endIndex) and test rows are [endIndex, rows); each is gathered
        // row-major from the flat copy.
        val trainData = (0 until endIndex).flatMap(rowIndex => (0 until ndArray.getShape(1)).map(colIndex => rows.getElement(rowIndex, colIndex))).toArray
        val testData = (endIndex until ndArray.getShape.head).flatMap(rowIndex => (0 until ndArray.getShape(1)).map(colIndex => rows.getElement(rowIndex, colIndex))).toArray
        
        // Both outputs are always 2-D, so any dimension past the second is dropped.
        val trainNDArray = TorchNumpy.array(trainData, Array(endIndex, ndArray.getShape(1)), 2, ndArray.getDType)
        val testNDArray = TorchNumpy.array(testData, Array(ndArray.getShape.head - endIndex, ndArray.getShape(1)), 2, ndArray.getDType)
        
        (trainNDArray, testNDArray)
      }
    
      val (x_train, x_test) = splitNDArray(shuffledX, split_i)
      val (y_train, y_test) = splitNDArray(shuffledY, split_i)
    
      (x_train, x_test, y_train, y_test)
    }

}

/**
 * All state lives in mutable fields set by the constructors; the no-arg primary constructor leaves
 * an empty, zero-size array.
 */
final class NDArray[T: ClassTag] {
  import NDArray.logger

  /**
   * Holds a nested JVM array after the single-argument constructor or reshape, and flat data after
   * the explicit-shape constructors.
   */
  private var array: Array[T] = _
  private var ndim = 0
  private var shape = new ListBuffer[Int]()
  /**
   * Product of shape.
   */
  private var size = 0
  /**
   * Computed as size + ndim wherever it is set.
   */
  private var itemSize = 0
  private var descr = ""
  private var isFortranOrder = false
  private var endian: Endian = Endian.Little
  private var nBytes: Int = 0
  /**
   * Write cursor shared by flattenRecursive and buildArrayFromFlatList; it must be 0 before each
   * flatten or build pass.
   */
  private var index: Int = 0
  private var utils: Utils = _
  /**
   * Int8 until a constructor or createDeepCopy sets it.
   */
  private var dType = DType.Int8
  /**
   * Largest element byte size seen by calculateDimensions; it becomes 16 once a null element is
   * seen.
   */
  private var elementSize: Int = 1
  private var arithmaticOperations: ArithmaticOperations = new ArithmaticOperations
  private var arrayModification: ArrayModification = new ArrayModification

  def getDescr = descr
  def getIsFortranOrder = isFortranOrder
  def getEndian = endian
   
  // 由（多维）数组创建 NDArray：推断维度与形状，并深拷贝数据
  def this(data: Array[T]) = {
    this();
    this.utils = new Utils()
    // A scalar input is stored directly with size 1 and no shape.
    if (this.utils.isValue(data)) {
      array = data
      size = 1
    } else {
      // For an input like Array[Array[Int]], the first row's component type is int, giving Int32.
      // For 1-D input, data(0) is not an array, so the component type is null and the Int8 branch
      // is taken; createDeepCopy then sets dType again.
      val componentType = data(0).getClass.getComponentType()
      this.dType = if (componentType == classOf[Boolean]) { 
        DType.Bool 
      } else if (componentType == classOf[Int]){
        DType.Int32
      } else if (componentType == classOf[Long]) {
        DType.Int64
      } else if (componentType == classOf[Float]) {
        DType.Float32
      } else if (componentType == classOf[Double]) {
        DType.Float64
      } else {
        DType.Int8
      }
      descr = Utils.dataTypeToNpyDescr(this.dType)
      // Fills shape and ndim, and throws when sibling sub-arrays differ in length.
      calculateDimensions(data, 0)
      calculateSize()
      
      // Falls back to a (1, length) shape when no dimensions were recorded.
      val arrayShape = if (!shape.isEmpty) {
        shape.toArray 
      } else {
        Array(1, data.length)
      }
      logger.debug(s"NDArray dtype ${this.dType.is} arrayShape: ${arrayShape.mkString(",")}")
      // 创建多维数组
      array = java.lang.reflect.Array.newInstance(this.dType.is, arrayShape:_*).asInstanceOf[Array[T]]
      // The deep copy keeps the caller's arrays separate from this instance and also recomputes
      // dType from the leaf elements.
      array = createDeepCopy(data)
    }
  }

  /**
   * Takes data as-is, without copying or checking it against shape. Size is the product of shape:
   * (2,3) gives 6, and an empty shape leaves size 0. nBytes is size times the dtype's element
   * size.
   */
  def this(data: Array[T], shape: Seq[Int], ndim: Int, dType: DType) = {
    this();
    array = data
    this.dType = dType
    this.utils = new Utils()
    shape.foreach { value =>
      this.shape.append(value)
      if (this.size == 0){
        this.size = value
      } else {
        this.size *= value
      }
    }
    this.itemSize = this.size + ndim
    this.ndim = ndim
    descr = dataTypeToNpyDescr(this.dType)
    this.nBytes = this.size*utils.getElementSize(dType.is)
    val nDArrayMeta = s"NDArray init state: data: ${data.length}, size: ${this.size} itemSize: ${this.itemSize} ndim: ${ndim},dtype: ${this.dType.asString} shape:[${shape.mkString(",")}], nBytes: ${nBytes} ";
    println(nDArrayMeta);
  }

  /**
   * Same as the Array constructor, except that data.toArray copies the sequence into the backing
   * array.
   */
  def this(data: Seq[T], shape: Seq[Int], ndim: Int, dType: DType, shuffle: Boolean = false) = {
    this();
    array = data.toArray
    this.dType = dType
    this.utils = new Utils()
    shape.foreach { value =>
        this.shape.append(value)
      if (this.size == 0){
        this.size = value
      } else {
        this.size *= value
      }
    }
    this.itemSize = this.size + ndim
    this.ndim = ndim
    descr = dataTypeToNpyDescr(this.dType)
    this.nBytes = this.size*utils.getElementSize(dType.is)
    val nDArrayMeta = s"NDArray init state: data: ${data.length}, size: ${this.size} itemSize: ${this.itemSize} ndim: ${ndim},dtype: ${this.dType.asString} shape:[${shape.mkString(",")}], nBytes: ${nBytes} ";
    logger.info(nDArrayMeta);
    println(nDArrayMeta)
  }
  
  // 准备数据块
  def toNumpyArray: NumpyArray = {
    new NumpyArray(
      array, 
      shape.toArray,
      descr,
      isFortranOrder,
      endian,
      dType
    )
  }
  @throws[ShapeException]
  def transpose: NDArray[T] = arrayModification.transpose[T](this)

  // 递归函数创建数组的深层复制
  private def createDeepCopy(array: Array[T]): Array[T] = {
    if (!array.getClass().isArray()) {
      array // 如果不是数组，则返回原始值
    } else {
      val length = array.length
      val newArray = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), length).asInstanceOf[Array[T]]
      for (i <- 0 until length) {
        val element = array(i)
        if (element != null && element.getClass().isArray()) {
          // 是数组，则递归复制
          java.lang.reflect.Array.set(newArray, i, createDeepCopy(element.asInstanceOf[Array[T]]))
        } else {
          try {
            val tempClass: Class[_] = array.getClass().getComponentType()
            val elementSize = utils.getElementSize(if (tempClass == null) classOf[Any] else tempClass)
            val isFloatPoint = utils.isFloatingPoint(element.asInstanceOf[AnyRef])
            dType = if (element.isInstanceOf[Boolean]) DType.Bool else dType.fromSize(elementSize, isFloatPoint)
            logger.debug(s"createDeepCopy elementSize is ${elementSize} dType is ${dType.asString} tempclass ${tempClass.toString()} have float point ${isFloatPoint}")
          }catch {
            case error: Exception  => logger.error(s"createDeepCopy error: ${error.getMessage()}")
          }
          // 如果不是数组，则直接复制元素
          java.lang.reflect.Array.set(newArray, i, element)
        }
      }
      newArray
    }
  }
  
  /**
   * An empty shape gives size 1, because the product starts at 1.
   */
  private def calculateSize(): Unit = {
    var total = 1
    shape.foreach { i =>
        total *= i
    }
    this.size = total
    this.itemSize = this.size + ndim
  }

  @throws[ShapeException]
  def calculateDimensions(arr: Array[T], level: Int): Int = {
    if (!arr.getClass.isArray){
        return ndim
    }
    // Only leaf-level primitive arrays update elementSize.
    if (utils.isPrimitive(arr)) {
        val primitiveArray = arr.asInstanceOf[Array[_]]
        for (i <- 0 until primitiveArray.length) {
            val value = primitiveArray(i)
            if (value == null) {
                elementSize = 16
                dType = DType.OBJECT
            } else {
                elementSize = math.max(elementSize, utils.getElementSize(value.getClass()))
            }
        }
    }
    val length = java.lang.reflect.Array.getLength(arr)
    synchronized {
        if (shape.size > level) {
            if (length != shape(level)) {
                throw new ShapeException(
                    ExceptionMessages.getShapeException(
                        ndim,
                        shape.toSeq,
                    )
                )
            }
        } else {
            shape.append(length)
            ndim += 1
        }
    }
    // The class of the first element decides the kind of the whole level, so a level that mixes
    // arrays and non-arrays throws.
    val previousClass = if (length > 0 && java.lang.reflect.Array.get(arr, 0) != null) java.lang.reflect.Array.get(arr, 0).getClass() else null
    val previousDim = new AtomicInteger()
    // The loop runs in order, so the first child always sets previousDim before its siblings are
    // compared with it.
    IntStream.range(0, length).sequential().forEach { i =>
        try {
            val element = java.lang.reflect.Array.get(arr, i)
            if (element != null && element.getClass.isArray) {
                if (previousClass != null && previousClass.isArray){
                    val dim = calculateDimensions(element.asInstanceOf[Array[T]], level + 1)
                    synchronized {
                        // ndim is a field, so every recursive call returns the ndim reached so
                        // far; a sibling that reaches a deeper nesting than the first child
                        // changes it and fails this check.
                        if (i == 0) {
                            previousDim.set(dim)
                        } else if (dim != previousDim.get) {
                            throw new ShapeException(ExceptionMessages.getShapeException(ndim, shape.toSeq))
                        }
                    }
                }else{
                  throw new ShapeException(ExceptionMessages.getShapeException(ndim, shape.toSeq))
                }
            } else if (previousClass != null && previousClass.isArray()){
              throw new ShapeException(ExceptionMessages.getShapeException(ndim, shape.toSeq))
            }
        } catch {
            case e: ShapeException =>
                // Shape errors raised inside the loop reach the caller as a RuntimeException that
                // wraps the ShapeException.
                throw new RuntimeException(e)
        }
    }
    ndim
  }
  
  /**
   * Builds a new 2-D NDArray from the given rows in the given order, and duplicates are allowed;
   * for example, indices (2,0) on a 3x4 array give a 2x4 result holding row 2 and then row 0. The
   * result stores row arrays, so its data is nested.
   */
  def indexSelectFor2Dim(dim: Int, indices: Seq[Int]): NDArray[T] = {
    require(ndim == 2, "indexSelect 方法仅支持二维 NDArray")
    require(dim == 0, "对于二维 NDArray，仅支持按行选取，dim 必须为 0")
    val numCols = shape(1)
    val newShape = Array(indices.size, numCols)
    val newData = new Array[Any](indices.size)
    // Reshaping to the current shape produces a nested array, so array(rowIndex) is a whole row.
    val array = reshape(shape.toSeq*).getArray
    indices.zipWithIndex.foreach { case (rowIndex, newRowIndex) =>
    require(rowIndex >= 0 && rowIndex < shape(0), s"行索引 $rowIndex 超出范围 [0, ${shape(0)})")
    newData(newRowIndex) = array(rowIndex)
    }
    // 创建新的 NDArray 对象
    new NDArray[T](newData.asInstanceOf[Array[T]], newShape.toList, 2, dType)
  }
  
  /**
   * Selects slices along any dimension. It visits every index combination in row-major order, with
   * dim's range replaced by indices, and copies the matching flat element.
   */
  def indexSelect(dim: Int, indices: Seq[Int]): NDArray[T] = {
    require(dim >= 0 && dim < ndim, s"维度 $dim 超出范围，NDArray 的维度为 $ndim")
    // 计算新形状
    val newShape = shape.zipWithIndex.map { case (size, i) =>
      if (i == dim) indices.size else size
    }
    // 计算新数据
    val newData = JArray.newInstance(utils.getComponentType(array), newShape.product).asInstanceOf[Array[T]]
    var newIndex = 0
    // 展平多维数组的辅助函数
    def flattenArray(arr: Any): Seq[T] = {
      arr match {
        case a: Array[?] if !a.getClass.getComponentType.isArray =>
          a.toSeq.asInstanceOf[Seq[T]]
        case a: Array[?] =>
          a.toSeq.flatMap(arr => flattenArray(arr))
        case _ => Seq.empty
      }
    }
    val flatArray = flattenArray(array)
    def generateIndices(currentDim: Int, currentIndices: Array[Int]): Unit = {
      if (currentDim == ndim) {
        val originalIndex = calculateFlatIndex(currentIndices)
        newData(newIndex) = flatArray(originalIndex)
        newIndex += 1
      } else if (currentDim == dim) {
          // For example, shape (2,3) with dim 1 and indices (2,0) visits [0,2], [0,0], [1,2],
          // [1,0], which are flat positions 2, 0, 5 and 3, into new shape (2,2).
          indices.foreach { index =>
            require(index >= 0 && index < shape(currentDim), s"索引 $index 超出维度 $dim 的范围 [0, ${shape(currentDim)})")
            currentIndices(currentDim) = index
            generateIndices(currentDim + 1, currentIndices)
          }
      } else {
        for (i <- 0 until shape(currentDim)) {
          currentIndices(currentDim) = i
          generateIndices(currentDim + 1, currentIndices)
        }
      }
    }
    generateIndices(0, new Array[Int](ndim))
    // The flat result is reshaped so that it comes back as a nested array.
    new NDArray[T](newData, newShape.toList, newShape.length, dType).reshape(newShape.toSeq:_*)
  }

  // 计算对应一维数组的索引
  private def calculateFlatIndex(indices: Array[Int]): Int = {
    var flatIndex = 0
    var stride = 1
     for (i <- ndim - 1 to 0 by -1) {
      flatIndex += indices(i) * stride
      stride *= shape(i)
    }
    flatIndex
  }
  
  /**
   * Splits rows into (train, test). Test rows are the first testRowCount of the optionally
   * shuffled order, and train rows are the rest. The default seed 42 makes the shuffle repeatable.
   */
  def trainTestDatasetSplit(testSize: Double = 0.2, randomState: Int = 42, shuffle: Boolean = true): (NDArray[T], NDArray[T]) = {
    require(testSize > 0 && testSize < 1, "testSize 必须在 (0, 1) 范围内")
    require(this.getNdim >= 2, "NDArray 至少需要二维才能按行拆分")
    val rng = new Random(randomState)
    // Nested form is needed so that array(rowIndex) returns a whole sub-array.
    val array = reshape(shape.toSeq*).getArray
    val rowIndices = 0 until this.getShape.head
    val shuffledRowIndices = if (shuffle) rng.shuffle(rowIndices) else rowIndices

    // 划分训练集和测试集的行索引
    val testRowCount = (shuffledRowIndices.size * testSize).toInt
    // The test count truncates: 10 rows with testSize 0.25 give 2 test rows and 8 train rows.
    val trainRowIndices = shuffledRowIndices.drop(testRowCount)
    val testRowIndices = shuffledRowIndices.take(testRowCount)

    // 展平多维数组的辅助函数
    def flattenArray(arr: Any): Seq[T] = {
      arr match {
        case a: Array[?] if !a.getClass.getComponentType.isArray =>
          a.toSeq.asInstanceOf[Seq[T]]
        case a: Array[?] =>
          a.toSeq.flatMap(arr => flattenArray(arr))
        case _ => Seq.empty
      }
    }

    // 高效地获取训练集和测试集行数据
    val trainRowData = trainRowIndices.flatMap { rowIndex =>
      // Casts the row to the depth ndim implies. An ndim above 8 has no case and raises a
      // MatchError.
      val row = ndim match {
        case 1 => array(rowIndex)
        case 2 => array(rowIndex).asInstanceOf[Array[T]]
        case 3 => array(rowIndex).asInstanceOf[Array[Array[T]]]
        case 4 => array(rowIndex).asInstanceOf[Array[Array[Array[T]]]]
        case 5 => array(rowIndex).asInstanceOf[Array[Array[Array[Array[T]]]]]
        case 6 => array(rowIndex).asInstanceOf[Array[Array[Array[Array[Array[T]]]]]]
        case 7 => array(rowIndex).asInstanceOf[Array[Array[Array[Array[Array[Array[T]]]]]]]
        case 8 => array(rowIndex).asInstanceOf[Array[Array[Array[Array[Array[Array[Array[T]]]]]]]]
      }
      flattenArray(row)
    }.toArray(using ClassTag[T](utils.getComponentType(array)))
    val testRowData = testRowIndices.flatMap { rowIndex =>
      val row = ndim match {
        case 1 => array(rowIndex)
        case 2 => array(rowIndex).asInstanceOf[Array[T]]
        case 3 => array(rowIndex).asInstanceOf[Array[Array[T]]]
        case 4 => array(rowIndex).asInstanceOf[Array[Array[Array[T]]]]
        case 5 => array(rowIndex).asInstanceOf[Array[Array[Array[Array[T]]]]]
        case 6 => array(rowIndex).asInstanceOf[Array[Array[Array[Array[Array[T]]]]]]
        case 7 => array(rowIndex).asInstanceOf[Array[Array[Array[Array[Array[Array[T]]]]]]]
        case 8 => array(rowIndex).asInstanceOf[Array[Array[Array[Array[Array[Array[Array[T]]]]]]]]
      }
      flattenArray(row)
    }.toArray(using ClassTag[T](utils.getComponentType(array)))

    // 创建训练集和测试集的 NDArray 对象
    val newTrainShape = Seq(trainRowIndices.size) ++ this.getShape.drop(1)
    val newTestShape = Seq(testRowIndices.size) ++ this.getShape.drop(1)

    val trainData = TorchNumpy.array(trainRowData, newTrainShape.toArray, newTrainShape.length, this.getDType).reshape(newTrainShape.toArray: _*)
    val testData = TorchNumpy.array(testRowData, newTestShape.toArray, newTestShape.length, this.getDType).reshape(newTestShape: _*)
    (trainData, testData)
  }
  
  // 通过行索引和列索引直接获取元素
  private def getElement(rowIndex: Int, colIndex: Int): T = {
    // Assumes a flat, row-major 2-D backing array.
    val rowOffset = rowIndex * this.getShape(1)
    array(rowOffset + colIndex)
  }
  
  def getArray: Array[T] = array
  def getSize: Long = size.toLong
  def getItemSize: Long = itemSize.toLong

  def printArray(): Unit = {
    printRecurssive(array, 1, false);
  }
  
  def printArray(isFullArray: Boolean): Unit = {
    printRecurssive(array, 1, isFullArray);
  }

  /**
   * Prints nested arrays with one tab of indent per depth level beyond the first. A leaf row
   * longer than 40 elements, when isFull is false, prints elements 0–9, then "........", then the
   * last 11; for 50 elements that is indices 0–9 and 39–49.
   */
  private def printRecurssive(array: Array[T], depth: Int, isFull: Boolean): Unit = {
    val indent = getIndent(depth)
    if (utils.isPrimitive(array)) {
      System.out.print(s"${indent}[")
      val length = java.lang.reflect.Array.getLength(array)
      if ((length > 40) && (!isFull)){
        for (i <- 0 until 10) {
          if (9 == i) {
            System.out.print(java.lang.reflect.Array.get(array, i))
          } else {
            print(s"${java.lang.reflect.Array.get(array, i)} , ")
          }
        }
        System.out.print("........")
        for (i <- (length - 11) until length) {
          if ((length - 1) == i) {
            System.out.print(java.lang.reflect.Array.get(array, i))
          } else {
            print(s"${java.lang.reflect.Array.get(array, i)}, ")
          }
        }
      } else {
        for (i <- 0 until length) {
          if ((length - 1) == i) {
            System.out.print(java.lang.reflect.Array.get(array, i))
          } else {
            print(s"${java.lang.reflect.Array.get(array, i)}, ")
          }
        }
      }
      System.out.println("],")
    } else if (utils.isValue(array)) {
      System.out.print(array)
    } else if (array != null) {
      System.out.println(indent + "[")
      for (i <- 0 until array.length) {
        printRecurssive(array(i).asInstanceOf[Array[T]], depth + 1, isFull)
      }

      // The closing bracket gets a comma only when depth equals this level's length minus one.
      if (depth == array.length - 1) {
        System.out.println(indent + "],")
      } else {
        System.out.println(indent + "]")
      }
    }
  }
  
  /**
   * Depth 1 gives an empty string, and depth 3 gives two tabs.
   */
  private def getIndent(depth: Int): String = {
    val sb = new StringBuilder()
    for (i <- 1 until depth) {
      sb.append("\t")
    }
    sb.toString()
  }

  def getNdim: Int = ndim
  def getShape: Seq[Int] = shape.toSeq

  // 这里要扩展大部分的类型，目前只实现基本的几个类型
  // TODO 转换时候需要检查是否数字超出类型范围
  private def convertElement(element: Any, targetType: Class[_]): Any = {
    (element, targetType) match {
      // Narrows or widens Int to Byte, Short or Long, and Double to Float, when the target array's
      // component type asks for it; narrowing wraps around, so Int 300 becomes Byte 44. Every
      // other pair passes through unchanged.
      case (value: Int, cls) if cls == classOf[Byte] => value.toByte
      case (value: Int, cls) if cls == classOf[Short] => value.toShort
      case (value: Int, cls) if cls == classOf[Long] => value.toLong
      case (value: Double, cls) if cls == classOf[Float] => value.toFloat 
      case _ => element // 类型匹配不上，保持原样
    }
  }

  /**
   * Copies leaves depth-first into flatArray at the shared index cursor, which ends equal to the
   * number of leaves written; the caller has to reset it.
   */
  private def flattenRecursive[R](currentArray: Array[T], flatArray: Array[R], level: Int): Unit = {
    val finalLevel = level + 1
    if (utils.isPrimitive(currentArray)) {
      for (i <- currentArray.indices) {
        val element = java.lang.reflect.Array.get(currentArray, i)
        // Converts each leaf to the destination's component type, for example Int into a Long
        // array.
        val convertedElement = convertElement(element, flatArray.getClass().getComponentType())
        index += 1
        java.lang.reflect.Array.set(flatArray, index - 1, convertedElement)
      }
    } else if (utils.isValue(currentArray)) {
      val convertedElement = convertElement(currentArray, flatArray.getClass().getComponentType())
      index += 1
      java.lang.reflect.Array.set(flatArray, index - 1, convertedElement)
    } else {
      for (element <- currentArray) {
        flattenRecursive(element.asInstanceOf[Array[T]], flatArray, finalLevel)
      }
    }
  }

  /**
   * Same traversal without element conversion; its nested levels recurse through flattenRecursive.
   */
  private def flattenRecursiveOld[R](currentArray: Array[T], flatArray: Array[R], level: Int): Unit = {
    val finalLevel = level + 1
    if (utils.isPrimitive(currentArray)) {
      for (i <- 0 until java.lang.reflect.Array.getLength(currentArray)) {
        index += 1
        java.lang.reflect.Array.set(flatArray, index - 1, java.lang.reflect.Array.get(currentArray, i))
      }
    } else if (utils.isValue(currentArray)) {
      index += 1
      java.lang.reflect.Array.set(flatArray, index - 1, currentArray)
    } else {
      for (element <- currentArray) {
        flattenRecursive(element.asInstanceOf[Array[T]], flatArray, finalLevel)
      }
    }
  }
  
  /**
   * Returns a 1-D NDArray whose length is the product of shape; the buffer is allocated from
   * dType's class with size elements.
   */
  @throws[ShapeException]
  def flatten: NDArray[T] = {
    logger.debug(s"NDArray flatten  dtype original class: ${this.dType.toString()} | ${this.dType.asString} dtype  scala class ${this.dType.is}")
    // TODO 这里新建的类型总是和原来数据的不一致，需要重新设计
    val flatArray = JArray.newInstance(this.dType.is, size).asInstanceOf[Array[T]]
    flattenRecursive(array, flatArray, 0)
    // Resets the cursor so the next flatten or reshape starts at 0.
    index = 0
    logger.debug(s"NDArray flatten shape ${shape.mkString(", ")}  flatArray ${flatArray.mkString(", ")}")
    // 一维数组特性是 ndim = 1 shape[Array.size] 例如：[1,2,3,4]他的形状就是（4）
    TorchNumpy.array(flatArray, Array(shape.foldLeft(1)(_ * _)), 1, this.dType)
  }

  /**
   * Replaces the first -1 with fixedValue divided by the product of the other entries. For
   * example, (2,-1,3) with 24 gives 24 / 6 = 4, so the result is (2,4,3). The division is integer,
   * so a non-divisible total leaves a wrong size that reshape's size check rejects.
   */
  def processListBuffer(buffer: scala.collection.mutable.Buffer[Int], fixedValue: Int): Seq[Int] = {
    val indexOfMinusOne = buffer.indexOf(-1)
    if (indexOfMinusOne != -1) {
      val productWithoutMinusOne = buffer.zipWithIndex.collect { case (num, index) if index != indexOfMinusOne => num }
      .foldLeft(1)(_ * _)
      val newValue = fixedValue / productWithoutMinusOne
      buffer.update(indexOfMinusOne, newValue)
    }
    buffer.toSeq
  }

  @throws[ShapeException]
  def reshape(newShape: Int*): NDArray[T] = {
    val oldShapeProduct = shape.foldLeft(1L)(_ * _)
    val newShapeSeq = if (newShape.contains(-1)) {
      // 调用 processListBuffer 方法处理 newShape
      processListBuffer(newShape.toBuffer, oldShapeProduct.toInt)
    } else {
      newShape
    }
    val newSize = newShapeSeq.foldLeft(1L)((a, b) => a * b)
    logger.debug(s"size: ${size} , newSize ${newSize}")
    // Compares the stored size, not the data length, with the new product.
    if (size != newSize) {
      throw new ShapeException(
        ExceptionMessages.shapeMismatchedException(
          size.toLong,
          newShapeSeq.mkString(",")
        )
      )
    }

    // 展平原始数组
    var arrayOutType = array.getClass().getComponentType()
    // Unwraps nested component types down to the leaf class, so int[][] gives int.
    while (arrayOutType.isArray()) {
      arrayOutType = arrayOutType.getComponentType()
    }
    
    val flatList = JArray.newInstance(arrayOutType, newSize.toInt).asInstanceOf[Array[T]]
    flattenRecursive(array, flatList, 0)

    // 创建新形状的数组
    val newArray = JArray.newInstance(arrayOutType, newShapeSeq:_*).asInstanceOf[Array[T]]

    // 填充新数组
    index = 0
    // Fills the new array's leaves in order from flatList, which relies on index having been reset
    // just before.
    buildArrayFromFlatList(flatList, newArray)
    index = 0
    TorchNumpy.array(newArray, newShapeSeq.toArray, newShapeSeq.length, this.dType)
  }

  // 这里需要根据newArray多维度结构，来重塑
  private def buildArrayFromFlatList[R](flatList: Array[R], newArray: Array[R]): Unit = {
    // Decides whether to recurse by inspecting newArray(0), so each dimension needs at least one
    // element. Leaf rows take the next consecutive elements from flatList.
    if (newArray(0) != null && newArray(0).getClass.isArray) {
      for (i <- 0 until newArray.length) {
        buildArrayFromFlatList(flatList, newArray(i).asInstanceOf[Array[R]])
      }
    } else {
      for (i <- 0 to (newArray.length - 1)) {
        index += 1
        java.lang.reflect.Array.set(newArray, i, java.lang.reflect.Array.get(flatList, index - 1))
      }
    }
  }
  
  /**
   * Byte strides for the given shape, using the size of Double as the element size e; shape (2,3)
   * gives (3e, e).
   */
  def strides(shape: Array[Int]): Array[Int] = {
    val strides = new Array[Int](shape.length)
    var stride = utils.getElementSize(classOf[Double])
    for (i <- shape.length - 1 to 0 by -1) {
      strides(i) = stride
      stride *= shape(i)
    }
    strides
  }
  
  /**
   * Same row-major byte strides, but using this array's dtype element size and its own shape.
   */
  def strides: Seq[Int] = {
    val strides = new Array[Int](shape.size)
    var stride = utils.getElementSize(dType.is)
    for (i <- shape.size - 1 to 0 by -1) {
      strides(i) = stride
      stride *= shape(i)
    }
    strides.toIndexedSeq
  }
  
  def getDType: DType = dType
  
   // 改变 NDArray 的数据类型
  def asDType(dtype: DType): NDArray[T] = {
    // An Any buffer makes convertElement's component-type checks fall through, so values arrive
    // here unconverted.
    val flatArray = new Array[Any](size)
    flattenRecursive(array, flatArray, 0)
    index = 0
    val convertedArray = flatArray.map { element =>
      element match {
        case i: Int => 
          if (dtype == DType.Int8) i.toByte
          else if (dtype == DType.Int16) i.toShort
          else if (dtype == DType.Int32) i
          else if (dtype == DType.Int64) i.toLong
          else if (dtype == DType.Float32) i.toFloat
          else if (dtype == DType.Float64) i.toDouble
          else element //保留原样
        case d: Double => 
          if (dtype == DType.Float32) d.toFloat
          else if (dtype == DType.Float64) d
          else element // 保留原样
        case _ => element //保留原样
      }
    }
    TorchNumpy.array(convertedArray, shape.toArray, ndim, dtype).reshape(shape.toSeq:_*)
  }
  /**
   * Alias of asDType.
   */
  def to(dtype: DType): NDArray[T] = asDType(dtype)
}
