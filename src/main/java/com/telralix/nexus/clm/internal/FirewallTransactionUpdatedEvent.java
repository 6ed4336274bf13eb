/*
 * Update event for a stored firewall transaction that exposes its entity typed as a
 * FirewallTransaction.
 */
package com.telralix.nexus.clm.internal;

import org.sonatype.nexus.common.entity.EntityMetadata;
import org.sonatype.nexus.common.entity.EntityUpdatedEvent;

public class FirewallTransactionUpdatedEvent
    extends EntityUpdatedEvent
{
  public FirewallTransactionUpdatedEvent(final EntityMetadata metadata) {
    super(metadata);
  }

  public FirewallTransaction getTransaction() {
    // The cast throws ClassCastException if the event carries some other entity type.
    return (FirewallTransaction) super.getEntity();
  }
}
