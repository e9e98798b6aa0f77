/*
 * Checks that parsePythonDict keeps nested values under their keys, for a dict with CRLF line
 * breaks and double quotes and for a list whose last element is itself a list.
 */
package torch.numpy.extern

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class PythonDictParserTest {
  @Test def aNestedDictStaysUnderItsKey(): Unit = {
    val dict = PythonDictParser.parsePythonDict("{\r\n  \"name\": \"John\",\r\n  \"scores\": [85, 90],\r\n  \"address\": {\r\n    \"city\": \"New York\",\r\n    \"zip\": \"10001\"\r\n  }\r\n}")
    assertEquals(Map("name" -> "John", "scores" -> List(85, 90), "address" -> Map("city" -> "New York", "zip" -> "10001")), dict)
  }

  @Test def aListEndingInAListKeepsItNested(): Unit = {
    assertEquals(Map("shape" -> List(1, List(2, 3))), PythonDictParser.parsePythonDict("{'shape': [1, [2, 3]]}"))
  }
}
