/*
 * Checks that report bundles extracted by WebServerManagerImpl and served by
 * HealthCheckSummaryResource stay inside their folder, and how UrlServiceImpl builds RHC URLs from
 * config and licence values. Bundles are zips built in memory by zip(), and every server's folder
 * is the temporary directory.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;
import com.telralix.nexus.plugins.healthcheck.service.impl.UrlServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.WebServerManagerImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.WebServerServiceImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.mime.MimeSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Report bundles and their paths, and the RHC URLs.
 */
class ReportAndUrlRulesTest
{
  @TempDir
  Path work;

  @Test
  void reportPathsStayInsideTheReportFolder() throws Exception {
    WebServerManagerImpl servers =
        new WebServerManagerImpl(() -> new WebServerServiceImpl(new MimeSupport()), path -> work.toFile());
    WebServerService server = servers.addWebServer("r");
    // A bundle with a root file and a subfolder page extracts; an entry with "../" fails with
    // IOException, and a content path stepping out of its subfolder gives null.
    server.extractBundle(zip("report.properties", "summary/summary.html"));
    assertTrue(server.bundleExists());
    assertThrows(IOException.class, () -> server.extractBundle(zip("../outside.txt")));
    assertNull(server.getContentItem("summary/../report.properties"));

    HealthCheckSummaryResource resource = new HealthCheckSummaryResource(servers);
    HttpServletResponse response = mock(HttpServletResponse.class);
    // Traversal, a missing file and an unknown server name all end in 404.
    for (String[] get : new String[][] { { "r", "v1/../../report.properties" }, { "r", "v1/nothing.html" },
        { "other", "v1/summary.html" } }) {
      WebApplicationException e = assertThrows(WebApplicationException.class,
          () -> resource.loadContent(get[0], get[1], null, response));
      assertEquals(Response.Status.NOT_FOUND.getStatusCode(), e.getResponse().getStatus());
    }
  }

  @Test
  void rhcUrlsCarryEncodedSegmentsTimestampAndLicence() throws Exception {
    ConfigService config = mock(ConfigService.class);
    when(config.getInsightUrl()).thenReturn("http://rhc");
    LicenseService license = mock(LicenseService.class);
    when(license.getLicenseId()).thenReturn("L1");
    UrlServiceImpl urls = new UrlServiceImpl(config, license);

    // The node id's slash is encoded as %2F, and the query carries a timestamp then the licence
    // id.
    String scan = urls.getScanUrl("node/1", "repo");
    assertTrue(scan.matches("http://rhc/rest/rhc/scan/node%2F1/repo\\?timestamp=[-0-9]{10}_[0-9%A]{12}&licenseId=L1"),
        scan);
    assertEquals("http://rhc/rest/rhc/extras/gav/node?licenseId=L1", urls.getGAVExtrasUrl("node", true));
    // alerts=true is added only once the licence supports search alert data.
    when(license.isSearchAlertDataSupported()).thenReturn(true);
    assertEquals("http://rhc/rest/rhc/extras/gav/node?alerts=true&licenseId=L1", urls.getGAVExtrasUrl("node", true));
    assertFalse(urls.getByComponentIdentifiersUrl("node", false).contains("includeViolations"));
    ComponentIdentifier identifier = new ComponentIdentifier();
    identifier.setFormat("a b");
    // getQuery decodes the URL, so the identifier comes back as JSON with the format's space and
    // empty coordinates.
    assertEquals("componentIdentifier={\"format\":\"a b\",\"coordinates\":{}}&licenseId=L1",
        URI.create(urls.getComponentDetailsUrl("node", "h", identifier)).getQuery());
  }

  /**
   * Each entry's content is the bytes of its own name.
   */
  private static ByteArrayInputStream zip(final String... names) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(name.getBytes(StandardCharsets.UTF_8));
      }
    }
    return new ByteArrayInputStream(bytes.toByteArray());
  }
}
