// Stand-in for the host's password helper for stored (possibly encrypted) passwords.
package org.sonatype.nexus.configuration;

import org.sonatype.plexus.components.cipher.PlexusCipherException;

public interface PasswordHelper
{
  /**
   * Returns the clear text of a stored password; text that is not encrypted comes back unchanged.
   */
  String decrypt(String encodedPassword) throws PlexusCipherException;
}
