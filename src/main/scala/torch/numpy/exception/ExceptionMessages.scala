/*
 * Formats the text of shape, size, step and diagonal errors by putting the offending values into
 * each message. These methods only build strings and throw nothing themselves.
 */
package torch.numpy.exception

/**
 * Builds the messages that the shape and argument checks throw with.
 */
object ExceptionMessages:
  def getShapeException(ndim: Int, shape: Seq[Int]): String =
    s"Inhomogeneous shape: the nested arrays do not all have the lengths of shape (${shape.mkString(", ")}) at ndim $ndim"

  def shapeMismatchedException(size: Long, newShape: String): String =
    s"cannot reshape array of size $size into shape ($newShape)"

  def negativeSkipException(step: Int): String =
    s"step must not be negative, got $step"

  def negativeSizeException(size: Int): String =
    s"size must not be negative, got $size"

  /**
   * shape is varargs, so shapeMismatchException(5, 2, 3) gives "5 elements do not fit shape (2,
   * 3)".
   */
  def shapeMismatchException(size: Int, shape: Int*): String =
    s"$size elements do not fit shape (${shape.mkString(", ")})"

  def diagonalGreaterThanColsException(cols: Int, k: Int): String =
    s"diagonal $k must be less than the number of columns $cols"

  def diagonalLessThanRowsException(rows: Int, k: Int): String =
    s"diagonal $k must lie within the number of rows $rows"
