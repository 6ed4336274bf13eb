package com.telralix.nexus.plugins.healthcheck.task;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.model.io.ScanWriterFactory;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckTask.State;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryKind;
import org.sonatype.nexus.proxy.walker.Walker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The task's states against due and not-due upload and report times.
 */
class HealthCheckTaskTest
{
  private final InsightService insight = mock(InsightService.class);

  private final HealthCheckTaskManager taskManager = mock(HealthCheckTaskManager.class);

  private final WebServerService webServer = mock(WebServerService.class);

  private HealthCheckTask task;

  @BeforeEach
  void setUp() throws Exception {
    RepositoryRegistry registry = mock(RepositoryRegistry.class);
    HealthCheckProcessor processor = mock(HealthCheckProcessor.class);
    ScanWriterFactory writers = mock(ScanWriterFactory.class);
    WebServerManager webServers = mock(WebServerManager.class);
    when(webServers.addWebServer("r")).thenReturn(webServer);
    when(webServer.getBundleProperties()).thenReturn(new Properties());
    Repository repository = mock(Repository.class);
    when(repository.getId()).thenReturn("r");
    RepositoryKind kind = mock(RepositoryKind.class);
    when(kind.isFacetAvailable(ProxyRepository.class)).thenReturn(true);
    when(repository.getRepositoryKind()).thenReturn(kind);
    when(registry.getRepository("r")).thenReturn(repository);
    when(processor.isStarted()).thenReturn(true);
    when(writers.newWriter(any())).thenReturn(mock(ScanWriter.class));
    task = new HealthCheckTask(webServers, insight, taskManager, mock(ConfigService.class), mock(Walker.class),
        registry, () -> processor, writers);
    task.addParameter(HealthCheckTask.REPO_ID_KEY, "r");
  }

  @Test
  void firstRunFetchesADueReportBeforeScanning() throws Exception {
    HttpResult reportDue = result(200, "{\"nextScanUpload\":3600,\"nextReportDownload\":0}");
    when(insight.getNextRunDeltas("r")).thenReturn(reportDue);
    HttpResult bundle = result(200, "zip");
    when(insight.getHealthCheckBundle("r")).thenReturn(bundle);
    task.call();
    verify(webServer).extractBundle(any());
    verify(insight, never()).uploadScan(any(), any());
    assertEquals(State.PUT_SCAN, task.getState());
    verify(taskManager).updateTaskSchedule(eq("r"), any(), eq(false));
  }

  @Test
  void scanIsUploadedOnlyWhenDue() throws Exception {
    task.setState(State.PUT_SCAN);
    task.setNextUploadTime(new Date(System.currentTimeMillis() + 3_600_000));
    HttpResult notDue = result(200, "{\"nextScanUpload\":3600}");
    when(insight.getNextRunDeltas("r")).thenReturn(notDue);
    HttpResult notReady = result(404, "");
    when(insight.getHealthCheckBundle("r")).thenReturn(notReady);
    task.call();
    verify(insight, never()).uploadScan(any(), any());
    verify(insight).getHealthCheckBundle("r");

    HttpResult due = result(200, "{\"nextScanUpload\":0}");
    when(insight.getNextRunDeltas("r")).thenReturn(due);
    task.forceDeltaCheck();
    HttpResult noReport = result(200, "{\"nextScanUpload\":86400}");
    when(insight.uploadScan(eq("r"), any())).thenReturn(noReport);
    task.call();
    assertEquals(State.PUT_SCAN, task.getState());

    HttpResult report = result(200, "{\"nextScanUpload\":86400,\"nextReportDownload\":60}");
    when(insight.uploadScan(eq("r"), any())).thenReturn(report);
    task.setNextUploadTime(new Date(0));
    task.call();
    assertEquals(State.GET_REPORT, task.getState());
    assertTrue(task.getNextDownloadTime().after(new Date(System.currentTimeMillis() + 50_000)));
  }

  @Test
  void reportOverdueFifteenMinutesFailsOrRescansWhenAScanIsDue() throws Exception {
    HttpResult missing = result(404, "");
    when(insight.getHealthCheckBundle("r")).thenReturn(missing);
    task.setState(State.GET_REPORT);
    task.setNextDownloadTime(new Date(System.currentTimeMillis() - 16 * 60_000));
    task.setNextUploadTime(new Date(System.currentTimeMillis() + 3_600_000));
    assertThrows(IOException.class, task::call);

    task.setNextUploadTime(new Date(System.currentTimeMillis() - 1000));
    task.call();
    assertEquals(State.PUT_SCAN, task.getState());
  }

  private static HttpResult result(final int status, final String body) throws IOException {
    HttpResult result = mock(HttpResult.class);
    when(result.getStatusCode()).thenReturn(status);
    when(result.isSuccess()).thenReturn(status == 200);
    when(result.getInputStream()).thenReturn(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    return result;
  }
}
