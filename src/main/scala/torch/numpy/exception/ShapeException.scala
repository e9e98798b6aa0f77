/*
 * Extends Exception rather than RuntimeException, so Java code treats it as checked.
 */
package torch.numpy.exception

class ShapeException(message: String) extends Exception(message)
