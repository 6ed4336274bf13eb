/*
 * Decides whether one asset is subject to quarantine by comparing its repository's stored
 * quarantine start time with the creation time of the asset's blob.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;

import java.time.Instant;
import java.time.OffsetDateTime;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.clm.internal.QuarantineStatusUtil.CLOCK_SYNCHRONIZATION_BUFFER_MILLIS;

/**
 * An asset is quarantinable when its repository has quarantine enabled and its content was created
 * after quarantine was enabled; older assets are only audited.
 */
@Named
@Singleton
public class IsAssetQuarantinable
    extends ComponentSupport
{
  private final RepositoryAttributeStorage repositoryAttributeStorage;

  @Inject
  public IsAssetQuarantinable(final RepositoryAttributeStorage repositoryAttributeStorage) {
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
  }

  public boolean test(final Repository repository, final Asset asset) {
    Long quarantineEnabledTime = repositoryAttributeStorage.getQuarantineEnabledTime(repository.getName());
    // No stored time means quarantine was never enabled for this repository, so no asset in it is
    // quarantinable.
    if (quarantineEnabledTime == null) {
      return false;
    }
    // An asset without a blob yields null here and is then judged not quarantinable.
    OffsetDateTime blobCreated = asset.blob().map(AssetBlob::blobCreated).orElse(null);
    log.trace("Asset {} has blob created time {}, quarantine enabled time {}", asset.path(), blobCreated,
        quarantineEnabledTime);
    // The blob must be created no earlier than the enabled time plus the buffer. With quarantine
    // enabled at t ms and a buffer of b ms, a blob created at t+b is quarantinable, while one
    // created at t+b-1 is not.
    return blobCreated != null
        && !blobCreated.toInstant().isBefore(Instant.ofEpochMilli(quarantineEnabledTime + CLOCK_SYNCHRONIZATION_BUFFER_MILLIS));
  }
}
