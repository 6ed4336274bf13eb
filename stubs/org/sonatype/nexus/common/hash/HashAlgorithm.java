// Stand-in for the host's hash algorithm names.
package org.sonatype.nexus.common.hash;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * No hash function, unlike the host's class.
 */
public class HashAlgorithm
{
  public static final HashAlgorithm SHA1 = new HashAlgorithm("sha1");

  private final String name;

  public HashAlgorithm(final String name) {
    this.name = checkNotNull(name);
  }

  public String name() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
