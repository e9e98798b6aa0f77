/*
 * Round-trip tests for .npy and .npz files through TorchNumpy, Numpy and NpzFile, using temporary
 * files and bundled resources made by numpy. The helpers build 1-D Float64 and Int32 arrays and
 * flatten results, so each test compares shape and values in row-major order. Big-endian data,
 * half precision, split streams and bad input are covered as well.
 */
package torch.numpy.extern

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import torch.numpy.enums.{DType, Endian}
import torch.numpy.matrix.{NDArray, NumpyArray}
import torch.numpy.serve.{Numpy, TorchNumpy as np}

import java.io.{ByteArrayInputStream, IOException, SequenceInputStream}
import java.nio.file.{Files, Path, Paths}
import scala.util.Using

class NpyNpzTest {
  @TempDir var folder: Path = _

  private def file(name: String) = folder.resolve(name).toString
  /**
   * Resources are turned into filesystem paths from the test classpath, so they must sit in a
   * directory rather than a jar.
   */
  private def resource(name: String) = Paths.get(getClass.getResource(s"/$name").toURI).toString
  private def header(name: String) = new String(Files.readAllBytes(folder.resolve(name)), "ASCII")
  private def values(array: NDArray[?]) = np.yieldFlatten(array.getArray).toSeq
  private def doubles(values: Double*) = np.array[Double, Double](values.toArray, Array(values.length), 1, DType.Float64)
  private def ints(values: Int*) = np.array[Int, Int](values.toArray, Array(values.length), 1, DType.Int32)

  @Test def saveNpyFileThenLoadNDArrayKeepsAReshapedMatrix(): Unit = {
    np.saveNpyFile(file("matrix.npy"), doubles(1, 2, 3, 4, 5, 6).reshape(2, 3))
    val loaded = np.loadNDArray[Double](file("matrix.npy"))
    assertEquals(Seq(2, 3), loaded.getShape)
    assertEquals(Seq(1.0, 2.0, 3.0, 4.0, 5.0, 6.0), values(loaded))
    np.saveNpyFile(file("vector.npy"), doubles(1, 2))
    // A one-element shape must appear in Python tuple form, (2,), followed directly by the closing
    // brace.
    assertTrue(header("vector.npy").contains("'fortran_order': False, 'shape': (2,)}"))
  }

  @Test def numpySaveThenLoadAndDecodeTheElements(): Unit = {
    Numpy.save(file("ints.npy"), NumpyArray.fromNDArray(ints(7, -8, 9)))
    assertTrue(header("ints.npy").contains("'fortran_order': False, 'shape': (3,)}"))
    val raw = Numpy.load(file("ints.npy"))
    assertEquals(DType.Int32, raw.dataType)
    // Numpy.load leaves the elements as raw bytes. loadElement decodes them with the header's byte
    // order and dtype, here three Int32 values.
    assertArrayEquals(Array(7, -8, 9), Numpy.loadElement(raw.data.asInstanceOf[Array[Byte]], raw.endian, raw.dataType).asInstanceOf[Array[Int]])
  }

  @Test def theInstanceFromNDArrayKeepsTheSourceTypeAndRows(): Unit = {
    // fromNDArray is called on an instance built from another array, and the saved file is
    // expected to hold the second array's 2x3 doubles.
    val rows = NumpyArray.fromNDArray(ints(1)).fromNDArray(doubles(1, 2, 3, 4, 5, 6).reshape(2, 3))
    new Numpy().save(file("rows.npy"), rows)
    val loaded = np.loadNDArray[Double](file("rows.npy"))
    assertEquals(Seq(2, 3), loaded.getShape)
    assertEquals(Seq(1.0, 2.0, 3.0, 4.0, 5.0, 6.0), values(loaded))
  }

  @Test def bigEndianFilesDeclareTheirByteOrder(): Unit = {
    val big = NumpyArray.fromNDArray(doubles(1.5, -2), Endian.Big)
    new Numpy().save(file("big.npy"), big)
    // Both the instance save and the companion save must record big-endian order, so that loading
    // decodes 1.5 and -2.
    Numpy.save(file("bigToo.npy"), big)
    for (name <- Seq("big.npy", "bigToo.npy")) assertEquals(Seq(1.5, -2.0), values(np.loadNDArray[Double](file(name))))
  }

  @Test def smallValuesKeepTheirHalfPrecision(): Unit = {
    Numpy.save(file("half.npy"), NumpyArray(Array(5e-4f, 3e-5f, 1f), Array(3), "<f2", false, Endian.Little, DType.Float16))
    // 3e-5 lies below the smallest normal Float16, about 6.1e-5, so it survives only as a
    // subnormal. The 1e-6 tolerance allows for its rounding.
    assertArrayEquals(Array(5e-4f, 3e-5f, 1f), np.loadNDArray[Float](file("half.npy")).getArray, 1e-6f)
  }

