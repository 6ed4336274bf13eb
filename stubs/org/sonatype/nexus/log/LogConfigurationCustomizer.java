// Stand-in for the host's log configuration hook: a plug-in sets the default levels of its loggers.
package org.sonatype.nexus.log;

public interface LogConfigurationCustomizer
{
  void customize(Configuration configuration);

  interface Configuration
  {
    void setLoggerLevel(String name, LoggerLevel level);
  }
}
