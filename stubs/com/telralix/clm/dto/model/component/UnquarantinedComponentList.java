// Stand-in for the policy server's DTO library: the paths of the components released from quarantine.
package com.telralix.clm.dto.model.component;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * JSON: {@code {"pathnames": ["org/...", ...]}}.
 */
public class UnquarantinedComponentList
{
  public Set<String> pathnames = new LinkedHashSet<>();
}
