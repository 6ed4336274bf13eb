/*
 * A block response handler that claims every request and format and answers with a 403 Forbidden
 * response carrying the given message.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Fallback block response for every format: 403 Forbidden with the message.
 */
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
@Qualifier("DefaultFirewallReportHandler")
public class DefaultFirewallReportHandler
    implements FirewallReportHandler
{
  @Override
  public boolean isApplicable(final Request request, final String repositoryFormat, final String message) {
    // Ignores all three arguments, so this handler accepts every request.
    return true;
  }

  @Override
  public Response generateResponse(final Request request, final String repositoryFormat, final String message) {
    return HttpResponses.forbidden(message);
  }
}
