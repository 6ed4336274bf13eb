// Stand-in for the host's secrets service: turns a stored secret token into a secret that can be decrypted.
package org.sonatype.nexus.crypto.secrets;

public interface SecretsService
{
  Secret from(String token);
}
