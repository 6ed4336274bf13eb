// Stand-in for the host's entity id: the id of a stored record.
package org.sonatype.nexus.common.entity;

public interface EntityId
{
  String getValue();
}
