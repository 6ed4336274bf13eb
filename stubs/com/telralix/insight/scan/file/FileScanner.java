// Stand-in for the scanner library's file scanner; the container evaluation scans no local files, so it only keeps
// its digester and anonymizer.
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.internal.DefaultDigester;

public class FileScanner
{
  private final DefaultDigester digester;

  private final Anonymizer anonymizer;

  public FileScanner(final DefaultDigester digester, final Anonymizer anonymizer) {
    this.digester = digester;
    this.anonymizer = anonymizer;
  }
}
