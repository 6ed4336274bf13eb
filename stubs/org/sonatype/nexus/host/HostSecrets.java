// Stand-in for the host's password and secret decryption: the host stores them as plain text.
package org.sonatype.nexus.host;

import org.sonatype.nexus.configuration.PasswordHelper;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;

/**
 * This host encrypts nothing, so every stored password or secret token is its own clear text.
 */
public class HostSecrets
    implements PasswordHelper, SecretsService
{
  @Override
  public String decrypt(final String encodedPassword) {
    return encodedPassword;
  }

  @Override
  public Secret from(final String token) {
    return () -> token == null ? null : token.toCharArray();
  }
}
