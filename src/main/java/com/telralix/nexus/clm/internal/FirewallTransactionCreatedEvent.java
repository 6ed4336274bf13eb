/*
 * Event raised when a firewall transaction entity is created; getTransaction casts the event's
 * entity back to FirewallTransaction.
 */
package com.telralix.nexus.clm.internal;

import org.sonatype.nexus.common.entity.EntityCreatedEvent;
import org.sonatype.nexus.common.entity.EntityMetadata;

/**
 * {@link FirewallTransactionEntityAdapter} created event.
 */
public class FirewallTransactionCreatedEvent
    extends EntityCreatedEvent
{
  public FirewallTransactionCreatedEvent(final EntityMetadata metadata) {
    super(metadata);
  }

  public FirewallTransaction getTransaction() {
    return (FirewallTransaction) getEntity();
  }
}
