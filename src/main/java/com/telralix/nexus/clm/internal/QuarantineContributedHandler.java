/*
 * Post-processes repository responses to block quarantined assets. The request first passes down
 * the chain, and the status is checked only if the repository has a quarantine enabled time and
 * the response is a successful GET or HEAD for an auditable asset. A denied asset waits on the
 * repository's transaction queue for pending unquarantine updates, and a pending one waits for its
 * evaluation. The status is then reloaded from the database, and anything still not ALLOW becomes
 * a 403.
 */
package com.telralix.nexus.clm.internal;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.NotFoundException;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Evaluates quarantine status of assets and blocks requests for quarantined assets
 */
@Named
@Singleton
public class QuarantineContributedHandler
    extends ComponentSupport
    implements ContributedHandler
{

  static final String ASSET_IS_QUARANTINED_ERROR_MESSAGE = "Requested item is quarantined";

  /**
   * Bounds each wait, so a blocked request can be held for roughly 15 seconds plus the reload
   * before it is answered.
   */
  private static final int WAIT_TIMEOUT_SECONDS = 15;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final QuarantineStatusUtil quarantineStatusUtil;

  private final FirewallTransactionQueueRegistry transactionQueueRegistry;

  private final IsAssetAuditable isAssetAuditable;

  @Inject
  public QuarantineContributedHandler(final RepositoryAttributeStorage repositoryAttributeStorage,
                                      final QuarantineStatusUtil quarantineStatusUtil,
                                      final IsAssetAuditable isAssetAuditable,
                                      final FirewallTransactionQueueRegistry transactionQueueRegistry)
  {
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.quarantineStatusUtil = checkNotNull(quarantineStatusUtil);
    this.transactionQueueRegistry = checkNotNull(transactionQueueRegistry);
    this.isAssetAuditable = checkNotNull(isAssetAuditable);
  }

  @Override
  public Response handle(final Context context) throws Exception {
    // Proceeding first lets the rest of the chain produce the response, whose payload supplies the
    // asset and whose status is inspected below.
    Response response = context.proceed();

    Repository repository = context.getRepository();
    if (repositoryAttributeStorage.getQuarantineEnabledTime(repository.getName()) != null) {
      Asset asset = getAssetFromPayload(response.getPayload());

      // Only evaluate quarantine status for successful GET and HEAD requests for auditable assets in repositories
      // that have quarantine enabled
      if (("GET".equals(context.getRequest().getAction()) || "HEAD".equals(context.getRequest().getAction()))
          && response.getStatus().isSuccessful()
          && isAssetAuditable.test(asset)) {

        QuarantineStatus quarantineStatus = quarantineStatusUtil.getQuarantineStatus(repository, asset);

        // Statuses other than DENY and PENDING skip the wait but are still reloaded.
        if (!QuarantineStatus.ALLOW.equals(quarantineStatus)) {
          FirewallTransactionQueue transactionQueue = transactionQueueRegistry.getQueue(repository.getName());

          try {
            // This asset is denied, so wait for any pending unquarantine updates
            if (QuarantineStatus.DENY.equals(quarantineStatus)) {
              // The outcome of the wait is not checked; whether it finished or timed out, the
              // reload below decides.
              transactionQueue.awaitUnquarantineUpdates(WAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
            // This asset is pending evaluation, so wait for the evaluation to complete
            else if (QuarantineStatus.PENDING.equals(quarantineStatus)) {
              transactionQueue.awaitEvaluation(asset.name(), WAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
            // Reload the asset from the database to pick up any changes to the quarantine status
            quarantineStatus = quarantineStatusUtil.reloadQuarantineStatus(repository, asset);
          }
          catch (NotFoundException e) {
            // If the asset was deleted in the meantime, the reload throws and the request gets a
            // 404 instead of a 403.
            log.warn("Failed to reload quarantine status for {}. Reason: {}", asset.name(), e.getMessage());
            return HttpResponses.notFound(e.getMessage());
          }
          catch (InterruptedException e) {
            // Restores the interrupt flag. The status keeps its pre-wait value, so a DENY or
            // PENDING asset is still blocked below.
            Thread.currentThread().interrupt();
          }
        }

        // Example: an asset is PENDING before the wait and its evaluation sets DENY, so the reload
        // returns DENY and the response becomes a 403.
        if (quarantineStatus != QuarantineStatus.ALLOW) {
          log.info("Blocked serving of quarantined asset {}:{} because quarantineStatus={}",
              repository.getName(), asset.name(), quarantineStatus);
          response = HttpResponses.forbidden(ASSET_IS_QUARANTINED_ERROR_MESSAGE);
          response.getAttributes().set("USE_DISPATCHED_RESPONSE", true);
        }
      }
    }
    return response;
  }

  private Asset getAssetFromPayload(final Payload payload) {
    // Only Content payloads carry attributes; any other payload, including null, gives a null
    // asset.
    if (payload instanceof Content) {
      return ((Content) payload).getAttributes().get(Asset.class);
    }
    return null;
  }

}
