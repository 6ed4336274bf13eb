// Stand-in for the scanner library's digester over the JDK's message digests.
package com.telralix.insight.scan.hash.internal;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JavaDigester
{
  /**
   * The SHA-1 digest of the stream's bytes (read to the end, not closed).
   */
  public byte[] sha1(final InputStream in) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-1");
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) != -1) {
      digest.update(buffer, 0, n);
    }
    return digest.digest();
  }
}
