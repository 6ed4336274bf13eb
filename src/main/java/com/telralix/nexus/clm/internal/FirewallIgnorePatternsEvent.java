package com.telralix.nexus.clm.internal;

import java.util.List;
import java.util.Map;

/**
 * Event of the stored ignore patterns: carries the full per-format regex lists now in effect.
 */
public interface FirewallIgnorePatternsEvent
{
  Map<String, List<String>> getRegexpsByFormat();
}
