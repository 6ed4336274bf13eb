// Stand-in for the scanner CLI's exit: the evaluation ended with a non-zero exit code.
package com.telralix.insight.scan.cli;

public class ExitException
    extends Exception
{
  public ExitException(final int exitCode, final String message) {
    super(message);
  }
}
