/*
 * Turns a Python-style dict literal string into a Scala Map. parsePythonDict strips the outer
 * braces, splitKeyValuePairs cuts the body into raw key and value texts with a regex, parseString
 * removes key quotes, and parseValue picks a type from each value's shape. Lists and tuples go
 * through parseList and splitListItems back into parseValue, while nested dicts recurse into
 * parsePythonDict. Each stage prints its input to stdout.
 */
package torch.numpy.extern

import scala.util.matching.Regex

object PythonDictParser {

  def parsePythonDict(input: String): Map[String, Any] = {
    // Trim curly braces and whitespace
    val trimmed = input.trim.stripPrefix("{").stripSuffix("}").trim
    println(s"parse kv element ${trimmed}")
    // A body of only braces or whitespace, such as "{ }", yields an empty map before any regex
    // runs.
    if (trimmed.isEmpty) return Map.empty

    // Regular expression to extract key-value pairs
    val keyValuePairs = splitKeyValuePairs(trimmed)

    // Parse each key-value pair
    keyValuePairs.map { case (key, value) =>
      val parsedKey = parseString(key)
      val parsedValue = parseValue(value)
      println(s"parsedKey: ${parsedKey}  parsedValue： ${parsedValue} value type ${Option(parsedValue).map(_.getClass).orNull}")
      parsedKey -> parsedValue
    }.toMap
  }

  private def splitKeyValuePairs(input: String): Seq[(String, String)] = {
    // Keys may be double-quoted, single-quoted or bare; a value is a whole nested dict, or runs
    // lazily, across lines, until the next ", key:" or the end of input.
    val pattern: Regex = """(?s)(?:"([^"]+)"|'([^']+)'|([^:'"]+))\s*:\s*(\{[^{}]*\}|.*?)(?=,\s*(?:"[^"]+"|'[^']+'|[^:'"]+)\s*:|$)""".r
    pattern.findAllMatchIn(input).map { m =>
      // Only one key alternative of the regex captures per match, so the key comes from whichever
      // group is non-null.
      val key = Option(m.group(1)).orElse(Option(m.group(2))).orElse(Option(m.group(3))).getOrElse("")
      val value = m.group(4).trim
      (key, value)
    }.toSeq
  }

  private def parseString(input: String): String = {
    input.stripPrefix("'").stripSuffix("'").stripPrefix("\"").stripSuffix("\"")
  }

  private def parseValue(input: String): Any = {
    println(s"parse value element ${input}")
    input.trim match {
      case "None" => null
      case "True"|"true" => true
      case "False"|"false" => false
      case s if s.startsWith("\'") || s.startsWith("\"") => parseString(s)
      case s if s.matches("^-?\\d+$") => s.toInt
      case s if s.matches("^-?\\d+\\.\\d+$") => s.toDouble
      case s if s.startsWith("[") && s.endsWith("]") => parseList(s)
      // A one-item tuple such as "(1,)" ends with a comma and still parses as a list.
      case s if s.startsWith("(") && (s.endsWith(")") || s.endsWith(",")) => parseList(s)
      case s if s.startsWith("{") && s.endsWith("}") => parsePythonDict(s)
      case _ => input
    }
  }

  private def parseList(input: String): List[Any] = {
    println("reccc list...")
    val trimmed = input.trim match {
      case s if s.startsWith("(") => s.stripPrefix("(").stripSuffix(")").stripSuffix(",").trim
      case s if s.startsWith("[") => s.stripPrefix("[").stripSuffix("]").stripSuffix(",").trim
    }
    if (trimmed.isEmpty) return List.empty
    println(s"trimmed item list ${trimmed}")
    val item_elements = trimmed.stripSuffix(",").stripSuffix(")")
    // For "1, 'a'" the bare-text alternative also matches the space before the quote, so
    // whitespace-only pieces are dropped here.
    val items = splitListItems(item_elements).filter(_.trim.nonEmpty)
    items.map(parseValue).toList
  }

  private def splitListItems(input: String): Seq[String] = {
    val pattern: Regex = """(?:"([^"]+)"|'([^']+)'|([^,'\[\]]+)|(\[[^\]]*\])|(\{[^\}]*\}))""".r
    pattern.findAllMatchIn(input).map { m =>
      m.matched
    }.toSeq
  }

}
