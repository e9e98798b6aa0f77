/*
 * Signals a byte count that does not fit the given header type.
 */
package torch.numpy.extern

class UnexpectedByteNumberException(headerType: Char, byteCount: Int) extends IllegalStateException(s"unexpected number of bytes $byteCount for header type $headerType")
