/*
 * Writes arrays into a zip as .npy entries and reads them back. Writer flattens each array and
 * picks a little-endian chunker and dtype code from its element class. It builds the whole .npy in
 * memory through NpyFile.write, then adds it as one entry. Reader finds entries by name and hands
 * their streams to NpyFile. Each class wraps a zip handle that its close closes.
 */
package torch.numpy.extern

import torch.numpy.matrix.NumpyArray
import torch.numpy.serve.TorchNumpy
import torch.numpy.utils.Utils

import java.io.ByteArrayOutputStream
import java.nio.ByteOrder
import java.nio.channels.Channels
import java.nio.file.{Files, Path}
import java.util.zip.{CRC32, ZipEntry, ZipFile, ZipOutputStream}
import scala.jdk.CollectionConverters.*
import scala.util.Using

/**
 * Reads and writes .npz files: zip archives of one .npy entry an array, named `<name>.npy`.
 */
object NpzFile {

  /**
   * An array of the archive: its name, its element class and its shape.
   */
  case class Entry(name: String, types: Class[_], shape: Array[Int])

  class Reader(zip: ZipFile) extends AutoCloseable {
    /**
     * Only each entry's header is parsed, so no element data is decoded. Entries not ending in
     * .npy are skipped.
     */
    def introspect(): Seq[Entry] =
      zip.entries.asScala.filter(_.getName.endsWith(".npy")).map { entry =>
        val header = Using.resource(zip.getInputStream(entry))(in => NpyFile.readHeader(Channels.newChannel(in)))
        Entry(entry.getName.stripSuffix(".npy"), header.dataType.is, header.shape)
      }.toSeq

    def apply(name: String): NumpyArray = {
      // getEntry returns null for an absent name, and Option turns that into a
      // NoSuchElementException naming the archive.
      val entry = Option(zip.getEntry(s"$name.npy")).getOrElse(throw new NoSuchElementException(s"No array $name in ${zip.getName}"))
      Using.resource(zip.getInputStream(entry))(in => NpyFile.read(Channels.newChannel(in)))
    }

    override def close(): Unit = zip.close()
  }

  /**
   * Entries are deflated when compressed, else stored.
   */
  class Writer(out: ZipOutputStream, compressed: Boolean) extends AutoCloseable {
    private val utils = new Utils

    /**
     * data holds the elements flat or in nested rows; they are written in row-major order.
     */
    def writeArray(name: String, data: Array[_], shape: Array[Int]): Unit = {
      // Nested rows are flattened in row-major order first. shape is written as given.
      val values = TorchNumpy.yieldFlatten(data)
      val order = ByteOrder.LITTLE_ENDIAN
      val elementClass = utils.getComponentType(data)
      val (chunker, kind) =
        if (elementClass == classOf[Int]) (new IntArrayChunker(values.map(_.asInstanceOf[Int]), order), "i4")
        else if (elementClass == classOf[Long]) (new LongArrayChunker(values.map(_.asInstanceOf[Long]), order), "i8")
        else if (elementClass == classOf[Float]) (new FloatArrayChunker(values.map(_.asInstanceOf[Float]), order), "f4")
        else if (elementClass == classOf[Double]) (new DoubleArrayChunker(values.map(_.asInstanceOf[Double]), order), "f8")
        else if (elementClass == classOf[Short]) (new ShortArrayChunker(values.map(_.asInstanceOf[Short]), order), "i2")
        else if (elementClass == classOf[Boolean]) (new BooleanArrayChunker(values.map(_.asInstanceOf[Boolean])), "b1")
        else if (elementClass == classOf[Byte]) (new ByteArrayChunker(values.map(_.asInstanceOf[Byte])), "i1")
        else throw new IllegalArgumentException(s"Unsupported data type ${elementClass.getSimpleName}")
      // The entry is buffered in memory because a STORED entry needs its size and CRC before
      // putNextEntry.
      val npy = new ByteArrayOutputStream()
      NpyFile.write(npy, chunker, kind, shape, order)
      val entry = new ZipEntry(s"$name.npy")
      // For deflated entries, ZipOutputStream works out the size and CRC itself. For stored
      // entries both must be set first, or putNextEntry throws.
      if (!compressed) {
        val crc = new CRC32()
        crc.update(npy.toByteArray)
        entry.setMethod(ZipEntry.STORED)
        entry.setSize(npy.size)
        entry.setCrc(crc.getValue)
      }
      out.putNextEntry(entry)
      npy.writeTo(out)
      out.closeEntry()
    }

    def flush(): Unit = out.flush()

    override def close(): Unit = out.close()
  }

  def read(path: Path): Reader = new Reader(new ZipFile(path.toFile))

  def write(path: Path, compressed: Boolean): Writer = new Writer(new ZipOutputStream(Files.newOutputStream(path)), compressed)
}
