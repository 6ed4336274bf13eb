package com.telralix.nexus.clm.rest;

/**
 * IQ Server connection configuration resource.
 */
public class ClmConfigurationResource
{
  /**
   * Separates the lines of the connection's properties text.
   */
  public static final String LINE_SEP = "\n";

  private ClmConfigurationResource() {
  }
}
