/*
 * Event for the removal of the ignore-patterns record. It reports an empty map, so a subscriber
 * that compiles it is left with no ignore patterns.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.sonatype.nexus.common.entity.EntityDeletedEvent;
import org.sonatype.nexus.common.entity.EntityMetadata;

public class FirewallIgnorePatternsDeletedEvent
    extends EntityDeletedEvent
    implements FirewallIgnorePatternsEvent
{
  public FirewallIgnorePatternsDeletedEvent(final EntityMetadata metadata) {
    super(metadata);
  }

  @Override
  public Map<String, List<String>> getRegexpsByFormat() {
    return ImmutableMap.of();
  }
}
