/*
 * Unchecked exception type that only passes its message to RuntimeException.
 */
package torch.numpy.exception

class InvalidShapeException(message: String) extends RuntimeException(message)
