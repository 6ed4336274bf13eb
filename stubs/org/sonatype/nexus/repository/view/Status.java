// Stand-in for the host's view response status.
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

public class Status
{
  private final boolean successful;

  private final int code;

  @Nullable
  private final String message;

  public Status(final boolean successful, final int code, @Nullable final String message) {
    this.successful = successful;
    this.code = code;
    this.message = message;
  }

  public static Status failure(final int code, @Nullable final String message) {
    return new Status(false, code, message);
  }

  public boolean isSuccessful() {
    return successful;
  }

  public int getCode() {
    return code;
  }

  @Nullable
  public String getMessage() {
    return message;
  }
}
