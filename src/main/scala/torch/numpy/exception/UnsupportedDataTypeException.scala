/*
 * RuntimeException subclass that adds nothing beyond the message it passes up.
 */
package torch.numpy.exception

class UnsupportedDataTypeException(message: String) extends RuntimeException(message)
