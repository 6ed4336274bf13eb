package com.telralix.nexus.clm.internal.proprietary;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.types.HostedType;

/**
 * Helpers shared by the proprietary name tasks.
 */
public class FirewallProprietaryNameTaskHelper
{
  private FirewallProprietaryNameTaskHelper() {
  }

  /**
   * Proprietary components are the ones a repository hosts, so the task applies to hosted
   * repositories only.
   */
  public static boolean taskAppliesToRepository(final Repository repository) {
    return repository.getType() instanceof HostedType;
  }

  /**
   * A component with a group (maven groupId, npm scope and the like) is submitted by its group as a
   * namespace; one without a group is submitted by its name.
   */
  public static boolean shouldUseGroupOrNamespace(final String format, @Nullable final String group) {
    return group != null;
  }
}
