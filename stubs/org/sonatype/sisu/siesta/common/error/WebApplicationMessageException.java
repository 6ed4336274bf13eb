// Stand-in for the host's JAX-RS error with a plain text message as its response body.
package org.sonatype.sisu.siesta.common.error;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class WebApplicationMessageException
    extends WebApplicationException
{
  public WebApplicationMessageException(final Response.Status status, final String message) {
    super(message, Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build());
  }
}
