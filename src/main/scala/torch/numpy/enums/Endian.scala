package torch.numpy.enums

// Char	   Description
// '<'	   little-endian
// '>'	   big-endian
// '='	   native, this is the default. It is in effect whenever no prefix is given
// '|'	   Not applicable. This is for single byte types like signed/unsigned char, string, unicode, etc.
enum Endian:
    case Host, Big, Little, NA
    /**
     * Each case yields exactly one prefix character from the table above, so
     * fromString(e.toString) returns e.
     */
    override def toString: String = this match
        case Host   => "="
        case Big    => ">"
        case Little => "<"
        case NA     => "|"

object Endian:
    def fromString(str: String): Endian = str match
        case "<" => Little
        case "=" => Host
        case ">" => Big
        case "|" => NA
        // Any string except these four single characters throws.
        case _   => throw new Exception("cast error")
