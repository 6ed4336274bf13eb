/*
 * Event that carries the per-format ignore regexps from an updated ignore-patterns record, so
 * subscribers can recompile them.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import org.sonatype.nexus.common.entity.EntityMetadata;
import org.sonatype.nexus.common.entity.EntityUpdatedEvent;

public class FirewallIgnorePatternsUpdatedEvent
    extends EntityUpdatedEvent
    implements FirewallIgnorePatternsEvent
{
  private final Map<String, List<String>> regexpsByFormat;

  public FirewallIgnorePatternsUpdatedEvent(final EntityMetadata metadata, final Map<String, List<String>> regexpsByFormat) {
    super(metadata);
    // A null map is rejected here, so getRegexpsByFormat never returns null.
    this.regexpsByFormat = Preconditions.checkNotNull(regexpsByFormat);
  }

  @Override
  public Map<String, List<String>> getRegexpsByFormat() {
    return regexpsByFormat;
  }
}
