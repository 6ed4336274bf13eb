package com.telralix.nexus.clm.internal;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.storage.Asset;

/**
 * An asset is auditable when it is non-null, has a SHA1, and its name matches none of its format's
 * ignore patterns.
 */
@Named
@Singleton
public class IsAssetAuditable
    implements Predicate<Asset>, EventAware
{
  /**
   * Replaced wholesale on each event; volatile so concurrent test calls see either the old or the
   * new map in full.
   */
  private volatile Map<String, List<Pattern>> regexpsByFormat = ImmutableMap.of();


  @Subscribe
  @AllowConcurrentEvents
  public void onFirewallIgnorePatternsChanged(final FirewallIgnorePatternsEvent event) {
    // An invalid regex throws here and leaves the previous patterns in effect.
    regexpsByFormat = compileRegexps(event.getRegexpsByFormat());
  }

  @Override
  public boolean test(final Asset asset) {
    return asset != null
        && asset.getChecksum(HashAlgorithm.SHA1) != null
        && pathNotIgnored(asset.format(), asset.name());
  }

  private boolean pathNotIgnored(final String format, final String path) {
    List<Pattern> regexps = regexpsByFormat.get(format);

    // Uses matches(), so a pattern must cover the whole name; formats without patterns are never
    // ignored.
    if (regexps != null && !regexps.stream().noneMatch(regexp -> regexp.matcher(path).matches())) {
      return false;
    }
    return true;
  }

  private Map<String, List<Pattern>> compileRegexps(final Map<String, List<String>> regexpsByFormat) {
    Map<String, List<Pattern>> compiledMap = new HashMap<>();

    for (Map.Entry<String, List<String>> entry : regexpsByFormat.entrySet()) {
      String format = entry.getKey();
      List<String> regexps = entry.getValue();

      // Null or empty lists are left out, so such formats behave as having no patterns.
      if (regexps != null && !regexps.isEmpty()) {
        compiledMap.put(format, regexps.stream().map(Pattern::compile).collect(Collectors.toList()));
      }
    }
    return compiledMap;
  }
}
