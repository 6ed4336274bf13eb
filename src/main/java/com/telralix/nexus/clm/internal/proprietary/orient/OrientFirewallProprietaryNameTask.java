/*
 * Collects the distinct component names and group namespaces of one repository and sends them in
 * batches through a repository REST client as proprietary component names. execute browses every
 * component inside one storage transaction and queues each name or namespace not yet seen in this
 * run into pending sets. After each component, maybeSubmit flushes the pending sets once their
 * combined size reaches batchSize. A final submit after the transaction closes sends whatever is
 * left. submit empties the pending sets whether or not the call succeeds, and a submit failure
 * only sets a flag, which execute turns into an exception at the very end.
 */
package com.telralix.nexus.clm.internal.proprietary.orient;

import com.google.common.base.Preconditions;
import com.telralix.clm.dto.model.component.ProprietaryComponentNames;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.nexus.clm.internal.RestClientProvider;
import com.telralix.nexus.clm.internal.proprietary.FirewallProprietaryNameTask;
import com.telralix.nexus.clm.internal.proprietary.FirewallProprietaryNameTaskHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.logging.task.ProgressLogIntervalHelper;
import org.sonatype.nexus.logging.task.TaskLogType;
import org.sonatype.nexus.logging.task.TaskLogging;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.CancelableHelper;

@Named
@TaskLogging(TaskLogType.TASK_LOG_ONLY)
public class OrientFirewallProprietaryNameTask
    extends RepositoryTaskSupport
    implements Cancelable, FirewallProprietaryNameTask
{
  /**
   * Flush threshold on the combined count of pending namespaces and names, injected from
   * nexus.firewall.name.batch with a default of 100.
   */
  private final int batchSize;

  private final RestClientProvider restClientProvider;

  /**
   * Set by submit when the client throws IOException, so later batches are still attempted;
   * execute checks it after the final flush.
   */
  private boolean failed = false;

  @Inject
  public OrientFirewallProprietaryNameTask(
      final RestClientProvider restClientProvider,
      final @Named("${nexus.firewall.name.batch:-100}") int batchSize)
  {
    this.restClientProvider = Preconditions.checkNotNull(restClientProvider);
    this.batchSize = batchSize;
  }

  @Override
  public String getMessage() {
    return "Synchronize proprietary component names with IQ";
  }

  @Override
  protected void execute(final Repository repository) {
    if (!appliesTo(repository)) {
      log.debug("Skipping repository {}", repository.getName());
      return;
    }
    log.info("Starting repository {}", repository.getName());

    // These sets record everything queued so far in this run, so a name or namespace is sent at
    // most once even after the pending sets below are cleared by a flush.
    Set<String> submittedNames = new TreeSet<>();
    Set<String> submittedNamespaces = new TreeSet<>();

    final RestClient.Repository client = restClientProvider.getRepositoryClient(repository.getName());

    // Pending batch only; submit clears both sets after every attempt.
    Set<String> namespaces = new TreeSet<>();
    Set<String> names = new TreeSet<>();

    try (StorageTx storageTx = repository.facet(StorageFacet.class).txSupplier().get()) {
      try (ProgressLogIntervalHelper progressLogger = new ProgressLogIntervalHelper(log, 60)) {
        storageTx.begin();

        long count = 0;
        // Counts only this repository's components and is used just for the progress message.
        long totalComponents = storageTx.countComponents(null, null, Collections.singleton(repository), null);
        Bucket bucket = storageTx.findBucket(repository);

        for (Component component : storageTx.browseComponents(bucket)) {
          // allow quick cancelation
          CancelableHelper.checkCancellation();
          // The helper decides from the format and group whether the group is meaningful; when it
          // isn't, only the component name is queued.
          if (!FirewallProprietaryNameTaskHelper.shouldUseGroupOrNamespace(component.format(), component.group())) {
            // don't use group, just the name
            if (!submittedNames.contains(component.name())) {
              names.add(component.name());
              submittedNames.add(component.name());
            }
          }
          else {
            String group = component.group();
            // npm groups are sent as scopes, so a group "acme" is submitted as "@acme".
            if ("npm".equals(repository.getFormat().getValue())) {
              group = '@' + group;
            }
            // The first appearance of any group, the empty string included, queues it as a
            // namespace.
            if (!submittedNamespaces.contains(group)) {
              // It's a new group/namespace that we're not tracking yet, so go ahead and use it
              submittedNamespaces.add(group);
              namespaces.add(group);
            }
            else if (group != null && group.isEmpty()) {
              // So... some formats ignore the group, either by not supporting it or by using a special value we can't predict.
              // For these formats, we add to namespace once, to signal that they exist but aren't meaningful.
              // After that, they fall back to name.
              if (!component.name().isEmpty() && !submittedNames.contains(component.name())) {
                // If the name is NOT empty, and it's not in submittedNames...
                names.add(component.name());
                submittedNames.add(component.name());
              }
            }
          }

          progressLogger.info("Processed {} of {} components", ++count, totalComponents);

          // Each component adds at most one entry, so the flush fires as soon as the pending total
          // reaches batchSize.
          maybeSubmit(client, repository, namespaces, names);
        }
      }
    }

    // Sends the remainder below batchSize after the storage transaction is closed; submit does
    // nothing if both sets are empty.
    submit(client, repository, namespaces, names);

    // Fails the task only after every batch has been attempted.
    if (failed) {
      throw new RuntimeException("Marking as failed due to an earlier error.");
    }
  }

  private void maybeSubmit(
      final RestClient.Repository client,
      final Repository repository,
      final Collection<String> namespaces,
      final Collection<String> names)
  {
    // With batchSize 100, 60 pending names and 39 namespaces return here; one more entry triggers
    // the submit.
    if (namespaces.size() + names.size() < batchSize) {
      return;
    }

    submit(client, repository, namespaces, names);
  }

  private void submit(
      final RestClient.Repository client,
      final Repository repository,
      final Collection<String> namespaces,
      final Collection<String> names)
  {
    if (names.isEmpty() && namespaces.isEmpty()) {
      return;
    }

    log.info("Submitting progress to IQ");
    try {
      // The payload is tagged with the repository's format value, so one submission never mixes
      // formats.
      final ProprietaryComponentNames dto = new ProprietaryComponentNames(repository.getFormat().getValue());
      dto.addNames(names);
      dto.addNamespaces(namespaces);

      log.debug("Submitting proprietary component names: ({})", dto);

      client.addProprietaryComponentNames(dto);
    }
    catch (IOException e) {
      failed = true;
      log.error("Failed to submit entries", e);
    }

    // Cleared even after a failed call, so the entries of a failed batch are not retried in this
    // run, because they are already in the submitted sets.
    namespaces.clear();
    names.clear();
  }

  /**
   * Protected so a subclass can change which repositories the task processes; execute skips any
   * repository this rejects.
   */
  protected boolean appliesTo(final Repository repository) {
    return FirewallProprietaryNameTaskHelper.taskAppliesToRepository(repository);
  }
}
