/*
 * Parses CSV text into records one character at a time with one character of lookahead. peek fills
 * ahead from the buffered reader and next consumes it, so readRecord can tell a doubled quote or a
 * "\r\n" pair from a lone character. iterator pulls records until readRecord returns None.
 */
package torch.csv

import java.io.{BufferedReader, Reader}
import scala.collection.mutable.ListBuffer

/**
 * Reads records as written by CSVWriter: quoted fields may hold the delimiter, line breaks and
 * doubled quotes. A record ends at "\n", "\r\n" or "\r".
 */
class CSVReader private (reader: Reader, format: CSVFormat) {
  private val in = new BufferedReader(reader)
  /**
   * read returns -1 at end of input and never -2, so end of input can itself be held as lookahead.
   */
  private val Unread = -2
  private var ahead = Unread

  def iterator: Iterator[Seq[String]] = Iterator.continually(readRecord()).takeWhile(_.isDefined).map(_.get)

  private def peek(): Int = {
    if (ahead == Unread) ahead = in.read()
    ahead
  }

  private def next(): Int = {
    val c = peek()
    ahead = Unread
    c
  }

  private def readRecord(): Option[Seq[String]] =
    // A record starts only if a character follows, so "1,2\n" yields one record and no trailing
    // empty one.
    if (peek() < 0) None
    else {
      val fields = ListBuffer[String]()
      val field = new StringBuilder
      var quoted = false
      var done = false
      while (!done) {
        val c = next()
        if (quoted) {
          // If the input ends inside quotes, the record closes with what was read so far.
          if (c < 0) done = true
          else if (c == format.quoteChar && peek() == format.quoteChar) field += next().toChar
          else if (c == format.quoteChar) quoted = false
          else field += c.toChar
        } else if (c == format.quoteChar) quoted = true
        else if (c == format.delimiter) {
          fields += field.result()
          field.clear()
        } else if (c < 0 || c == '\n' || c == '\r') {
          if (c == '\r' && peek() == '\n') next()
          done = true
        } else field += c.toChar
      }
      fields += field.result()
      Some(fields.toSeq)
    }
}

object CSVReader {
  def open(reader: Reader, format: CSVFormat): CSVReader = new CSVReader(reader, format)
}
