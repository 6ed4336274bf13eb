/*
 * Chooses how a blocked-download message becomes a response. Each injected FirewallReportHandler
 * except the default one is asked whether it is enabled and applicable for the request, format and
 * message, and the first that says yes builds the response. If none applies, the separately
 * injected DefaultFirewallReportHandler builds it, so every call reaches a handler.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallReportManager {
  private final Map<String, FirewallReportHandler> reportHandlers;

  private final FirewallReportHandler defaultReportHandler;
  @Autowired
  public FirewallReportManager(final List<FirewallReportHandler> reportHandlers, DefaultFirewallReportHandler defaultReportHandler) {
    // The default handler's entry is dropped so it is reached only after the loop; toMap promises
    // no ordering, so if two handlers apply, list order does not decide which one wins.
    this.reportHandlers = QualifierUtil.buildQualifierBeanMap(reportHandlers).entrySet().stream().filter(entry -> !entry.getKey().equals("DefaultFirewallReportHandler")).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    this.defaultReportHandler = defaultReportHandler;
  }

  public Response generateResponse(Request request, String repositoryFormat, String message) {

    for (FirewallReportHandler handler : reportHandlers.values()) {
      if (handler.isEnabled() && handler.isApplicable(request, repositoryFormat, message)) {
        return handler.generateResponse(request, repositoryFormat, message);
      }
    }
    return defaultReportHandler.generateResponse(request, repositoryFormat, message);
  }

}
