// Stand-in for the host's security configuration.
package org.sonatype.security.configuration;

public interface SecurityConfigurationManager
{
  /**
   * The user name that requests without credentials run as.
   */
  String getAnonymousUsername();
}
