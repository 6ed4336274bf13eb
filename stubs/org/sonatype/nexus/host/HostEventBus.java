// Stand-in for the host's event bus: one Guava bus pair for both event APIs; subscriber failures are logged.
package org.sonatype.nexus.host;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.events.Asynchronous;
import org.sonatype.nexus.thread.NexusThreadFactory;

/**
 * Subscribers marked {@link Asynchronous} get their events on the bus's own thread; all others in the posting
 * thread. A subscriber that throws never fails the poster: the failure is logged.
 */
public class HostEventBus
    extends ComponentSupport
    implements EventManager, org.sonatype.sisu.goodies.eventbus.EventBus
{
  private final ExecutorService asyncExecutor =
      Executors.newSingleThreadExecutor(new NexusThreadFactory("host", "events", Thread.NORM_PRIORITY, true));

  private final EventBus syncBus = new EventBus(this::handleException);

  private final EventBus asyncBus = new AsyncEventBus(asyncExecutor, this::handleException);

  @Override
  public void register(final Object subscriber) {
    if (subscriber instanceof Asynchronous) {
      asyncBus.register(subscriber);
    }
    else {
      syncBus.register(subscriber);
    }
  }

  @Override
  public void post(final Object event) {
    log.debug("Posting {}", event);
    syncBus.post(event);
    asyncBus.post(event);
  }

  /**
   * Stops the thread of the asynchronous subscribers.
   */
  public void shutdown() {
    asyncExecutor.shutdown();
  }

  private void handleException(final Throwable exception, final SubscriberExceptionContext context) {
    log.warn("Subscriber {}.{} failed on event {}", context.getSubscriber().getClass().getName(),
        context.getSubscriberMethod().getName(), context.getEvent(), exception);
  }
}
