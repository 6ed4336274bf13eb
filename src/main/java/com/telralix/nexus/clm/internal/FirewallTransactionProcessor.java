/*
 * Carries out one stored firewall transaction for a repository by dispatching on its type to a
 * remote repository client, the local asset store or the unquarantined-components updater. Every
 * transaction first requires the IQ Server connector to be configured and enabled.
 * processTransaction wraps the work so that success resets the repository's error state in
 * IQErrorManager. Any failure is recorded there before it is rethrown to the caller.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.internal.orient.EvaluationSender;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

/**
 * Processes {@link FirewallTransaction}s.
 */
@Named
@Singleton
public class FirewallTransactionProcessor
    extends ComponentSupport
{

  private final RestClientProvider restClientProvider;

  private final EvaluationSender evaluationSender;

  private final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater;

  private final IsAssetAuditable isAssetAuditable;

  private final RepositoryManager repositoryManager;

  private final EventManager eventManager;

  private final IQErrorManager iqErrorManager;

  private final ClmConnector clmConnector;

  @Inject
  public FirewallTransactionProcessor(
      final RestClientProvider restClientProvider,
      final EvaluationSender evaluationSender,
      final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater,
      final IsAssetAuditable isAssetAuditable,
      final RepositoryManager repositoryManager,
      final EventManager eventManager,
      final IQErrorManager iqErrorManager,
      final ClmConnector clmConnector)
  {
    this.restClientProvider = Preconditions.checkNotNull(restClientProvider);
    this.evaluationSender = Preconditions.checkNotNull(evaluationSender);
    this.unquarantinedComponentsUpdater = Preconditions.checkNotNull(unquarantinedComponentsUpdater);
    this.isAssetAuditable = Preconditions.checkNotNull(isAssetAuditable);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.eventManager = Preconditions.checkNotNull(eventManager);
    this.iqErrorManager = Preconditions.checkNotNull(iqErrorManager);
    this.clmConnector = clmConnector;
  }

  public void processTransaction(final String repositoryName, final FirewallTransaction transaction)
      throws IOException
  {
    try {
      processTransactionWithoutErrorHandler(repositoryName, transaction);
      // Reached only when the transaction completed without throwing, including the case where
      // evaluateComponent finds no asset and returns early.
      iqErrorManager.reset(repositoryName);
    }
    catch (Exception e) {
      try {
        // Recording the failure can itself fail; that second exception is attached as suppressed,
        // so the original one is what propagates.
        iqErrorManager.addErrorMessage(repositoryName, e);
      }
      catch (Exception e2) {
        e.addSuppressed(e2);
      }
      // Rethrowing the caught Exception compiles because the try block can throw only IOException
      // or unchecked exceptions, so the declared signature still holds.
      throw e;
    }
  }

  /**
   * Processes one transaction.
   * @param repositoryName
   * @param transaction
   */
  private void processTransactionWithoutErrorHandler(
      final String repositoryName, final FirewallTransaction transaction)
      throws IOException
  {
    log.debug("Processing transaction {}", transaction);
    // Runs before the switch, so while the connector is unconfigured or disabled every transaction
    // type fails with IOException and nothing is sent.
    checkIQServerConnectionCapability();
    FirewallTransactionType firewallTransactionType = transaction.getType();
    switch (firewallTransactionType) {
      case ENABLE_REPOSITORY:
        enableRepository(repositoryName);
        break;
      case DISABLE_REPOSITORY:
        disableRepository(repositoryName);
        break;
      case ENABLE_QUARANTINE:
        enableQuarantine(repositoryName);
        break;
      case DISABLE_QUARANTINE:
        disableQuarantine(repositoryName);
        break;
      case UPDATE_UNQUARANTINED_COMPONENTS:
        updateUnquarantinedComponents(repositoryName);
        break;
      case EVALUATE_COMPONENT:
        // A transaction built by newComponentTransaction always has a non-null path; one read back
        // from storage carries whatever path was stored.
        evaluateComponent(repositoryName, transaction.getPath());
        break;
      case REMOVE_COMPONENT:
        removeComponent(repositoryName, transaction.getPath());
        break;
      default:
        // Reached only if the enum has a constant this switch does not handle.
        throw new IllegalArgumentException("Invalid transaction type " + firewallTransactionType);
    }
  }

  private void checkIQServerConnectionCapability() throws IOException {
    if (!clmConnector.isConfigured()) {
      throw new IOException("Connection to IQ Server not configured.");
    }
    if (!clmConnector.isEnabled()) {
      throw new IOException("IQ: Server Connection not enabled.");
    }
  }

  private void removeComponent(final String repositoryName, final String path)
      throws IOException
  {
    restClientProvider.getRepositoryClient(repositoryName).removeComponent(path);
  }

  private void evaluateComponent(final String repositoryName, final String path)
      throws IOException
  {
    Repository repository = getRepository(repositoryName);
    StorageFacet storageFacet = repository.facet(StorageFacet.class);
    // The lookup runs inside its own storage transaction because findBucket and
    // findAssetWithProperty need the current unit of work; the asset is then used after that
    // transaction has ended.
    Asset asset = Transactional.operation.withDb(storageFacet.txSupplier()).call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(repository);
      return tx.findAssetWithProperty("name", path, bucket);
    });
    // A missing asset is logged and skipped rather than thrown, so the transaction counts as
    // processed successfully.
    if (asset == null) {
      log.error("Could not retrieve component {}:{} for evaluation", repositoryName, path);
      return;
    }
    evaluationSender.sendEvaluationRequest(asset, repository, "new_component");
  }

  private void enableQuarantine(final String repositoryName)
      throws IOException
  {
    restClientProvider.getRepositoryClient(repositoryName).setQuarantine(true);
  }

  private void disableQuarantine(final String repositoryName)
      throws IOException
  {
    restClientProvider.getRepositoryClient(repositoryName).setQuarantine(false);
  }

  private void updateUnquarantinedComponents(final String repositoryName)
      throws IOException
  {
    Repository repository = getRepository(repositoryName);
    unquarantinedComponentsUpdater.requestAndUpdateUnquarantinedComponents(repository);
  }

  private Repository getRepository(final String repositoryName) {
    Repository repository = repositoryManager.get(repositoryName);
    // An unknown name throws IllegalArgumentException, which processTransaction records like any
    // other failure.
    Preconditions.checkArgument(repository != null, "Repository not found: " + repositoryName);
    return repository;
  }

  private void enableRepository(final String repositoryName)
      throws IOException
  {
    // The repository is resolved first, so an unknown name fails before the remote client is asked
    // to enable anything.
    Repository repository = getRepository(repositoryName);
    restClientProvider.getRepositoryClient(repositoryName).setEnabled(true);
    // The ignore patterns are refreshed and the activation event is posted only after the remote
    // enable call returns without an exception.
    isAssetAuditable.updateIgnorePatterns();
    eventManager.post(new RepositoryFirewallActivationEvent(repository));
  }

  private void disableRepository(final String repositoryName)
      throws IOException
  {
    // Unlike enableRepository, this makes no local repository lookup.
    restClientProvider.getRepositoryClient(repositoryName).setEnabled(false);
  }
}
