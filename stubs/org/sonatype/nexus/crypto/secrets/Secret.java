// Stand-in for the host's stored secret.
package org.sonatype.nexus.crypto.secrets;

public interface Secret
{
  char[] decrypt();
}
