/*
 * Polls the firewall onboarding endpoint on a periodic job and feeds changed repositories into a
 * state synchronization. startSynchronization gets a fresh state synchronization from the
 * provider, acquires the periodic job service and schedules doSynchronization at the configured
 * interval. stopSynchronization stops the state synchronization, releases the service and cancels
 * the job. Start and stop are synchronized on the instance, and the active flag turns a repeated
 * start or stop into a no-op. Each poll asks for changes since the last synchronization timestamp,
 * passes a 200 body to synchronize, and stops the whole process on a 404.
 */
package com.telralix.nexus.clm.firewall.onboarding.synchronization.polling;

import com.telralix.clm.dto.model.repository.RepositoryDTO;
import com.telralix.nexus.clm.firewall.onboarding.client.FirewallOnboardingClient;
import com.telralix.nexus.clm.firewall.onboarding.client.FirewallOnboardingClientHelper;
import com.telralix.nexus.clm.firewall.onboarding.synchronization.FirewallOnboardingStateSynchronization;
import com.telralix.nexus.clm.firewall.onboarding.synchronization.FirewallOnboardingSynchronizationProcess;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.scheduling.PeriodicJobService;

/**
 * Synchronization process implementation based on periodic job.
 *
 */
@Named
@Singleton
public class PollingFirewallOnboardingSynchronizationProcess
    extends ComponentSupport
    implements FirewallOnboardingSynchronizationProcess
{
  /**
   * Running flag; atomic so isActive can read it without taking the instance lock held by start
   * and stop.
   */
  private final AtomicBoolean active;

  private final Provider<FirewallOnboardingStateSynchronization> firewallOnboardingStateSynchronizationProvider;

  private final FirewallOnboardingClient firewallOnboardingClient;

  private final PeriodicJobService periodicJobService;

  private final FirewallOnboardingClientHelper firewallOnboardingClientHelper;

  /**
   * Seconds between polls, read from nexus.firewall.onboarding.polling.interval_seconds and
   * defaulting to 10 when unset.
   */
  private final int pollingIntervalSeconds;

  private PeriodicJobService.PeriodicJob periodicJob;

  /**
   * Obtained anew from the provider on each start, so a restart works with a fresh instance.
   */
  private FirewallOnboardingStateSynchronization firewallOnboardingStateSynchronization;

  @Inject
  public PollingFirewallOnboardingSynchronizationProcess(
      final Provider<FirewallOnboardingStateSynchronization> firewallOnboardingStateSynchronizationProvider,
      final FirewallOnboardingClient firewallOnboardingClient,
      final PeriodicJobService periodicJobService,
      final FirewallOnboardingClientHelper firewallOnboardingClientHelper,
      @Named("${nexus.firewall.onboarding.polling.interval_seconds:-10}") final int pollingIntervalSeconds)
  {
    this.active = new AtomicBoolean();

    this.firewallOnboardingStateSynchronizationProvider =
        Objects.requireNonNull(firewallOnboardingStateSynchronizationProvider);

    this.firewallOnboardingClient = Objects.requireNonNull(firewallOnboardingClient);

    this.periodicJobService = Objects.requireNonNull(periodicJobService);

    this.firewallOnboardingClientHelper = Objects.requireNonNull(firewallOnboardingClientHelper);

    this.pollingIntervalSeconds = pollingIntervalSeconds;
  }

  @Override
  public boolean isActive() {
    return this.active.get();
  }

  @Override
  public synchronized void startSynchronization() {
    if (isActive()) {
      log.debug("Synchronization is already running.");

      return;
    }

    try {
      log.info("Synchronization is being started. Polling interval {} seconds.", this.pollingIntervalSeconds);

      this.firewallOnboardingStateSynchronization = this.firewallOnboardingStateSynchronizationProvider.get();

      // Registers as a user of the job service before scheduling; stopSynchronization balances
      // this with stopUsing.
      this.periodicJobService.startUsing();

      this.periodicJob = this.periodicJobService.schedule(() -> {
        // Exceptions are caught inside the task so a failed poll is only logged and does not
        // escape to the scheduler.
        try {
          doSynchronization();
        }
        catch (Exception e) {
          // The stack trace is attached only at debug level; otherwise just the message is logged.
          log.error("Synchronization error '{}'.", e.getMessage(), (log.isDebugEnabled()) ? e : null);
        }
      }, this.pollingIntervalSeconds);

      // Set only after scheduling succeeds; an earlier failure goes to the catch below.
      this.active.set(true);

      log.info("Synchronization is running.");
    }
    catch (Exception e) {
      log.error("Synchronization startup has failed '{}'.", e.getMessage(), (log.isDebugEnabled()) ? e : null);

      // Marked active so that stopSynchronization releases what was started, which clears the flag
      this.active.set(true);
      stopSynchronization();
    }
  }

  @Override
  public synchronized void stopSynchronization() {
    if (!isActive()) {
      log.debug("Synchronization has already stopped.");

      return;
    }

    log.info("Synchronization is stopping.");

    // Each release step runs through safetyRun, so one failing step is logged and the later steps
    // and the flag reset still happen; if the provider failed on a first start, this field is null
    // and the exception is absorbed there.
    safetyRun(() -> this.firewallOnboardingStateSynchronization.stop());

    safetyRun(() -> this.periodicJobService.stopUsing());

    safetyRun(() -> {
      // Null if scheduling never succeeded.
      if (this.periodicJob != null) {
        this.periodicJob.cancel();
      }
    });

    this.active.set(false);

    log.info("Synchronization has stopped.");
  }

  /**
   * Runs one poll: 200 synchronizes the returned repositories, 404 stops the process, and any
   * other status is logged at debug and left for the next run.
   */
  private void doSynchronization() throws Exception {
    final long lastSynchronizationTimestamp =
        this.firewallOnboardingStateSynchronization.getLastSynchronizationTimestamp();

    Map.Entry<StatusLine, List<RepositoryDTO>> result = getConfiguredRepositories(lastSynchronizationTimestamp);

    final StatusLine statusLine = result.getKey();

    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
      this.firewallOnboardingStateSynchronization.synchronize(result.getValue());
    }
    else if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
      log.info(
          "Firewall onboarding 'getConfigurationChanges' endpoint respond 404(Not found). "
              + "Firewall might not support the endpoint yet. Synchronization process gonna be stopped. "
              + "lastSynchronizationTimestamp {}.",
          lastSynchronizationTimestamp
      );

      // Stops from within the polling task itself, which cancels this same periodic job.
      stopSynchronization();
    }
    else {
      log.debug(
          "Unable to process such case. Firewall 'getConfigurationChanges' endpoint respond {} "
              + "lastSynchronizationTimestamp {}.",
          statusLine.getStatusCode(),
          lastSynchronizationTimestamp
      );
    }
  }

  /**
   * Returns the status line paired with the deserialized repositories for 200, or with an empty
   * list for any other status, so the caller branches on status without touching the response.
   */
  @SuppressWarnings("squid:S2095")
  private Map.Entry<StatusLine, List<RepositoryDTO>> getConfiguredRepositories(
      final long lastSynchronizationTimestamp) throws Exception
  {
    // The response is closed when this block exits, so the body must be deserialized here, before
    // returning.
    try (CloseableHttpResponse response =
        this.firewallOnboardingClient.getConfigurationChanges(lastSynchronizationTimestamp))
    {
      final StatusLine statusLine = response.getStatusLine();

      if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
        return new AbstractMap.SimpleEntry<>(
            statusLine,
            this.firewallOnboardingClientHelper.deserialize(() -> response.getEntity().getContent())
        );
      }
      else {
        return new AbstractMap.SimpleEntry<>(
            statusLine,
            Collections.emptyList()
        );
      }
    }
  }

  /**
   * Logs any exception instead of propagating it, letting stopSynchronization continue through its
   * remaining steps.
   */
  private void safetyRun(final ExceptionRunnable runnable) {
    try {
      runnable.run();
    }
    catch (Exception e) {
      log.error("Execution error '{}'.", e.getMessage(), (log.isDebugEnabled()) ? e : null);
    }
  }

  /**
   * Runnable variant whose run may throw checked exceptions, so lambdas given to safetyRun need no
   * try block.
   */
  @FunctionalInterface
  private interface ExceptionRunnable
  {
    void run() throws Exception;
  }
}
