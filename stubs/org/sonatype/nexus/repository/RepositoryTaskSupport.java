// Stand-in for the host's base class of tasks that run on one repository, named by the task's
// "repositoryName" setting.
package org.sonatype.nexus.repository;

import javax.inject.Inject;

import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskSupport;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public abstract class RepositoryTaskSupport
    extends TaskSupport
{
  public static final String REPOSITORY_NAME_FIELD_ID = "repositoryName";

  private RepositoryManager repositoryManager;

  @Inject
  public void setRepositoryManager(final RepositoryManager repositoryManager) {
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  @Override
  protected Object execute() throws Exception {
    String repositoryName = getConfiguration().getString(REPOSITORY_NAME_FIELD_ID);
    checkArgument(repositoryName != null, "Missing setting %s", REPOSITORY_NAME_FIELD_ID);
    // This stub runs on the one named repository only; the host's version also accepts * for all
    // repositories.
    Repository repository = repositoryManager.get(repositoryName);
    checkArgument(repository != null, "Repository not found: %s", repositoryName);
    execute(repository);
    return null;
  }

  protected abstract void execute(Repository repository);
}
