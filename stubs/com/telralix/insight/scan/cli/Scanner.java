// Stand-in for the scanner CLI's scanner. A container target is scanned by the server, so the callers only create it
// and hand it to the policy evaluator; local file targets are not supported.
package com.telralix.insight.scan.cli;

import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.config.ScanPropertiesLoader;
import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.model.io.ScanWriterFactory;

public class Scanner
{
  public Scanner(
      final ScanPropertiesLoader configLoader,
      final ClientScanner clientScanner,
      final FileScanner fileScanner,
      final ScanWriterFactory writerFactory)
  {
  }
}
