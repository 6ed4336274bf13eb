/*
 * Drives a FirewallContributedHandler, built from mocks and a few real collaborators, through
 * handle() and checks the quarantine, release, block-message, report-rendering and audit rules.
 * Each Context's only downstream handler returns a fixed 200 Response whose content carries the
 * asset. The asset's "firewall" attributes are the shared firewall map, so a test changes the
 * stored status and evaluated hash by writing to that map between calls. The sender, updater and
 * custom-message mocks decide outcomes and text, and assertSame on the stored response shows the
 * handler passed it through unchanged.
 */
package com.telralix.nexus.clm.internal.datastore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.firewall.docker.DockerManifestEvaluationService;
import com.telralix.nexus.clm.internal.FirewallCooperation;
import com.telralix.nexus.clm.internal.IQErrorManager;
import com.telralix.nexus.clm.internal.IsAssetAuditable;
import com.telralix.nexus.clm.internal.QuarantineStatus;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;
import com.telralix.nexus.clm.vulnerability.service.CustomQuarantineMessageService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

/**
 * The rules of {@link FirewallContributedHandler} behind quarantine, audit, release and docker evaluation: which
 * stored status is trusted, the shapes of the block message and the handler that renders it.
 */
class FirewallContributedHandlerTest
{
  /**
   * Text every expected block message and problem body must contain.
   */
  private static final String BLOCK = "Requested item is quarantined";

  private final RepositoryAttributeStorage repositoryAttributes = mock(RepositoryAttributeStorage.class);

  private final IsAssetQuarantinable quarantinable = mock(IsAssetQuarantinable.class);

  private final DatastoreEvaluationSender sender = mock(DatastoreEvaluationSender.class);

  private final UnquarantinedComponentsUpdater updater = mock(UnquarantinedComponentsUpdater.class);

  private final CustomQuarantineMessageService customMessage = mock(CustomQuarantineMessageService.class);

  private final ClmConnector clmConnector = mock(ClmConnector.class);

  /**
   * The asset's "firewall" attribute is this very map object, so entries put here between requests
   * are what the handler reads as stored status, evaluated hash and audit timestamp.
   */
  private final Map<String, Object> firewall = new HashMap<>();

  private FirewallContributedHandler handler;

  private FluentAsset asset;

  private Response stored;

  /**
   * Defaults make every asset auditable and quarantinable with audit enabled; a test overrides
   * quarantinable to reach the audit-only path.
   */
  @BeforeEach
  void setUp() {
    IsAssetAuditable auditable = mock(IsAssetAuditable.class);
    when(auditable.test(anyString(), any(Asset.class))).thenReturn(true);
    when(repositoryAttributes.isAuditEnabled(anyString())).thenReturn(true);
    when(quarantinable.test(any(), any())).thenReturn(true);
    // The same default handler is both in the list and the fallback, and the RFC9457 handler is
    // enabled, so conda blocks come back as problem JSON while npm blocks are a status message
    // only.
    DefaultFirewallReportHandler defaultHandler = new DefaultFirewallReportHandler();
    handler = new FirewallContributedHandler(repositoryAttributes, new AssetAttributeStorage(), auditable,
        quarantinable, new FirewallCooperation(), sender, updater, new IQErrorManager(), customMessage, clmConnector,
        new FirewallReportManager(List.of(defaultHandler, new RFC9457FirewallReportHandler(true)), defaultHandler),
        mock(DockerManifestEvaluationService.class));
    asset = asset("/a/b.tgz", firewall);
    stored = stored(asset);
  }

  /**
   * The checksum sha1 is "sha-new", so a stored evaluated-hash of "sha-new" matches the current
   * content and "sha-old" does not.
   */
  private static FluentAsset asset(final String path, final Map<String, Object> firewall) {
    Map<String, Object> attributes = new HashMap<>(Map.of("checksum", new HashMap<>(Map.of("sha1", "sha-new")),
        "firewall", firewall));
    OffsetDateTime created = OffsetDateTime.now();
    FluentAsset asset = mock(FluentAsset.class);
    when(asset.path()).thenReturn(path);
    when(asset.attributes()).thenReturn(new NestedAttributesMap(attributes));
    // The blob stub answers its single abstract method with the creation time taken above.
    when(asset.blob()).thenReturn(Optional.of((AssetBlob) () -> created));
    return asset;
  }

  /**
   * The content attribute keyed by Asset's class name ties the downstream response back to its
   * asset.
   */
  private static Response stored(final FluentAsset asset) {
    Content content = new Content(new StringPayload("bytes", null));
    content.getAttributes().set(Asset.class.getName(), asset);
    return new Response.Builder().status(new Status(true, 200, null)).payload(content).build();
  }

  /**
   * The deep-stubbed facet finds the asset by its path, and the format string chooses the docker
   * path and the report renderer.
   */
  private static Context context(final String format, final FluentAsset asset, final Response stored) {
    Repository repository = mock(Repository.class);
    ContentFacet facet = mock(ContentFacet.class, RETURNS_DEEP_STUBS);
    when(facet.assets().path(asset.path()).find()).thenReturn(Optional.of(asset));
    when(repository.facet(ContentFacet.class)).thenReturn(facet);
    when(repository.getName()).thenReturn("repo");
    when(repository.getFormat()).thenReturn(new Format(format));
    return new Context(repository, new Request("GET"), List.of(context -> stored));
  }

