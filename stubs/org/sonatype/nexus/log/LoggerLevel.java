// Stand-in for the host's logger level values.
package org.sonatype.nexus.log;

public enum LoggerLevel
{
  /**
   * The level the logger inherits from its parent.
   */
  DEFAULT
}
