// Stand-in for the scanner CLI's scanner. A container target is scanned by the server, so the stand-in only loads the
// scan properties that go with it; local file targets are not supported.
package com.telralix.insight.scan.cli;

import java.util.Properties;

import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.config.ScanPropertiesLoader;
import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.model.io.ScanWriterFactory;

public class Scanner
{
  private final ScanPropertiesLoader configLoader;

  public Scanner(
      final ScanPropertiesLoader configLoader,
      final ClientScanner clientScanner,
      final FileScanner fileScanner,
      final ScanWriterFactory writerFactory)
  {
    this.configLoader = configLoader;
  }

  public Properties loadScanProperties(final Parameters parameters) {
    return configLoader.load(parameters);
  }
}
