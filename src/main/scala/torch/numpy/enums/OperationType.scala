package torch.numpy.enums

/**
 * The element-wise operations that ArithmaticOperations.operate applies.
 */
enum OperationType:
  case ADDITION, SUBTRACTION, MULTIPLICATION, DIVISION, BITWISE_AND, BITWISE_OR, BITWISE_XOR, INVERT
