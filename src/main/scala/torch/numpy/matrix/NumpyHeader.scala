package torch
package numpy
package matrix

import enums.{DType, Endian}
import extern.PythonDictParser

import java.nio.charset.StandardCharsets

/**
 * The header dict of an .npy file. descr is numpy's type string, e.g. '<f8': its first character
 * gives the byte order and the rest the data type.
 */
case class NumpyHeader(descr: String, isFortranOrder: Boolean, endian: Endian, dataType: DType, shape: Array[Int])

object NumpyHeader {
  def getNumpyHeader(headerBytes: Array[Byte]): NumpyHeader = {
    val dict = PythonDictParser.parsePythonDict(new String(headerBytes, StandardCharsets.US_ASCII))
    val descr = dict("descr").toString
    NumpyHeader(
      descr,
      dict("fortran_order") == true,
      Endian.fromString(descr.take(1)),
      DType.fromString(descr.drop(1)),
      dict("shape").asInstanceOf[List[Int]].toArray
    )
  }
}
