package com.telralix.nexus.clm.internal;

import java.io.IOException;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.client.HttpResponseException;

/**
 * Decides which failed firewall transactions are kept and retried later: those that failed to
 * reach IQ Server or that IQ Server could not serve for now.
 */
@Named
@Singleton
public class RetryWhitelist
{
  /**
   * I/O failures are retried (IQ Server down, unreachable or not configured yet). HTTP errors are
   * retried for server errors, authentication or permission failures (the connection may be fixed
   * later), timeouts and throttling; any other failure is not.
   */
  public boolean doRetry(final Exception e) {
    if (e instanceof HttpResponseException) {
      int status = ((HttpResponseException) e).getStatusCode();
      return status >= 500 || status == 401 || status == 403 || status == 408 || status == 429;
    }
    return e instanceof IOException;
  }
}
