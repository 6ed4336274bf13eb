package com.telralix.nexus.clm.internal.datastore;

import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataRequestList;
import com.telralix.clm.dto.model.policy.RepositoryPolicyEvaluationSummary;
import com.telralix.nexus.clm.firewall.docker.DockerManifestEvaluationService;
import com.telralix.nexus.clm.internal.QuarantineStatus;
import com.telralix.nexus.clm.internal.RestClientProvider;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Content-mode twin of {@link com.telralix.nexus.clm.internal.orient.EvaluationSender}: sends
 * assets to IQ Server for audit or quarantine and records the results on each asset only if its
 * content is unchanged. Docker assets are evaluated by the {@link DockerManifestEvaluationService}.
 */
@Named
@Singleton
public class DatastoreEvaluationSender
    extends ComponentSupport
{
  private static final String DOCKER = "docker";

  private final RestClientProvider restClientProvider;

  private final AssetAttributeStorage assetAttributeStorage;

  private final DockerManifestEvaluationService dockerManifestEvaluationService;

  @Inject
  public DatastoreEvaluationSender(
      final RestClientProvider restClientProvider,
      final AssetAttributeStorage assetAttributeStorage,
      final DockerManifestEvaluationService dockerManifestEvaluationService)
  {
    this.restClientProvider = checkNotNull(restClientProvider);
    this.assetAttributeStorage = checkNotNull(assetAttributeStorage);
    this.dockerManifestEvaluationService = checkNotNull(dockerManifestEvaluationService);
  }

  /**
   * Reports the asset to IQ Server and stores the audit timestamp on it.
   */
  public void sendAuditRequest(final Asset asset, final Repository repository, final String reason)
      throws IOException
  {
    if (isDocker(repository)) {
      dockerManifestEvaluationService.evaluate(repository, asset);
    }
    else {
      restClientProvider.getRepositoryClient(repository.getName())
          .evaluateComponents(newRequestList(repository, asset, reason));
    }
    assetAttributeStorage.setAuditTimestamp(repository, asset, System.currentTimeMillis());
  }

  /**
   * Asks IQ Server for the asset's quarantine decision and stores it on the asset. A null or empty
   * answer counts as DENY and is not stored.
   */
  public QuarantineStatus sendQuarantineRequest(final Asset asset, final Repository repository, final String reason)
      throws IOException
  {
    RepositoryComponentEvaluationDataList evaluationDataList;
    if (isDocker(repository)) {
      evaluationDataList = dockerManifestEvaluationService.evaluate(repository, asset);
    }
    else {
      evaluationDataList = restClientProvider.getRepositoryClient(repository.getName())
          .evaluateComponentWithQuarantine(newRequestList(repository, asset, reason));
    }

    if (evaluationDataList == null || evaluationDataList.isEmpty()) {
      return QuarantineStatus.DENY;
    }

    QuarantineStatus quarantineStatus =
        evaluationDataList.componentEvalResults.get(0).quarantine ? QuarantineStatus.DENY : QuarantineStatus.ALLOW;
    assetAttributeStorage.setQuarantineStatus(repository, asset, quarantineStatus, System.currentTimeMillis());
    return quarantineStatus;
  }

  /**
   * The IQ Server report of the quarantined component, or null when there is none or it cannot be
   * retrieved.
   */
  @Nullable
  public String getQuarantinedComponentReport(final Repository repository, final Asset asset) {
    try {
      return restClientProvider.getRepositoryClient(repository.getName()).getComponentReportUrl(pathname(asset));
    }
    catch (IOException e) {
      log.warn("Unable to retrieve IQ component report for {}:{}", repository.getName(), asset.path(), e);
    }
    return null;
  }

  /**
   * The IQ Server report of the repository, or null when it cannot be retrieved.
   */
  @Nullable
  public String getQuarantineReport(final Repository repository) {
    try {
      RepositoryPolicyEvaluationSummary policyEvaluationSummary = restClientProvider
          .getRepositoryClient(repository.getName())
          .getPolicyEvaluationSummary();
      return policyEvaluationSummary.resolveReportUrl(restClientProvider.getServerUrl());
    }
    catch (IOException e) {
      log.warn("Unable to retrieve IQ report for {} repository", repository.getName(), e);
    }
    return null;
  }

  /**
   * The component path as IQ Server knows it: the asset path without its leading slash.
   */
  static String pathname(final Asset asset) {
    return StringUtils.removeStart(asset.path(), "/");
  }

  private static boolean isDocker(final Repository repository) {
    return DOCKER.equals(repository.getFormat().getValue());
  }

  private RepositoryComponentEvaluationDataRequestList newRequestList(
      final Repository repository,
      final Asset asset,
      final String cause)
  {
    RepositoryComponentEvaluationDataRequestList requestList = new RepositoryComponentEvaluationDataRequestList(cause);
    requestList.components.add(new RepositoryComponentEvaluationDataRequestList.RepositoryComponentEvaluationDataRequest(
        repository.getFormat().getValue(), pathname(asset), AssetAttributeStorage.getSha1(asset)));
    return requestList;
  }
}
