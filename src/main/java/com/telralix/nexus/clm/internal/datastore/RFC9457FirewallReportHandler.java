/*
 * Renders blocked-download messages for maven2 and conda repositories as an RFC 9457
 * problem-details JSON body with status 403. FirewallReportManager checks isEnabled and
 * isApplicable before calling generateResponse. Applicability depends only on the format, and the
 * nexus.firewall.RFC9457.enabled property, true by default, switches the handler off.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
@Qualifier("RFC9457FirewallReportHandler")
public class RFC9457FirewallReportHandler implements FirewallReportHandler {
  private static final ObjectMapper objectMapper = new ObjectMapper();

  private static final Logger log = LoggerFactory.getLogger(RFC9457FirewallReportHandler.class);

  private final boolean enabled;

  // Contains a set of repository formats that support the REST/RFC9457 response
  // If additional formats need to be included in response, they can be added below
  private final Set<String> applicableFormats = Set.of(
      "maven2",
      "conda");

  @Autowired
  public RFC9457FirewallReportHandler(@Value("${nexus.firewall.RFC9457.enabled:true}") final boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  public boolean isApplicable(Request request, String repositoryFormat, String message) {
    return applicableFormats.contains(repositoryFormat);
  }

  public Response generateResponse(Request request, String repositoryFormat, String message) {
    final int statusCode = 403;
    // The message becomes the status reason phrase as well as the JSON detail field.
    final Response.Builder responseBuilder = new Response.Builder()
        .status(Status.failure(statusCode, message));

    try {
      // generatePayload runs before any builder call in this chain, so if serialization fails,
      // neither payload nor headers are set and the client gets a bare 403 with only the status
      // message.
      responseBuilder.payload(generatePayload(statusCode, message))
          .header("Content-Type", "application/problem+json")
          .header("Accept", "application/json, application/problem+json");
    }
    catch (JsonProcessingException e) {
      log.error("Failed to generate RFC9457 response", e);
    }

    return responseBuilder.build();
  }

  StringPayload generatePayload(int statusCode, String message) throws JsonProcessingException {
    RFC9457Message rfc9457Message = new RFC9457Message();
    rfc9457Message.setStatus(statusCode);
    rfc9457Message.setTitle("Sonatype Firewall Report");
    rfc9457Message.setDetail(message);

    // Jackson serializes through the public getters, so for message M the body holds status 403,
    // the fixed title and detail M.
    return new StringPayload(objectMapper.writeValueAsString(rfc9457Message), "application/problem+json");
  }

  /**
   * Used only as the serialization target; its getters define the three JSON fields.
   */
  private static class RFC9457Message {
    private int status;
    private String title;
    private String detail;
    public RFC9457Message() {
    }

    public int getStatus() {
      return status;
    }

    public void setStatus(int status) {
      this.status = status;
    }

    public void setDetail(String detail) {
      this.detail = detail;
    }

    public String getTitle() {
      return title;
    }

    public String getDetail() {
      return detail;
    }

    public void setTitle(String title) {
      this.title = title;
    }
  }
}
