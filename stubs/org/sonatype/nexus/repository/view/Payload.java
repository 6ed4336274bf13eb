// Stand-in for the host's view payload: the body of a response.
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

public interface Payload
{
  InputStream openInputStream() throws IOException;

  @Nullable
  String getContentType();
}
