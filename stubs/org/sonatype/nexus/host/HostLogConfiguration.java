// Stand-in for the host's log configuration: applies the levels that plug-ins ask for to slf4j-simple.
package org.sonatype.nexus.host;

import org.sonatype.nexus.log.LogConfigurationCustomizer;
import org.sonatype.nexus.log.LoggerLevel;

/**
 * slf4j-simple reads a logger's level from the system property {@code org.slf4j.simpleLogger.log.<name>} when the
 * logger is made; {@link LoggerLevel#DEFAULT} (inherit from the parent) clears that property.
 */
public class HostLogConfiguration
    implements LogConfigurationCustomizer.Configuration
{
  private static final String PREFIX = "org.slf4j.simpleLogger.log.";

  /**
   * Lets each customizer set its levels.
   */
  public void customize(final Iterable<? extends LogConfigurationCustomizer> customizers) {
    for (LogConfigurationCustomizer customizer : customizers) {
      customizer.customize(this);
    }
  }

  @Override
  public void setLoggerLevel(final String name, final LoggerLevel level) {
    if (level == LoggerLevel.DEFAULT) {
      System.clearProperty(PREFIX + name);
    }
  }
}
