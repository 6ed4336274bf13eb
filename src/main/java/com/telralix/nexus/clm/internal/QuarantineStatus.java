package com.telralix.nexus.clm.internal;

/**
 * Quarantine status of an asset: served (ALLOW), blocked (DENY) or awaiting evaluation (PENDING).
 */
public enum QuarantineStatus
{
  ALLOW,
  DENY,
  PENDING
}
