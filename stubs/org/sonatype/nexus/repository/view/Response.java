// Stand-in for the host's view response.
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.AttributesMap;

import static com.google.common.base.Preconditions.checkNotNull;

public class Response
{
  private final Status status;

  private final Headers headers;

  @Nullable
  private final Payload payload;

  private final AttributesMap attributes = new AttributesMap();

  private Response(final Status status, final Headers headers, @Nullable final Payload payload) {
    this.status = checkNotNull(status);
    this.headers = headers;
    this.payload = payload;
  }

  public Status getStatus() {
    return status;
  }

  public Headers getHeaders() {
    return headers;
  }

  @Nullable
  public Payload getPayload() {
    return payload;
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  public static class Builder
  {
    private Status status;

    private final Headers headers = new Headers();

    private Payload payload;

    public Builder status(final Status status) {
      this.status = status;
      return this;
    }

    public Builder header(final String name, final String value) {
      headers.set(name, value);
      return this;
    }

    public Builder payload(@Nullable final Payload payload) {
      this.payload = payload;
      return this;
    }

    public Response build() {
      return new Response(status, headers, payload);
    }
  }
}
