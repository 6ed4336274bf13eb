// Stand-in for the scanner library's scan model: the named settings a scan ran with.
package com.telralix.insight.scan.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScanConfiguration
{
  private final Map<String, String> properties = new LinkedHashMap<>();

  public void setProperty(final String name, final String value) {
    properties.put(name, value);
  }

  public String getProperty(final String name) {
    return properties.get(name);
  }

  public Map<String, String> getProperties() {
    return properties;
  }
}
