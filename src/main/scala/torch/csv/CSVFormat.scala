package torch.csv

/**
 * How a CSV file separates fields, quotes them and ends records.
 */
case class CSVFormat(delimiter: Char, quoteChar: Char, lineTerminator: String)

object CSVFormat {
  /**
   * Comma-separated fields, double-quote quoting, one record a line.
   */
  val defaultCSVFormat: CSVFormat = CSVFormat(',', '"', "\n")
}
