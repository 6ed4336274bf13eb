/*
 * Decides whether an asset should be audited. The asset needs a SHA-1, and no ignore regexp for
 * its format may fully match its path. updateIgnorePatterns fetches the patterns from the REST
 * client and saves them through the entity adapter. The resulting created, updated or deleted
 * event reaches onFirewallIgnorePatternsChanged, which compiles the patterns and swaps them in.
 * Until the first such event the map is empty and nothing is ignored.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.telralix.nexus.clm.internal.datastore.AssetAttributeStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.repository.storage.Asset;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.orient.transaction.OrientTransactional.inTxRetry;

@Named
@Singleton
public class IsAssetAuditable
    implements Predicate<Asset>, EventAware
{
  /**
   * Only ever replaced as a whole by a freshly built map, so the volatile write hands a complete
   * map to concurrent test calls.
   */
  private volatile Map<String, List<Pattern>> regexpsByFormat = ImmutableMap.of();

  private final RestClientProvider restClientProvider;

  private final FirewallIgnorePatternsEntityAdapter ignorePatternsEntityAdapter;

  private final Provider<DatabaseInstance> databaseInstance;

  @Inject
  public IsAssetAuditable(final RestClientProvider restClientProvider,
                          final FirewallIgnorePatternsEntityAdapter ignorePatternsEntityAdapter,
                          final @Named("config") Provider<DatabaseInstance> databaseInstance)
  {
    this.restClientProvider = checkNotNull(restClientProvider);
    this.ignorePatternsEntityAdapter = checkNotNull(ignorePatternsEntityAdapter);
    this.databaseInstance = checkNotNull(databaseInstance);
  }

  /**
   * Asks IQ Server for the ignore patterns and stores them; the stored record's event then
   * recompiles the patterns in use.
   */
  public void updateIgnorePatterns() throws IOException {
    // Fetched before any database work, so an IOException leaves the stored record unchanged.
    Map<String, List<String>> patterns = restClientProvider.getClient().getIgnorePatterns();
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      // Registers the adapter on a short-lived connection before the transaction that reads and
      // writes the record.
      ignorePatternsEntityAdapter.register(db);
    }
    inTxRetry(databaseInstance).run(db -> {
      FirewallIgnorePatterns entity = ignorePatternsEntityAdapter.get(db);
      // Copies the fetched map into a new HashMap before storing it on the entity.
      entity.setRegexpsByFormat(new HashMap<>(patterns));
      ignorePatternsEntityAdapter.set(db, entity);
    });
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onFirewallIgnorePatternsChanged(final FirewallIgnorePatternsEvent event) {
    // Pattern.compile throws on an invalid regexp, and the previous map then stays in use.
    regexpsByFormat = compileRegexps(event.getRegexpsByFormat());
  }

  @Override
  public boolean test(final Asset asset) {
    return asset != null
        && asset.getChecksum(HashAlgorithm.SHA1) != null
        && pathNotIgnored(asset.format(), asset.name());
  }

  /**
   * Content-mode variant: the asset's format is its repository's, and its name is its path without
   * the leading slash.
   */
  public boolean test(final String format, final org.sonatype.nexus.repository.content.Asset asset) {
    return asset != null
        && AssetAttributeStorage.getSha1(asset) != null
        && pathNotIgnored(format, StringUtils.removeStart(asset.path(), "/"));
  }

  private boolean pathNotIgnored(final String format, final String path) {
    List<Pattern> regexps = regexpsByFormat.get(format);

    // matches() needs the whole path to match. For example, "com/.*" ignores "com/x.jar" but not
    // "org/com/x.jar". A format with no entry is never ignored.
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

      // Null or empty lists are dropped, so those formats get no entry and none of their paths are
      // ignored.
      if (regexps != null && !regexps.isEmpty()) {
        compiledMap.put(format, regexps.stream().map(Pattern::compile).collect(Collectors.toList()));
      }
    }
    return compiledMap;
  }
}
