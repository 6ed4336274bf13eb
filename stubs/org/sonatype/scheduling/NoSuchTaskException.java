// Stand-in for the host's (older) scheduler failure: no scheduled task has the id.
package org.sonatype.scheduling;

public class NoSuchTaskException
    extends Exception
{
  public NoSuchTaskException(final String id) {
    super("No scheduled task with id " + id);
  }
}
