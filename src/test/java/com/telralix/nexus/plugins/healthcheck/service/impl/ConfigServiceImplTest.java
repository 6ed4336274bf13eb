package com.telralix.nexus.plugins.healthcheck.service.impl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.telralix.nexus.plugins.healthcheck.service.host.HostLicenseService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * healthcheck.properties: no re-read before the scan interval, bad values, "configured" versus "enabled", the
 * default URL.
 */
class ConfigServiceImplTest
{
  @TempDir
  Path dir;

  @Test
  void fileIsNotReReadBeforeTheScanIntervalAndBadValuesFallBack() throws Exception {
    File file = dir.resolve(ConfigServiceImpl.FILE_NAME).toFile();
    Files.writeString(file.toPath(), "config.scan.interval=3600\nr.enabled=true\nscan.rate=fast\n");
    ConfigServiceImpl config = new ConfigServiceImpl(dir::toFile, new HostLicenseService("http://rhc"));
    assertTrue(config.isEnabled("r"));
    assertEquals(100, config.getScanRate());
    assertEquals("http://rhc", config.getInsightUrl());

    Files.writeString(file.toPath(), "config.scan.interval=3600\nr.enabled=false\n");
    file.setLastModified(file.lastModified() + 2000);
    assertTrue(config.isEnabled("r"));

    assertFalse(config.isConfigured("other"));
    config.setEnabled("other", false);
    assertTrue(config.isConfigured("other"));
    assertFalse(config.isEnabled("other"));
    assertTrue(Files.readString(file.toPath()).contains("other.enabled=false"));
  }
}
