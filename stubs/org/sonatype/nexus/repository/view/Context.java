// Stand-in for the host's view context: a request to a repository on its way through the handler chain.
package org.sonatype.nexus.repository.view;

import java.util.Iterator;
import java.util.List;

import org.sonatype.nexus.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class Context
{
  private final Repository repository;

  private final Request request;

  private final Iterator<Handler> handlers;

  public Context(final Repository repository, final Request request, final List<Handler> handlers) {
    this.repository = checkNotNull(repository);
    this.request = checkNotNull(request);
    this.handlers = handlers.iterator();
  }

  public Repository getRepository() {
    return repository;
  }

  public Request getRequest() {
    return request;
  }

  /**
   * Runs the next handler of the chain and returns its response.
   */
  public Response proceed() throws Exception {
    checkState(handlers.hasNext(), "End of handler chain");
    return handlers.next().handle(this);
  }
}
