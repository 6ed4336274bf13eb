// Stand-in for the host's content payload: a payload with attributes (the stored asset among them).
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.AttributesMap;

import static com.google.common.base.Preconditions.checkNotNull;

public class Content
    implements Payload
{
  private final Payload payload;

  private final AttributesMap attributes = new AttributesMap();

  public Content(final Payload payload) {
    this.payload = checkNotNull(payload);
  }

  @Override
  public InputStream openInputStream() throws IOException {
    return payload.openInputStream();
  }

  @Override
  @Nullable
  public String getContentType() {
    return payload.getContentType();
  }

  public AttributesMap getAttributes() {
    return attributes;
  }
}
