package torch.numpy.extern

import torch.numpy.enums.Endian
import torch.numpy.matrix.{NumpyArray, NumpyHeader}

import java.io.{EOFException, IOException, OutputStream}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.channels.{Channels, FileChannel, ReadableByteChannel}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import scala.util.Using

/**
 * Reads and writes .npy files: the magic, the version, the length of the header, a header dict
 * padded with spaces to a newline, then the elements, moved in chunks through the array chunkers
 * and mergers.
 */
object NpyFile {
  private val MAGIC = Array[Byte](0x93.toByte, 'N', 'U', 'M', 'P', 'Y')

  def write(path: Path, data: Array[Int], shape: Array[Int], order: ByteOrder): Unit =
    write(path, new IntArrayChunker(data, order), "i4", shape, order)

  def write(path: Path, data: Array[Double], shape: Array[Int], order: ByteOrder): Unit =
    write(path, new DoubleArrayChunker(data, order), "f8", shape, order)

  def write(path: Path, data: Array[Float], shape: Array[Int], order: ByteOrder): Unit =
    write(path, new FloatArrayChunker(data, order), "f4", shape, order)

  def write(path: Path, data: Array[Long], shape: Array[Int], order: ByteOrder): Unit =
    write(path, new LongArrayChunker(data, order), "i8", shape, order)

  def write(path: Path, data: Array[Short], shape: Array[Int], order: ByteOrder): Unit =
    write(path, new ShortArrayChunker(data, order), "i2", shape, order)

  private def write(path: Path, chunker: ArrayChunker[_], kind: String, shape: Array[Int], order: ByteOrder): Unit =
    Using.resource(Files.newOutputStream(path))(write(_, chunker, kind, shape, order))

  /**
   * Writes a version 1.0 file to out and leaves it open. kind is the descr without its byte order,
   * e.g. "f8".
   */
  private[extern] def write(out: OutputStream, chunker: ArrayChunker[_], kind: String, shape: Array[Int], order: ByteOrder): Unit = {
    val byteOrder = if (chunker.bytes == 1) "|" else if (order == ByteOrder.BIG_ENDIAN) ">" else "<"
    val shapeText = if (shape.length == 1) s"(${shape(0)},)" else shape.mkString("(", ", ", ")")
    val dict = s"{'descr': '$byteOrder$kind', 'fortran_order': False, 'shape': $shapeText, }"
    // The 10 bytes before the header and the header with its newline add up to a multiple of 64.
    val header = dict + " " * (63 - (10 + dict.length) % 64) + "\n"
    out.write(MAGIC)
    out.write(Array[Byte](1, 0))
    out.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(header.length.toShort).array)
    out.write(header.getBytes(StandardCharsets.US_ASCII))
    val channel = Channels.newChannel(out)
    chunker.foreach(chunk => while (chunk.hasRemaining) channel.write(chunk))
  }

  def read(path: Path): NumpyArray = Using.resource(FileChannel.open(path))(read)

  private[extern] def read(channel: ReadableByteChannel): NumpyArray = {
    val header = readHeader(channel)
    val size = header.shape.product
    val bytes = header.descr.drop(2).toInt
    val merger: ArrayMerger[Any] = (header.descr.charAt(1), bytes) match {
      case ('b', 1)       => new BooleanArrayMerger(size)
      case ('i' | 'u', 1) => new ByteArrayMerger(size)
      case ('i' | 'u', 2) => new ShortArrayMerger(size)
      case ('i' | 'u', 4) => new IntArrayMerger(size)
      case ('i' | 'u', 8) => new LongArrayMerger(size)
      case ('f', 4)       => new FloatArrayMerger(size)
      case ('f', 8)       => new DoubleArrayMerger(size)
      case (kind @ ('b' | 'i' | 'u' | 'f'), _) => throw new UnexpectedByteNumberException(kind, bytes)
      case (kind, _)      => throw new UnexpectedHeaderTypeException(kind)
    }
    val order = header.endian match {
      case Endian.Big    => ByteOrder.BIG_ENDIAN
      case Endian.Little => ByteOrder.LITTLE_ENDIAN
      case _             => ByteOrder.nativeOrder
    }
    var remaining = size.toLong * bytes
    while (remaining > 0) {
      // Each chunk is full to its capacity, as linked expects, and ends on a whole element.
      val chunk = readFully(channel, math.min(remaining, DEFAULT_BUFFER_SIZE.toLong).toInt).order(order)
      merger(chunk)
      remaining -= chunk.capacity
    }
    NumpyArray(merger.result(), header.shape, header.descr, header.isFortranOrder, header.endian, header.dataType)
  }

  /**
   * Reads the magic, the version and the header dict, and leaves the channel at the first element.
   */
  private[extern] def readHeader(channel: ReadableByteChannel): NumpyHeader = {
    val preamble = readFully(channel, 8)
    if (!preamble.array.take(6).sameElements(MAGIC)) throw new IOException("Invalid prefix: not an .npy file")
    // Version 1 stores the header length in 2 bytes, versions 2 and 3 in 4.
    val headerLength =
      if (preamble.get(6) == 1) readFully(channel, 2).order(ByteOrder.LITTLE_ENDIAN).getShort & 0xffff
      else readFully(channel, 4).order(ByteOrder.LITTLE_ENDIAN).getInt
    NumpyHeader.getNumpyHeader(readFully(channel, headerLength).array)
  }

  private def readFully(channel: ReadableByteChannel, length: Int): ByteBuffer = {
    val buffer = ByteBuffer.allocate(length)
    while (buffer.hasRemaining) {
      if (channel.read(buffer) < 0) throw new EOFException("The .npy data ends early")
    }
    buffer.flip()
    buffer
  }
}
