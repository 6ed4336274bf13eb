package com.telralix.nexus.clm.internal;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * Lets concurrent requests for the same key share one IQ Server call: the first caller sends the
 * request, the others wait for it to finish and then use what it stored.
 */
@Named
@Singleton
public class FirewallCooperation
    extends ComponentSupport
{
  /**
   * A request to IQ Server.
   */
  @FunctionalInterface
  public interface Request<T>
  {
    T call() throws IOException;
  }

  private final ConcurrentMap<String, CompletableFuture<Void>> inFlight = new ConcurrentHashMap<>();

  /**
   * Sends the request for the key, unless another caller is already sending one. In that case this
   * waits for it and returns the stored result read by {@code reload}; when nothing was stored (the
   * other request failed), the request is sent again.
   */
  public <T> T cooperate(final String key, final Supplier<Optional<T>> reload, final Request<T> request)
      throws IOException
  {
    while (true) {
      CompletableFuture<Void> mine = new CompletableFuture<>();
      CompletableFuture<Void> running = inFlight.putIfAbsent(key, mine);
      if (running == null) {
        try {
          return request.call();
        }
        finally {
          inFlight.remove(key, mine);
          mine.complete(null);
        }
      }

      log.debug("Waiting for the running request of {}", key);
      try {
        running.get();
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted while waiting for the request of " + key, e);
      }
      catch (ExecutionException e) {
        // The future is only ever completed normally
      }
      Optional<T> result = reload.get();
      if (result.isPresent()) {
        return result.get();
      }
    }
  }
}
