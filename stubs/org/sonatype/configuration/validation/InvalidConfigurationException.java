// Stand-in for the host's failure of a configuration that does not validate.
package org.sonatype.configuration.validation;

public class InvalidConfigurationException
    extends Exception
{
  public InvalidConfigurationException(final String message) {
    super(message);
  }
}
