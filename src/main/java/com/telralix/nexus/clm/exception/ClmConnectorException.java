/*
 * Checked exception for IQ server integration failures; static factories supply fixed messages for
 * the disabled and unconfigured cases.
 */
package com.telralix.nexus.clm.exception;

public class ClmConnectorException
    extends Exception
{
  public static ClmConnectorException clmDisabled() {
    return new ClmConnectorException("IQ server integration is disabled.");
  }

  public static ClmConnectorException clmIsNotConfigured() {
    return new ClmConnectorException("IQ server integration is not configured.");
  }

  /**
   * Both factories return this same type, so their cases differ only by message text.
   */
  public ClmConnectorException(final String message) {
    super(message);
  }
}
