/*
 * Checks text round trips: saveText and loadText of a 2x3 matrix, loadText with a header line and
 * with a non-numeric cell, and CSVWriter output parsed back by CSVReader with its quoting intact.
 */
package torch.csv

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import torch.numpy.enums.DType
import torch.numpy.serve.TorchNumpy as np

import java.io.{StringReader, StringWriter}
import java.nio.file.{Files, Path}

class CsvTextTest {
  @TempDir var folder: Path = _

  private def file(name: String) = folder.resolve(name).toString

  @Test def saveTextThenLoadTextRowFirstAndNot(): Unit = {
    val matrix = np.array[Double, Double](Array(1.5, 2, 3, 4, 5, 6), Array(2, 3), 2, DType.Float64)
    // The test expects the same shape and row-major values whichever rowFirst is used.
    for (rowFirst <- Seq(true, false)) {
      np.saveText(file(s"$rowFirst.csv"), matrix, rowFirst = rowFirst)
      val loaded = np.loadText[Double](file(s"$rowFirst.csv"), Seq(2, 3), dtype = DType.Float64)
      assertEquals(Seq(2, 3), loaded.getShape)
      assertEquals(Seq(1.5, 2.0, 3.0, 4.0, 5.0, 6.0), np.yieldFlatten(loaded.getArray).toSeq)
    }
  }

  @Test def loadTextSkipsAHeaderAndReadsIntegers(): Unit = {
    Files.writeString(folder.resolve("ints.csv"), "a,b,c\n1,2,3\n4,5,6\n")
    // header = true drops the line a,b,c, and the six numbers take the given shape (3, 2), not the
    // file's two rows of three.
    val loaded = np.loadText[Int](file("ints.csv"), Seq(3, 2), header = true, DType.Int32)
    assertEquals(Seq(1, 2, 3, 4, 5, 6), np.yieldFlatten(loaded.getArray).toSeq)
  }

  @Test def aNonNumericCellIsRejected(): Unit = {
    Files.writeString(folder.resolve("text.csv"), "1,x\n")
    assertThrows(classOf[NumberFormatException], () => np.loadText[Double](file("text.csv"), Seq(2)))
  }

  @Test def quotedFieldsReadBackAsWritten(): Unit = {
    val text = new StringWriter()
    val writer = CSVWriter.open(text, CSVFormat.defaultCSVFormat)
    writer.writeAll(Seq(Seq("a,b", "say \"hi\"", "two\nlines"), Seq[Any](1, 2.5)))
    writer.close()
    // escape quotes a,b for its comma, doubles the inner quotes and keeps the newline inside
    // quotes, while 1 and 2.5 pass bare.
    assertEquals("\"a,b\",\"say \"\"hi\"\"\",\"two\nlines\"\n1,2.5\n", text.toString)
    val records = CSVReader.open(new StringReader(text.toString), CSVFormat.defaultCSVFormat).iterator.toSeq
    assertEquals(Seq(Seq("a,b", "say \"hi\"", "two\nlines"), Seq("1", "2.5")), records)
  }
}
