package com.telralix.nexus.clm.internal.migration.datastore;

import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Sets the quarantine last update timestamp of every repository with quarantine on back to the time
 * quarantine was enabled, so that its next unquarantine update asks IQ Server again for every
 * component released since then. Scheduled after startup by
 * {@link FirewallQuarantineTimestampUpgradeStep}.
 */
@Named
public class FirewallQuarantineTimestampResetTask
    extends TaskSupport
{
  private final RepositoryManager repositoryManager;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  @Inject
  public FirewallQuarantineTimestampResetTask(final RepositoryManager repositoryManager,
                                              final RepositoryAttributeStorage repositoryAttributeStorage)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
  }

  @Override
  protected Object execute() {
    for (Repository repository : repositoryManager.browse()) {
      Long quarantineEnabledTime = repositoryAttributeStorage.getQuarantineEnabledTime(repository.getName());
      if (quarantineEnabledTime != null) {
        repositoryAttributeStorage.setQuarantineLastUpdateTimestamp(repository.getName(), quarantineEnabledTime);
        log.info("Reset the quarantine last update timestamp of repository {} to {}", repository.getName(),
            quarantineEnabledTime);
      }
    }
    return null;
  }

  @Override
  public String getMessage() {
    return "Reset the firewall quarantine last update timestamps";
  }
}