  private Response get(final String format) throws Exception {
    return handler.handle(context(format, asset, stored));
  }

  @Test
  void trustsOnlyAStatusStoredForTheCurrentContent() throws Exception {
    firewall.putAll(Map.of("evaluated-hash", "sha-old", "quarantine-status", "ALLOW"));
    when(sender.sendQuarantineRequest(any(), any(), anyString())).thenReturn(QuarantineStatus.ALLOW);
    assertSame(stored, get("npm"));
    verify(sender).sendQuarantineRequest(any(), any(), anyString());

    firewall.putAll(Map.of("evaluated-hash", "sha-new", "quarantine-status", "DENY"));
    assertEquals(403, get("npm").getStatus().getCode());
    verify(updater).requestAndUpdateUnquarantinedComponents(any());

    firewall.put("quarantine-status", "ALLOW");
    assertSame(stored, get("npm"));
    verify(sender).sendQuarantineRequest(any(), any(), anyString());
  }

  @Test
  void updatesTwoDeniedDockerImagesOfOneRepositoryEachAtTheSameTime() throws Exception {
    firewall.putAll(Map.of("evaluated-hash", "sha-new", "quarantine-status", "DENY"));
    FluentAsset other = asset("/a/c.tgz", new HashMap<>(firewall));
    Context first = context("docker", asset, stored);
    Context second = context("docker", other, stored(other));
    // Each image's evaluation releases it only once the other one is being evaluated as well
    CountDownLatch bothEvaluated = new CountDownLatch(2);
    // Argument 1 is the asset; each answer counts itself, waits up to five seconds for the other,
    // then marks only its own asset ALLOW, after which a 200 is expected.
    doAnswer(call -> {
      bothEvaluated.countDown();
      bothEvaluated.await(5, TimeUnit.SECONDS);
      call.<Asset>getArgument(1).attributes().child("firewall").set("quarantine-status", "ALLOW");
      return null;
    }).when(updater).requestAndUpdateUnquarantinedDockerComponent(any(), any());
    ExecutorService executor = Executors.newFixedThreadPool(2);
    Future<Response> firstResponse = executor.submit(() -> handler.handle(first));
    Future<Response> secondResponse = executor.submit(() -> handler.handle(second));
    assertEquals(200, firstResponse.get().getStatus().getCode());
    assertEquals(200, secondResponse.get().getStatus().getCode());
    executor.shutdown();
  }

  @Test
  void blockMessageHasTheLinkAndTheCustomMessageWhenThereAreSome() throws Exception {
    when(sender.sendQuarantineRequest(any(), any(), anyString())).thenReturn(QuarantineStatus.DENY);
    assertEquals("-------------------->>> " + BLOCK + " <<<--------------------", get("npm").getStatus().getMessage());

    when(customMessage.getCustomQuarantineMessage()).thenReturn("Ask");
    assertEquals("Ask -------------------->>> " + BLOCK + " <<<--------------------", get("npm").getStatus().getMessage());

    when(sender.getQuarantineReport(any())).thenReturn("http://iq/repo");
    assertEquals("Ask -------------------->>> " + BLOCK + " -------------------->>> FOR DETAILS SEE ------>>> "
        + "http://iq/repo <<<------", get("npm").getStatus().getMessage());
  }

  @Test
  void rendersTheBlockAsProblemJsonForCondaUnlessDisabled() throws Exception {
    when(sender.sendQuarantineRequest(any(), any(), anyString())).thenReturn(QuarantineStatus.DENY);
    Response response = get("conda");
    assertEquals(403, response.getStatus().getCode());
    assertEquals("application/problem+json", response.getHeaders().entries().get("Content-Type"));
    String body = new String(response.getPayload().openInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(new ObjectMapper().readTree(body).get("detail").asText().contains(BLOCK), body);
    DefaultFirewallReportHandler defaultHandler = new DefaultFirewallReportHandler();
    FirewallReportManager disabled = new FirewallReportManager(
        List.of(defaultHandler, new RFC9457FirewallReportHandler(false)), defaultHandler);
    assertEquals(null, disabled.generateResponse(new Request("GET"), "maven2", BLOCK).getPayload());
  }

  @Test
  void auditsANewAssetOnlyOnceAndNeverChangesTheResponse() throws Exception {
    when(quarantinable.test(any(), any())).thenReturn(false);
    when(repositoryAttributes.getAuditTimestamp("repo")).thenReturn(System.currentTimeMillis() + 60_000);
    assertSame(stored, get("npm"));
    verifyNoInteractions(sender);

    when(repositoryAttributes.getAuditTimestamp("repo")).thenReturn(0L);
    doThrow(new IOException("down")).when(sender).sendAuditRequest(any(), any(), anyString());
    assertSame(stored, get("npm"));
    verify(sender).sendAuditRequest(any(), any(), anyString());

    firewall.putAll(Map.of("evaluated-hash", "sha-new", "auditAssetTimestamp", "1"));
    assertSame(stored, get("npm"));
    verify(sender).sendAuditRequest(any(), any(), anyString());
    verify(sender, never()).sendQuarantineRequest(any(), any(), anyString());
  }
}
