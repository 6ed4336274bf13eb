// Stand-in for the scanner library's scan writer factory.
package com.telralix.insight.scan.model.io;

import java.io.File;
import java.io.IOException;

public class ScanWriterFactory
{
  /**
   * A writer of a new gzip XML scan file; the file is created or truncated.
   */
  public ScanWriter newWriter(final File file) throws IOException {
    return new ScanWriter(file);
  }
}
