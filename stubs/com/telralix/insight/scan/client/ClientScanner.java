// Stand-in for the scanner library's client scanner: records facts about the scanning machine in a scan.
package com.telralix.insight.scan.client;

import java.util.Map;

import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import org.slf4j.Logger;

public class ClientScanner
{
  private final Logger log;

  public ClientScanner(final Logger log) {
    this.log = log;
  }

  /**
   * Adds to the scan summary's client facts those that the scan configuration turns on ("true"): procArch,
   * operatingSystem, jreInfo.
   */
  public void scan(final ClientScanRequest request) {
    Scan scan = request.getScan();
    ScanConfiguration config = scan.getConfiguration();
    Map<String, String> client = scan.getSummary().getClient();
    if (isOn(config, "procArch")) {
      client.put("procArch", System.getProperty("os.arch"));
    }
    if (isOn(config, "operatingSystem")) {
      client.put("operatingSystem", System.getProperty("os.name") + " " + System.getProperty("os.version"));
    }
    if (isOn(config, "jreInfo")) {
      client.put("jreInfo", System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
    }
    log.debug("Client scan: {}", client);
  }

  private static boolean isOn(final ScanConfiguration config, final String name) {
    return Boolean.parseBoolean(config.getProperty(name));
  }
}
