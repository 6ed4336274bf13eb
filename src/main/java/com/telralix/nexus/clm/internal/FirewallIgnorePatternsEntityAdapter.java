/*
 * Persists the single ignore-patterns record in an OrientDB class and turns changes to it into
 * events. The record holds one embedded map from format to regexp strings, and readFields and
 * writeFields copy that map between document and entity. Because sendEvents returns true, each
 * create, update or delete builds the matching event, and the created and updated events carry the
 * map as stored.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.annotations.VisibleForTesting;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.entity.EntityEvent;
import org.sonatype.nexus.orient.OClassNameBuilder;
import org.sonatype.nexus.orient.entity.AttachedEntityMetadata;
import org.sonatype.nexus.orient.entity.EntityAdapter;
import org.sonatype.nexus.orient.entity.SingletonEntityAdapter;

@Named
@Singleton
public class FirewallIgnorePatternsEntityAdapter
    extends SingletonEntityAdapter<FirewallIgnorePatterns>
{
  private static final String DB_CLASS = new OClassNameBuilder().prefix("firewall").type("ignore_patterns").build();

  @VisibleForTesting
  static final String P_REGEXPS_BY_FORMAT = "regexps_by_format";

  public FirewallIgnorePatternsEntityAdapter() {
    super(DB_CLASS);
  }

  @Override
  protected void defineType(final OClass type) {
    // The schema rejects documents that lack the map or hold a null one.
    type.createProperty(P_REGEXPS_BY_FORMAT, OType.EMBEDDEDMAP)
        .setMandatory(true)
        .setNotNull(true);
  }

  @Override
  protected FirewallIgnorePatterns newEntity() {
    return new FirewallIgnorePatterns();
  }

  @Override
  protected void readFields(final ODocument document, final FirewallIgnorePatterns entity) throws Exception {
    entity.setRegexpsByFormat(document.field(P_REGEXPS_BY_FORMAT, OType.EMBEDDEDMAP));
  }

  @Override
  protected void writeFields(final ODocument document, final FirewallIgnorePatterns entity) throws Exception {
    document.field(P_REGEXPS_BY_FORMAT, entity.getRegexpsByFormat());
  }

  @Override
  public FirewallIgnorePatterns get(final ODatabaseDocumentTx db) {
    FirewallIgnorePatterns entity = super.get(db);

    // When no record is stored, a new unsaved entity is returned so callers can fill it and pass
    // it to set; this method never returns null.
    if (entity == null) {
      entity = newEntity();
    }

    return entity;
  }

  @Override
  public boolean sendEvents() {
    return true;
  }

  @Nullable
  @Override
  public EntityEvent newEvent(final ODocument document, final EntityAdapter.EventKind eventKind) {
    AttachedEntityMetadata metadata = new AttachedEntityMetadata(this, document);
    // The map is read straight from the document, so the event carries the map exactly as it was
    // stored.
    Map<String, List<String>> regexpsByFormat = document.field(P_REGEXPS_BY_FORMAT, OType.EMBEDDEDMAP);
    log.debug("newEvent: eventKind: {}, regexpsByFormat: {}, metadata: {}", eventKind, regexpsByFormat, metadata);
    switch (eventKind) {
      case CREATE:
        return new FirewallIgnorePatternsCreatedEvent(metadata, regexpsByFormat);
      case UPDATE:
        return new FirewallIgnorePatternsUpdatedEvent(metadata, regexpsByFormat);
      case DELETE:
        return new FirewallIgnorePatternsDeletedEvent(metadata);
    }
    // Any other event kind produces no event.
    return null;
  }
}
