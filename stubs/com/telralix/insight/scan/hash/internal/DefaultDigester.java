// Stand-in for the scanner library's default digester: the SHA-1 of files as lowercase hex.
package com.telralix.insight.scan.hash.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.google.common.io.BaseEncoding;

public class DefaultDigester
{
  private final JavaDigester digester;

  public DefaultDigester(final JavaDigester digester) {
    this.digester = digester;
  }

  public String sha1(final File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      return BaseEncoding.base16().lowerCase().encode(digester.sha1(in));
    }
  }
}
