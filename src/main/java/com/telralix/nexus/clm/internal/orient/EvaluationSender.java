/*
 * Sends component evaluation requests for repository assets to the IQ server through
 * per-repository REST clients and records the outcome on the assets. sendEvaluationRequest chooses
 * quarantine or audit by whether the repository has a quarantine-enabled time. Both paths build
 * the same request list from each asset's format, name and SHA1 and call the server. They then
 * reload each asset in its own storage transaction and write an audit timestamp or quarantine
 * status only if the stored SHA1 still matches the one that was sent. getQuarantineReport
 * separately resolves the policy report URL for a repository.
 */
package com.telralix.nexus.clm.internal.orient;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.HashCode;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataRequestList;
import com.telralix.clm.dto.model.policy.RepositoryPolicyEvaluationSummary;
import com.telralix.nexus.clm.internal.AssetAttributeStorage;
import com.telralix.nexus.clm.internal.QuarantineStatus;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;
import com.telralix.nexus.clm.internal.RestClientProvider;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
public class EvaluationSender
    extends ComponentSupport
{
  /**
   * Supplies the per-repository client used for every server call, and the server URL used to
   * build report links.
   */
  private final RestClientProvider restClientProvider;

  private final AssetAttributeStorage assetAttributeStorage;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  @Inject
  public EvaluationSender(final RestClientProvider restClientProvider,
                          final AssetAttributeStorage assetAttributeStorage,
                          final RepositoryAttributeStorage repositoryAttributeStorage)
  {
    this.restClientProvider = Preconditions.checkNotNull(restClientProvider);
    this.assetAttributeStorage = Preconditions.checkNotNull(assetAttributeStorage);
    this.repositoryAttributeStorage = Preconditions.checkNotNull(repositoryAttributeStorage);
  }

  /**
   * Sends a quarantine request when the repository has quarantine enabled, an audit request
   * otherwise.
   */
  public void sendEvaluationRequest(final Asset asset,
                                    final Repository repository,
                                    final String reason) throws IOException
  {
    // Any non-null quarantine-enabled time sends the asset through quarantine; the status that
    // path returns is discarded here.
    if (repositoryAttributeStorage.getQuarantineEnabledTime(repository.getName()) != null) {
      sendQuarantineRequest(asset, repository, reason);
    }
    else {
      sendAuditRequest(asset, repository, reason);
    }
  }

  public void sendAuditRequest(final Asset asset,
                               final Repository repository,
                               final String reason) throws IOException
  {
    sendAuditRequest(ImmutableList.of(asset), repository, reason);
  }

  public void sendAuditRequest(final List<Asset> assets,
                               final Repository repository,
                               final String reason) throws IOException
  {
    // An empty list returns before any server call or transaction is made.
    if (assets.isEmpty()) {
      return;
    }

    RepositoryComponentEvaluationDataRequestList requestList = newRequestList(
        assets, reason);

    // The server call comes first; if it throws IOException, no audit timestamp is written for any
    // asset in the list.
    restClientProvider.getRepositoryClient(repository.getName())
        .evaluateComponents(requestList);

    // One timestamp, taken after the server accepted the batch, is shared by every asset in the
    // list.
    long timestamp = System.currentTimeMillis();

    for (Asset asset : assets) {
      // The SHA1 of the asset as it was sent is kept so the reloaded copy can be compared against
      // it.
      HashCode evaluatedHash = asset.getChecksum(HashAlgorithm.SHA1);

      // Each asset is reloaded and saved in its own transaction, so a deleted or replaced asset
      // only skips its own update.
      TransactionalStoreMetadata.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).run(() -> {
        StorageTx storageTx = UnitOfWork.currentTx();
        Asset freshAsset = storageTx.findAsset(EntityHelper.id(asset));

        // A null lookup means the asset was deleted, and a different SHA1 means its content
        // changed after the request was built; in both cases the result describes content that is
        // no longer stored.
        if (freshAsset != null && Objects.equals(evaluatedHash, freshAsset.getChecksum(HashAlgorithm.SHA1))) {
          assetAttributeStorage.setAuditTimestamp(freshAsset, timestamp);
          storageTx.saveAsset(freshAsset);
        }
        else {
          log.debug("Ignored audit evaluation for stale asset {}:{}", repository.getName(), asset.name());
        }
      });
    }
  }

  public QuarantineStatus sendQuarantineRequest(final Asset asset,
                                                final Repository repository,
                                                final String reason) throws IOException
  {
    RepositoryComponentEvaluationDataRequestList requestList = newRequestList(
        ImmutableList.of(asset), reason);

    RepositoryComponentEvaluationDataList evaluationDataList = restClientProvider
        .getRepositoryClient(repository.getName())
        .evaluateComponentWithQuarantine(requestList);

    // A null or empty response yields DENY without writing any status onto the asset.
    if (evaluationDataList == null || evaluationDataList.isEmpty()) {
      return QuarantineStatus.DENY;
    }

    QuarantineStatus quarantineStatus = getQuarantineStatus(evaluationDataList);

    HashCode evaluatedHash = asset.getChecksum(HashAlgorithm.SHA1);
    long timestamp = System.currentTimeMillis();

    // As in the audit path, the status and timestamp are written only when the reloaded asset
    // still has the evaluated SHA1, and the computed status is returned either way.
    TransactionalStoreMetadata.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).run(() -> {
      StorageTx storageTx = UnitOfWork.currentTx();
      Asset freshAsset = storageTx.findAsset(EntityHelper.id(asset));

      if (freshAsset != null && Objects.equals(evaluatedHash, freshAsset.getChecksum(HashAlgorithm.SHA1))) {
        assetAttributeStorage.setQuarantineStatus(freshAsset, quarantineStatus, timestamp);
        storageTx.saveAsset(freshAsset);
      }
      else {
        log.debug("Ignored quarantine evaluation for stale asset {}:{}", repository.getName(), asset.name());
      }
    });

    return quarantineStatus;
  }

  @Nullable
  public String getQuarantineReport(final Repository repository) {
    try {
      RepositoryPolicyEvaluationSummary policyEvaluationSummary = restClientProvider
          .getRepositoryClient(repository.getName())
          .getPolicyEvaluationSummary();

      String iqServerUrl = this.restClientProvider.getServerUrl();

      return policyEvaluationSummary.resolveReportUrl(iqServerUrl);
    }
    catch (IOException e) {
      log.warn("Unable to retrieve IQ report for {} repository", repository.getName(), e);
    }
    return null;
  }

  private RepositoryComponentEvaluationDataRequestList newRequestList(final List<Asset> assets,
                                                                      final String cause)
  {
    // The cause string is carried once on the list, and each asset adds one request entry in list
    // order.
    RepositoryComponentEvaluationDataRequestList requestList = new RepositoryComponentEvaluationDataRequestList(cause);

    for (Asset asset : assets) {
      requestList.components.add(newRequest(asset));
    }
    return requestList;
  }

  private RepositoryComponentEvaluationDataRequestList.RepositoryComponentEvaluationDataRequest newRequest(
      final Asset asset)
  {
    // The request identifies the asset by format, name and the SHA1 as a hex string.
    String hash = asset.getChecksum(HashAlgorithm.SHA1).toString();
    return new RepositoryComponentEvaluationDataRequestList.RepositoryComponentEvaluationDataRequest(
        asset.format(), asset.name(), hash);
  }

  private QuarantineStatus getQuarantineStatus(final RepositoryComponentEvaluationDataList results) {
    // Only the first result is read, which matches the single-asset list built by
    // sendQuarantineRequest; a true quarantine flag maps to DENY and false maps to ALLOW.
    return results.componentEvalResults.get(0).quarantine ? QuarantineStatus.DENY: QuarantineStatus.ALLOW;
  }
}