  @Test def aStreamThatArrivesInPartsIsReadWhole(): Unit = {
    val bytes = Files.readAllBytes(Paths.get(resource("int32_2x3.npy")))
    // The first 64 bytes come from one stream and the rest from another, so loading must keep
    // reading across the join instead of stopping short.
    val numpy = new Numpy(new SequenceInputStream(new ByteArrayInputStream(bytes.take(64)), new ByteArrayInputStream(bytes.drop(64))))
    assertEquals(Seq(0, 1, 2, 3, 4, 5), values(numpy.loadNDArray[Int]))
  }

  @Test def save2DimArrayNpyFileThenLoadNumpyArray(): Unit = {
    val matrix = np.array[Double, Double](Array(1.5, 2, 3, 4, 5, 6), Array(2, 3), 2, DType.Float64)
    np.save2DimArrayNpyFile(file("big.npy"), matrix, Endian.Big)
    val loaded = np.loadNumpyArray[Double](file("big.npy"))
    assertEquals(Seq(2, 3), loaded.getShape)
    assertEquals(Seq(1.5, 2.0, 3.0, 4.0, 5.0, 6.0), values(loaded))
  }

  @Test def saveNpzFileWithNamesAndWithDefaultNames(): Unit = {
    val arrays = Seq(ints(1, 2, 3, 4).reshape(2, 2), ints(5, 6))
    np.saveNpzFile(file("named.npz"), arrays, Some(Seq("square", "pair")))
    np.saveNpzFile(file("default.npz"), arrays)
    for (name <- Seq("named.npz", "default.npz")) {
      val loaded = np.loadNpzFile[Int](file(name))
      assertEquals(Seq(Seq(2, 2), Seq(2)), loaded.map(_.getShape))
      assertEquals(Seq(Seq(1, 2, 3, 4), Seq(5, 6)), loaded.map(values))
    }
    Using.resource(NpzFile.read(folder.resolve("default.npz"))) { reader =>
      assertEquals(Seq("arr_0", "arr_1"), reader.introspect().map(_.name))
    }
  }

  @Test def readsFilesMadeByNumpy(): Unit = {
    val ints = np.loadNumpyArray[Int](resource("int32_2x3.npy"))
    assertEquals(Seq(2, 3), ints.getShape)
    assertEquals(Seq(0, 1, 2, 3, 4, 5), values(ints))
    assertEquals(Seq(1.5, -2.0, 3.25), values(np.loadNDArray[Double](resource("float64_big_endian.npy"))))
    // pair.npz holds two arrays in order, one of longs and one of booleans, so they are loaded
    // with element type Any.
    val Seq(longs, flags) = np.loadNpzFile[Any](resource("pair.npz"))
    assertEquals(Seq(1L, 2L, 3L, 4L), values(longs))
    assertEquals(Seq(true, false, true), values(flags))
  }

  @Test def aFileWithoutTheMagicOrOfAnUnsupportedDTypeIsRejected(): Unit = {
    Files.write(folder.resolve("plain.npy"), "not numpy data".getBytes)
    assertThrows(classOf[IOException], () => np.loadNumpyArray[Int](file("plain.npy")))
    assertThrows(classOf[IOException], () => np.loadNDArray[Int](file("plain.npy")))
    // Half precision is expected to be refused here with UnexpectedByteNumberException, though
    // loadNDArray reads it in smallValuesKeepTheirHalfPrecision.
    assertThrows(classOf[UnexpectedByteNumberException], () => np.loadNumpyArray[Float](resource("float16.npy")))
  }

  @Test def textAndNpyFilesOfAnIntNestedLiteral(): Unit = {
    val nested = np.array[Array[Int], Int](Array(Array(1, 2, 3), Array(4, 5, 6)))
    np.saveText(file("a.csv"), nested)
    // Without "@", the nested rows were written as numbers and not as JVM array text such as [I@.
    assertFalse(Files.readString(Paths.get(file("a.csv"))).contains("@"))
    assertEquals(Seq(1, 2, 3, 4, 5, 6), values(np.loadText[Int](file("a.csv"), Seq(2, 3))))
    np.saveNpyFile(file("a.npy"), nested)
    assertEquals(Seq(1, 2, 3, 4, 5, 6), values(np.loadNDArray[Int](file("a.npy"))))
    np.save2DimArrayNpyFile(file("b.npy"), nested)
    val loaded = np.loadNumpyArray[Int](file("b.npy"))
    assertEquals(Seq(2, 3), loaded.getShape)
    assertEquals(Seq(1, 2, 3, 4, 5, 6), values(loaded))
  }
}
