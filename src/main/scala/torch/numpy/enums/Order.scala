package torch.numpy.enums

/**
 * Memory layout of a new array: C is row-major, the last axis varying fastest.
 */
enum Order:
  case C
