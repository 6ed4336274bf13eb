/*
 * Event raised when a firewall transaction entity is deleted, exposing that entity as a
 * FirewallTransaction.
 */
package com.telralix.nexus.clm.internal;

import org.sonatype.nexus.common.entity.EntityDeletedEvent;
import org.sonatype.nexus.common.entity.EntityMetadata;

public class FirewallTransactionDeletedEvent
    extends EntityDeletedEvent
{
  public FirewallTransactionDeletedEvent(final EntityMetadata metadata) {
    super(metadata);
  }

  public FirewallTransaction getTransaction() {
    return (FirewallTransaction) getEntity();
  }
}
