// Stand-in for the scanner library's default digester; the container evaluation digests no files, so the callers
// only create it and hand it to the file scanner.
package com.telralix.insight.scan.hash.internal;

public class DefaultDigester
{
  public DefaultDigester(final JavaDigester digester) {
  }
}
