// Stand-in for the host's capability properties validator.
package org.sonatype.nexus.plugins.capabilities;

import java.util.Map;

public interface Validator
{
  ValidationResult validate(Map<String, String> properties);
}
