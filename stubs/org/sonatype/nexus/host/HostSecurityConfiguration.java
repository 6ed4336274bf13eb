// Stand-in for the host's security configuration: the name of the anonymous user.
package org.sonatype.nexus.host;

import org.sonatype.security.configuration.SecurityConfigurationManager;

public class HostSecurityConfiguration
    implements SecurityConfigurationManager
{
  private final String anonymousUsername;

  public HostSecurityConfiguration(final String anonymousUsername) {
    this.anonymousUsername = anonymousUsername;
  }

  @Override
  public String getAnonymousUsername() {
    return anonymousUsername;
  }
}
