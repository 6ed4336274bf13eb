/*
 * Contract for a synchronization process that callers start, stop and query for its running state.
 */
package com.telralix.nexus.clm.firewall.onboarding.synchronization;

/**
 * Responsible for synchronization process management.
 *
 */
public interface FirewallOnboardingSynchronizationProcess
{
  boolean isActive();

  void startSynchronization();

  void stopSynchronization();
}
