// Stand-in for the scanner library's file scanner; the container evaluation scans no local files, so the callers
// only create it and hand it to the scanner.
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.internal.DefaultDigester;

public class FileScanner
{
  public FileScanner(final DefaultDigester digester, final Anonymizer anonymizer) {
  }
}
