/*
 * Runs a sample parse: main builds a multi-line dict string with CRLF breaks, holding a string, an
 * int, False, a list and a nested dict, passes it to PythonDictParser.parsePythonDict and prints
 * the resulting map.
 */
package torch.numpy.extern

object PythonDictParsers {

  def main(): Unit = {
    val pythonDictStr = "{\r\n      \"name\": \"John\",\r\n      \"age\": 30,\r\n      \"is_student\": False,\r\n      \"scores\": [85, 90, 95],\r\n      \"address\": {\r\n        \"city\": \"New York\",\r\n        \"zip\": \"10001\"\r\n      }\r\n    }"

    val result = PythonDictParser.parsePythonDict(pythonDictStr)

    println(result)
  }

  private def parseString(input: String): String = {
    input.stripPrefix("'").stripSuffix("'").stripPrefix("\"").stripSuffix("\"")
  }

  private def parseValue(input: String): Any = {
    input match {
      case "None" => null
      case "True" => true
      case "False" => false
      case s if s.startsWith("\'") || s.startsWith("\"") => parseString(s)
      case s if s.matches("^-?\\d+$") => s.toInt
      case s if s.matches("^-?\\d+\\.\\d+$") => s.toDouble
      case _ => input
    }
  }
}
