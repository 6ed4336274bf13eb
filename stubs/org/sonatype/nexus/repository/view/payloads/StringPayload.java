// Stand-in for the host's text payload.
package org.sonatype.nexus.repository.view.payloads;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Payload;

import static com.google.common.base.Preconditions.checkNotNull;

public class StringPayload
    implements Payload
{
  private final byte[] content;

  @Nullable
  private final String contentType;

  public StringPayload(final String content, @Nullable final String contentType) {
    this.content = checkNotNull(content).getBytes(StandardCharsets.UTF_8);
    this.contentType = contentType;
  }

  @Override
  public InputStream openInputStream() {
    return new ByteArrayInputStream(content);
  }

  @Override
  @Nullable
  public String getContentType() {
    return contentType;
  }
}
