/*
 * Contract for turning a blocked-download message into a response for a request and format; a
 * handler is enabled unless it overrides isEnabled.
 */
package com.telralix.nexus.clm.internal.datastore;

import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;

public interface FirewallReportHandler {
  default boolean isEnabled() {
    return true;
  }

  boolean isApplicable(Request request, String repositoryFormat, String message);

  Response generateResponse(Request request, String repositoryFormat, String message);

}
