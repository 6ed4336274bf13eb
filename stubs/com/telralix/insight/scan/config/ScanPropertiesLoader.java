// Stand-in for the scanner library's scan properties loader: the properties given with -D on the command line.
package com.telralix.insight.scan.config;

import java.util.Properties;

import com.telralix.insight.scan.cli.Parameters;

public class ScanPropertiesLoader
{
  public Properties load(final Parameters parameters) {
    Properties properties = new Properties();
    properties.putAll(parameters.getDefinitions());
    return properties;
  }
}
