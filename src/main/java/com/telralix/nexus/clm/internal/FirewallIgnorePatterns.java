package com.telralix.nexus.clm.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.common.entity.AbstractEntity;

/**
 * The ignore patterns given by IQ Server: per format, the regular expressions of asset names that
 * are neither audited nor quarantined.
 */
public class FirewallIgnorePatterns
    extends AbstractEntity
{
  private Map<String, List<String>> regexpsByFormat = new HashMap<>();

  public Map<String, List<String>> getRegexpsByFormat() {
    return regexpsByFormat;
  }

  public void setRegexpsByFormat(final Map<String, List<String>> regexpsByFormat) {
    this.regexpsByFormat = regexpsByFormat;
  }
}
