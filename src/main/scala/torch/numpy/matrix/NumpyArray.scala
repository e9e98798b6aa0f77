package torch
package numpy
package matrix

import enums.{DType, Endian}
import utils.Utils.dataTypeToNpyDescr

import scala.language.implicitConversions
import scala.reflect.ClassTag

/**
 * this object is intent make to let save NDArray to disk as npy format file.
 * @param descr， souce data type of numpy file, could be uint8,int16,float32,float64 etc. all of the type list see Utils
 * @param endian big or little
 */
case class NumpyArray(var data:Any,
                      var shape:Array[Int],
                      var descr:String,
                      var isFortranOrder:Boolean,
                      var endian: Endian,
                      var dataType:DType = DType.Float32){

  def fromNDArray[T](ndArray: NDArray[T], endian: Endian = Endian.Little, isFortranOrder:Boolean = false): NumpyArray ={
    val data = ndArray.getArray;
    val shape = ndArray.getShape
    val descr = dataTypeToNpyDescr(ndArray.getDType)
    NumpyArray(data,shape.toArray,descr, isFortranOrder,endian,ndArray.getDType)
  }

  def toNDArray[T:ClassTag](): NDArray[T] = {
    // shape.size is the number of dimensions, not the element count.
    val ndArray = new NDArray(data.asInstanceOf[Array[T]],shape,shape.size,dataType)
    ndArray.reshape(shape:_*)
  }

  def asNDArray[T:ClassTag]: NDArray[T] = matrix.asNDArray[T](this)

  override def toString():String = {
    // Throws ClassCastException when data is not an array.
    s"data length: ${data.asInstanceOf[Array[?]].length} ," +
      s"\r\n data scala type: ${data.getClass.getComponentType.getSimpleName} ," +
      s"\r\n matrix shape: [ ${shape.mkString(",")} ], " +
      s"\r\n original dataType: ${dataType.asString}, " +
      s"\r\n  isFortranOrder： ${isFortranOrder} " +
      s"\r\n  descr：${descr} " +
      s"\r\n  endian: ${endian.toString}"
  }
}
object NumpyArray{
  def fromNDArray[T](ndArray: NDArray[T], endian: Endian = Endian.Little, isFortranOrder:Boolean = false): NumpyArray ={
    val data = ndArray.flatten.getArray;
    val shape = ndArray.getShape
    val descr = dataTypeToNpyDescr(ndArray.getDType)
    // Stores the source's own DType, so a later toNDArray or asNDArray rebuilds the array with
    // that type.
    NumpyArray(data,shape.toArray,descr, isFortranOrder,endian,ndArray.getDType)
  }
}

// views the raw data of a NumpyArray as an NDArray with the same shape
implicit def asNDArray[T:ClassTag](numArr:NumpyArray ):NDArray[T] = {
  // With T generic, this cast does not check the array's element type, so a mismatched T fails
  // only later, at element access.
  val ndArray = new NDArray[T](numArr.data.asInstanceOf[Array[T]],numArr.shape,numArr.shape.size,numArr.dataType)
  ndArray.reshape(numArr.shape:_*)
}
