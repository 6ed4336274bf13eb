// Stand-in for the host's HTTP response helpers.
package org.sonatype.nexus.repository.http;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;

public class HttpResponses
{
  private HttpResponses() {
  }

  public static Response notFound(@Nullable final String message) {
    return failure(404, message);
  }

  public static Response forbidden(@Nullable final String message) {
    return failure(403, message);
  }

  public static Response conflict(@Nullable final String message) {
    return failure(409, message);
  }

  public static Response gatewayTimeout(@Nullable final String message) {
    return failure(504, message);
  }

  private static Response failure(final int code, @Nullable final String message) {
    return new Response.Builder().status(Status.failure(code, message)).build();
  }
}
