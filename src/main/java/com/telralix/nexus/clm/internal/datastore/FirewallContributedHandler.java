/*
 * Checks downloads against the firewall after the rest of the handler chain has built a response.
 * Only successful GET or HEAD responses whose payload carries an Asset are examined, and only for
 * an auditable asset in a repository with audit enabled. For quarantinable assets, the quarantine
 * status is fetched or refreshed from the remote server when the stored one is missing or DENY,
 * and any result other than ALLOW replaces the response with a blocked message rendered by
 * FirewallReportManager. Other assets are sent for audit, and any server failure is recorded per
 * repository in IQErrorManager. Every server call goes through FirewallCooperation with a string
 * key, a reload of stored state and the request action.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;
import com.telralix.nexus.clm.firewall.docker.DockerEvaluationIllegalStateException;
import com.telralix.nexus.clm.firewall.docker.DockerManifestEvaluationService;
import com.telralix.nexus.clm.internal.FirewallCooperation;
import com.telralix.nexus.clm.internal.IQErrorManager;
import com.telralix.nexus.clm.internal.IsAssetAuditable;
import com.telralix.nexus.clm.internal.QuarantineStatus;
import com.telralix.nexus.clm.vulnerability.service.CustomQuarantineMessageService;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallContributedHandler
    extends ComponentSupport
    implements ContributedHandler
{
  /**
   * Shared by all four variants of the blocked message built in maybeAddReportLink.
   */
  static final String ASSET_IS_QUARANTINED_ERROR_MESSAGE = "Requested item is quarantined";

  /**
   * The single %s is filled with the exception message when fail-open mode is off.
   */
  static final String IQ_SERVER_ERROR_MSG = "Can't obtain the quarantine status due to the error: %s. See " +
      "nexus.log for more details or contact your Nexus Repository Manager administrator.";

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final AssetAttributeStorage assetAttributeStorage;

  /**
   * Tested with the format value and the asset to decide whether the asset is checked at all.
   */
  private final IsAssetAuditable isAssetAuditable;

  /**
   * Splits checked assets into the quarantine path and the audit-only path.
   */
  private final IsAssetQuarantinable isAssetQuarantinable;

  /**
   * Wraps each server request with a key and a supplier that reloads stored state; see
   * sendQuarantineRequest.
   */
  private final FirewallCooperation cooperation;

  private final DatastoreEvaluationSender evaluationSender;

  private final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater;

  /**
   * Holds error state per repository: it is reset before a server request and appended to on
   * failure.
   */
  private final IQErrorManager iqErrorManager;

  private final CustomQuarantineMessageService customMessageService;

  /**
   * Only its fail-open flag is read, to decide whether an error blocks the download.
   */
  private final ClmConnector clmConnector;

  /**
   * Turns a blocked-message string into the response for the repository format.
   */
  private final FirewallReportManager firewallReportManager;

  private final DockerManifestEvaluationService dockerManifestEvaluationService;

  @Autowired
  public FirewallContributedHandler(
      final RepositoryAttributeStorage repositoryAttributeStorage,
      final AssetAttributeStorage assetAttributeStorage,
      final IsAssetAuditable isAssetAuditable,
      final IsAssetQuarantinable isAssetQuarantinable,
      final FirewallCooperation cooperation,
      final DatastoreEvaluationSender evaluationSender,
      final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater,
      final IQErrorManager iqErrorManager,
      final CustomQuarantineMessageService customMessageService,
      final ClmConnector clmConnector,
      final FirewallReportManager firewallReportManager,
      final DockerManifestEvaluationService dockerManifestEvaluationService)
  {
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.assetAttributeStorage = checkNotNull(assetAttributeStorage);
    this.isAssetAuditable = checkNotNull(isAssetAuditable);
    this.isAssetQuarantinable = checkNotNull(isAssetQuarantinable);
    this.cooperation = checkNotNull(cooperation);
    this.evaluationSender = checkNotNull(evaluationSender);
    this.unquarantinedComponentsUpdater = checkNotNull(unquarantinedComponentsUpdater);
    this.iqErrorManager = checkNotNull(iqErrorManager);
    this.customMessageService = checkNotNull(customMessageService);
    this.clmConnector = checkNotNull(clmConnector);
    this.firewallReportManager = firewallReportManager;
    this.dockerManifestEvaluationService = checkNotNull(dockerManifestEvaluationService);
  }

  @Override
  public Response handle(final Context context) throws Exception {
    // Downstream handlers run first so the payload exists to inspect; non-GET/HEAD or unsuccessful
    // responses are returned unchanged.
    Response response = context.proceed();

    String action = context.getRequest().getAction();

    // Return if it is not a GET or HEAD request or the response is unsuccessful
    if (!("GET".equals(action) || "HEAD".equals(action)) || !response.getStatus().isSuccessful()) {
      return response;
    }

    // Obtain asset to check Quarantine or audit status
    Asset asset = getAssetFromPayload(response.getPayload());

    // A null asset (the payload is not Content) skips every check and the downstream response is
    // served.
    Repository repository = context.getRepository();
    String repositoryFormat = repository.getFormat().getValue();

    // Only auditable assets in repositories with audit enabled are checked
    if (asset != null && repositoryAttributeStorage.isAuditEnabled(repository.getName())
        && isAssetAuditable.test(repositoryFormat, asset)) {
      // Only this branch can replace the response; the audit path leaves it as is.
      if (isAssetQuarantinable.test(repository, asset)) {
        response = processQuarantineStatus(response, asset, repository, context.getRequest());
      } else {
        checkAuditStatus(repository, asset);
      }
    }

    return response;
  }


  private Response processQuarantineStatus(
      final Response response,
      final Asset asset,
      final Repository repository,
      final Request request)
  {
    checkNotNull(asset);

    QuarantineStatus quarantineStatus;
    // Starts as the downstream response, so an ALLOW status, or a failure in fail-open mode,
    // serves the asset normally.
    Response responseToReturn = response;
    try {
      quarantineStatus = checkQuarantineStatus(repository, asset);
      // Any result other than ALLOW, including null from checkQuarantineStatus, takes the blocked
      // branch.
      if (quarantineStatus != QuarantineStatus.ALLOW) {
        log.info(
            "Blocked serving of quarantined asset {}:{} because quarantineStatus={}",
            repository.getName(), asset.path(), quarantineStatus);
        // The blocked response replaces the downstream one entirely, so the asset content is not
        // served.
        responseToReturn = maybeAddReportLink(repository, asset, request);
        // Both markers are set on the replacement response for the surrounding view layer; this
        // class only sets them.
        responseToReturn.getAttributes().set("USE_DISPATCHED_RESPONSE", true);
        responseToReturn.getHeaders().set("BYPASS_HTTP_ERRORS", "true");
      }
    }
    catch (RuntimeException | IOException e) {
      String errorMessage = String.format(
          "Could not get latest quarantine status for asset %s:%s: %s",
          repository.getName(), asset.path(), e.getMessage());
      // The stack trace is attached only when debug logging is on; otherwise null is passed as the
      // extra argument.
      log.warn(errorMessage, log.isDebugEnabled() ? e : null);
      iqErrorManager.addErrorMessage(repository.getName(), e);
      // In fail-open mode the downstream response is kept and the asset is served despite the
      // error.
      if (!clmConnector.isFailOpenModeEnabled()) {
        String errorMsg = String.format(IQ_SERVER_ERROR_MSG, e.getMessage());
        // DockerEvaluationIllegalStateException maps to 409 Conflict, and every other caught
        // exception maps to 504 Gateway Timeout.
        responseToReturn = e instanceof DockerEvaluationIllegalStateException ?
                HttpResponses.conflict(errorMsg) :
                HttpResponses.gatewayTimeout(errorMsg);
      }
    }

    return responseToReturn;
  }

  /**
   * Combines an optional report link and an optional custom message into one of four texts, then
   * passes the text and format on so a format-specific handler can shape the response.
   */
  private Response maybeAddReportLink(final Repository repository, final Asset asset, final Request request) {
    String reportLink;
    if ("docker".equals(repository.getFormat().getValue())) {
      // Docker links come from the manifest evaluation; other formats try a component report
      // first.
      reportLink = dockerManifestEvaluationService.getEvaluationReportUrl(repository, asset);
    } else {
      reportLink = evaluationSender.getQuarantinedComponentReport(repository, asset);
      if (reportLink == null) {
        // This is the fallback to the repository-wide report, which may also be null.
        reportLink = evaluationSender.getQuarantineReport(repository);
      }
    }
    String customMessage = customMessageService.getCustomQuarantineMessage();
    String repositoryFormat = repository.getFormat().getValue();
    // With custom message M and link L, the text reads M, the quarantined message, then L between
    // arrow markers; with neither, only the quarantined message is left.
    if (reportLink != null && customMessage != null) {
      return buildErrorResponse(repositoryFormat, String.format("%s -------------------->>> %s " +
           "-------------------->>> FOR DETAILS SEE ------>>> %s <<<------", customMessage, ASSET_IS_QUARANTINED_ERROR_MESSAGE, reportLink), request);
    }
    else if (reportLink != null) {
      return buildErrorResponse(repositoryFormat, String.format("-------------------->>> %s -------------------->>> " +
          "FOR DETAILS SEE ------>>> %s <<<------", ASSET_IS_QUARANTINED_ERROR_MESSAGE, reportLink), request);
    }
    else if (customMessage != null) {
      return buildErrorResponse(repositoryFormat, String.format("%s -------------------->>> %s <<<--------------------", customMessage, ASSET_IS_QUARANTINED_ERROR_MESSAGE), request);
    }

    return buildErrorResponse(repositoryFormat, String.format("-------------------->>> %s <<<--------------------", ASSET_IS_QUARANTINED_ERROR_MESSAGE), request);
  }

  private Response buildErrorResponse(String repositoryFormat, String message, Request request) {
    return firewallReportManager.generateResponse(request, repositoryFormat, message);
  }

  @Nullable
  private Asset getAssetFromPayload(final Payload payload) {
    if (payload instanceof Content) {
      // The Asset travels as a typed attribute of the Content payload; any other payload type
      // yields null.
      return ((Content) payload).getAttributes().get(Asset.class);
    }

    return null;
  }

  /**
   * Checks the quarantine status of the asset.
   */
  @Nullable
  private QuarantineStatus checkQuarantineStatus(
      final Repository repository,
      final Asset asset) throws IOException
  {
    // The stored status is read without contacting the server, and ALLOW returns at once, so
    // allowed assets never trigger a request or an error reset.
    QuarantineStatus quarantineStatus = assetAttributeStorage.getQuarantineStatus(asset);

    // If the asset is listed as allowed, then they are clear to download, or upload!
    if (quarantineStatus == QuarantineStatus.ALLOW) {
      return quarantineStatus;
    }

    String repositoryName = repository.getName();
    // Clears earlier errors before a possible server call; processQuarantineStatus records a new
    // one if this attempt fails.
    iqErrorManager.reset(repositoryName);

    // If the asset does not have a quarantine status, then send a request for a quarantine report
    if (quarantineStatus == null) {
      quarantineStatus = sendQuarantineRequest(repository, asset);
    }
    // If the asset has a DENY status, then send a request to see if there is an updated status
    // Ultimately, blocking the download or upload if it is still denied.
    else if (quarantineStatus == QuarantineStatus.DENY) {
      quarantineStatus = sendUnquarantineRequest(repository, asset);
    }

    // A stored status other than null, ALLOW or DENY is returned as stored, without a request.
    return quarantineStatus;
  }

  /**
   * Sends a quarantine report request to IQ server and returns the quarantine status when the report is ready.
   */
  private QuarantineStatus sendQuarantineRequest(final Repository repository, final Asset asset) throws IOException {
    // The key has the form repository:path; the first supplier reloads the stored status, and the
    // second sends the new_component quarantine request whose result is returned.
    return cooperation.cooperate(
        repository.getName() + ":" + asset.path(),
        () -> Optional.ofNullable(assetAttributeStorage.reloadQuarantineStatus(repository, asset)),
        () -> evaluationSender.sendQuarantineRequest(asset, repository, "new_component"));
  }

  /**
   * Sends an unquarantined components request to IQ server and returns the quarantine status of the asset when the
   * report is ready.
   */
  @Nullable
  private QuarantineStatus sendUnquarantineRequest(final Repository repository, final Asset asset) throws IOException {
    // For non-Docker formats the key is the repository name alone, because the update covers the
    // whole repository; a Docker update covers one asset, so its key adds the path. The status is
    // reloaded afterwards so the result reflects the update.
    boolean docker = repository.getFormat().getValue().equals("docker");
    return cooperation.cooperate(
        docker ? repository.getName() + ":" + asset.path() : repository.getName(),
        () -> Optional.ofNullable(assetAttributeStorage.reloadQuarantineStatus(repository, asset)),
        () -> {
          if (docker) {
            unquarantinedComponentsUpdater.requestAndUpdateUnquarantinedDockerComponent(repository, asset);
          } else {
            unquarantinedComponentsUpdater.requestAndUpdateUnquarantinedComponents(repository);
          }
          return assetAttributeStorage.reloadQuarantineStatus(repository, asset);
        });
  }

  /**
   * Skips assets that already have an audit timestamp; otherwise the repository's own audit
   * timestamp, if any, decides whether this asset is audited.
   */
  private void checkAuditStatus(final Repository repository, final Asset asset) {
    Long auditTimestamp = assetAttributeStorage.getAuditTimestamp(asset);
    if (auditTimestamp == null) {
      // if it is one-time auditable repository (ex: proxy repo): do not audit if blob created timestamp is before auditTimestamp from repo
      String repositoryName = repository.getName();
      Long repositoryAuditTimestamp = repositoryAttributeStorage.getAuditTimestamp(repositoryName);
      // With no repository timestamp, every asset lacking its own audit timestamp is audited.
      if (repositoryAuditTimestamp != null) {
        // The epoch-millisecond value is made an OffsetDateTime to compare with the blob time;
        // isBefore compares instants, so the system zone does not change the outcome.
        OffsetDateTime repositoryAuditOffsetTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(repositoryAuditTimestamp), ZoneId.systemDefault());
        OffsetDateTime blobCreatedTime = asset.blob().map(AssetBlob::blobCreated).orElse(null);
        // A missing blob also skips the audit. Example: with a repository timestamp of 10:00, a
        // blob created at 09:30 is skipped, and one created at 10:00 or 10:30 is audited.
        if (blobCreatedTime == null || blobCreatedTime.isBefore(repositoryAuditOffsetTime)) {
          return;
        }
      }

      try {
        iqErrorManager.reset(repositoryName);
        sendAuditRequest(repository, asset);
      }
      catch (RuntimeException | IOException e) {
        log.warn(
            "Problem notifying IQ server of proxied asset {}:{}: {}",
            repository.getName(), asset.path(), e.getMessage(), log.isDebugEnabled() ? e : null);
        // Audit failures are only logged and recorded; unlike the quarantine path, they never
        // change the response.
        iqErrorManager.addErrorMessage(repositoryName, e);
      }
    }
  }

  /**
   * Sends request to IQ server to gather audit report using the given asset.
   */
  private void sendAuditRequest(final Repository repository, final Asset asset) throws IOException {
    // The reload supplier looks for an audit timestamp; the send action returns null, and
    // cooperate's return value is not used here.
    cooperation.cooperate(
        repository.getName() + ":" + asset.path(),
        () -> Optional.ofNullable(assetAttributeStorage.reloadAuditTimestamp(repository, asset)),
        () -> {
          evaluationSender.sendAuditRequest(asset, repository, "new_component");
          return null;
        });
  }
}
