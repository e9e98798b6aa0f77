/*
 * Signals a header type character that is not recognised.
 */
package torch.numpy.extern

class UnexpectedHeaderTypeException(headerType: Char) extends IllegalStateException(s"unexpected header type $headerType")
