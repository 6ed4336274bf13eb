// Stand-in for the host's result of a capability validation: the violations found, none when valid.
package org.sonatype.nexus.plugins.capabilities;

import java.util.Arrays;
import java.util.List;

public class ValidationResult
{
  public static final ValidationResult VALID = new ValidationResult();

  private final List<String> violations;

  public ValidationResult(final String... violations) {
    this.violations = Arrays.asList(violations);
  }

  public boolean isValid() {
    return violations.isEmpty();
  }

  public List<String> violations() {
    return violations;
  }
}
