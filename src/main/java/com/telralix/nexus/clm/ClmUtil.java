/*
 * Holds shared id and REST path prefix constants and cannot be instantiated.
 */
package com.telralix.nexus.clm;

import org.jetbrains.annotations.NonNls;

/**
 * CLM utilities.
 */
public class ClmUtil
{
  @NonNls
  public static final String ID_PREFIX = "clm";

  @NonNls
  public static final String FIREWALL_ID_PREFIX = "firewall";

  @NonNls
  public static final String REST_PREFIX = "/clm";

  private ClmUtil() {
  }
}
