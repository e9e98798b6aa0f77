/*
 * Unchecked exception that only forwards its message to RuntimeException's constructor.
 */
package torch.numpy.exception

class ShapeMismatchException(message: String) extends RuntimeException(message)
