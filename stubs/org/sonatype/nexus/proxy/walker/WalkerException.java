// Stand-in for the host's (older) failure of a walk.
package org.sonatype.nexus.proxy.walker;

public class WalkerException
    extends RuntimeException
{
  public WalkerException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
