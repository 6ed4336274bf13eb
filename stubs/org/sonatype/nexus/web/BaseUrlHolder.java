// Stand-in for the host's holder of the base URL (set by the host from its configuration).
package org.sonatype.nexus.web;

public final class BaseUrlHolder
{
  private static volatile String baseUrl;

  private BaseUrlHolder() {
  }

  public static void set(final String url) {
    baseUrl = url;
  }

  public static String get() {
    return baseUrl;
  }
}
