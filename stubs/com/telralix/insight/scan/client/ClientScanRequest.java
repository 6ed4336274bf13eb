// Stand-in for the scanner library's client scan request: the scan whose client facts are wanted.
package com.telralix.insight.scan.client;

import com.telralix.insight.scan.model.Scan;

public class ClientScanRequest
{
  private final Scan scan;

  public ClientScanRequest(final Scan scan) {
    this.scan = scan;
  }

  public Scan getScan() {
    return scan;
  }
}
