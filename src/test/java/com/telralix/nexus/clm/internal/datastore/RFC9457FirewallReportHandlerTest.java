package com.telralix.nexus.clm.internal.datastore;

import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RFC9457FirewallReportHandlerTest
{
  private final RFC9457FirewallReportHandler handler = new RFC9457FirewallReportHandler(true);

  @Test
  void answersMavenBlockWithProblemJson() throws Exception {
    assertTrue(handler.isApplicable(null, "maven2", "blocked"));
    assertTrue(handler.isApplicable(null, "conda", "blocked"));
    assertFalse(handler.isApplicable(null, "npm", "blocked"));

    Response response = handler.generateResponse((Request) null, "maven2", "Requested item is quarantined");

    assertEquals(403, response.getStatus().getCode());
    assertFalse(response.getStatus().isSuccessful());
    assertEquals("application/problem+json", response.getHeaders().entries().get("Content-Type"));
    assertEquals("application/problem+json", response.getPayload().getContentType());
    JsonNode body = new ObjectMapper().readTree(
        new String(response.getPayload().openInputStream().readAllBytes(), StandardCharsets.UTF_8));
    assertEquals(403, body.get("status").asInt());
    assertEquals("Requested item is quarantined", body.get("detail").asText());
    assertTrue(body.has("title"));
  }
}
