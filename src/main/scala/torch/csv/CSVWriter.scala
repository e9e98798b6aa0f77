package torch.csv

import java.io.Writer

/**
 * Writes records, one a line. A field holding the delimiter, a quote or a line break is quoted,
 * with its inner quotes doubled.
 */
class CSVWriter private (writer: Writer, format: CSVFormat) {
  private val quote = format.quoteChar.toString

  def writeRow(fields: Seq[Any]): Unit = {
    writer.write(fields.map(field => escape(s"$field")).mkString(format.delimiter.toString))
    writer.write(format.lineTerminator)
  }

  def writeAll(rows: Seq[Seq[Any]]): Unit = rows.foreach(writeRow)

  def flush(): Unit = writer.flush()

  def close(): Unit = writer.close()

  private def escape(field: String): String =
    if (field.exists(c => c == format.delimiter || c == format.quoteChar || c == '\n' || c == '\r'))
      quote + field.replace(quote, quote + quote) + quote
    else field
}

object CSVWriter {
  def open(writer: Writer, format: CSVFormat): CSVWriter = new CSVWriter(writer, format)
}
