// Stand-in for the host's system property helper.
package org.sonatype.nexus.common.property;

public final class SystemPropertiesHelper
{
  private SystemPropertiesHelper() {
  }

  /**
   * The integer value of the system property, or the default when it is unset or not a number.
   */
  public static int getInteger(final String key, final int defaultValue) {
    return Integer.getInteger(key, defaultValue);
  }
}
