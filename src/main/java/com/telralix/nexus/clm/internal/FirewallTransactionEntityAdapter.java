/*
 * Maps FirewallTransaction entities to and from OrientDB documents of one class, and lists them
 * per repository. Each added transaction takes its sequence number from the injected sequencer
 * before it is written. A unique index on repository name plus sequence number keeps those numbers
 * distinct within a repository, and listing returns them in sequence order. Create, update and
 * delete events are emitted because sendEvents returns true.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.entity.EntityEvent;
import org.sonatype.nexus.orient.OClassNameBuilder;
import org.sonatype.nexus.orient.OIndexNameBuilder;
import org.sonatype.nexus.orient.entity.AttachedEntityMetadata;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;

/**
 * {@link FirewallTransaction} entity-adapter.
 */
@Named
@Singleton
public class FirewallTransactionEntityAdapter
    extends IterableEntityAdapter<FirewallTransaction>
{
  /**
   * Class name built from the firewall prefix and the transaction type, and reused for the index
   * name and both queries.
   */
  private static final String DB_CLASS = new OClassNameBuilder()
      .prefix("firewall")
      .type("transaction")
      .build();

  static final String P_REPOSITORY_NAME = "repository_name";

  static final String P_SEQUENCE_NUMBER = "sequence_number";

  static final String P_REQUEST_TYPE = "request_type";

  static final String P_COMPONENT_PATH = "component_path";

  private static final String I_REPOSITORY_NAME_SEQUENCE_NUMBER =
      new OIndexNameBuilder().type(DB_CLASS).property(P_REPOSITORY_NAME).property(P_SEQUENCE_NUMBER).build();

  static final String SQL_LIST =
      "SELECT FROM " + DB_CLASS + " WHERE " + P_REPOSITORY_NAME + " = ? ORDER BY " + P_SEQUENCE_NUMBER;

  static final String SQL_LIST_REPOSITORIES =
      "SELECT distinct(" + P_REPOSITORY_NAME + ") AS " + P_REPOSITORY_NAME + " FROM " + DB_CLASS;

  private final FirewallTransactionSequencer sequencer;

  @Inject
  public FirewallTransactionEntityAdapter(final FirewallTransactionSequencer sequencer) {
    super(DB_CLASS);
    this.sequencer = Preconditions.checkNotNull(sequencer);
  }

  @Override
  public void register(final ODatabaseDocumentTx db) {
    super.register(db);
    // The sequencer is registered on the same database right after this class, since addEntity
    // depends on it.
    sequencer.register(db);
  }

  @Override
  protected void defineType(final OClass type) {
    type.createProperty(P_REPOSITORY_NAME, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_SEQUENCE_NUMBER, OType.LONG).setMandatory(true).setNotNull(true);
    type.createProperty(P_REQUEST_TYPE, OType.STRING).setMandatory(true).setNotNull(true);

    // Optional and nullable because repository-level transactions carry no path.
    type.createProperty(P_COMPONENT_PATH, OType.STRING);

    // Saving a second row with the same repository and sequence number fails.
    type.createIndex(I_REPOSITORY_NAME_SEQUENCE_NUMBER, OClass.INDEX_TYPE.UNIQUE, P_REPOSITORY_NAME, P_SEQUENCE_NUMBER);
  }

  @Override
  protected FirewallTransaction newEntity() {
    return new FirewallTransaction();
  }

  @Override
  protected void readFields(final ODocument document, final FirewallTransaction entity) throws Exception {
    entity.setRepositoryName(document.field(P_REPOSITORY_NAME));
    entity.setSequenceNumber(document.field(P_SEQUENCE_NUMBER));
    // valueOf throws IllegalArgumentException for a stored name that is not an enum constant;
    // writeFields stores name(), so the two match.
    entity.setType(FirewallTransactionType.valueOf(document.field(P_REQUEST_TYPE)));
    entity.setPath(document.field(P_COMPONENT_PATH));
  }

  @Override
  protected void writeFields(final ODocument document, final FirewallTransaction entity) throws Exception {
    document.field(P_REPOSITORY_NAME, entity.getRepositoryName());
    document.field(P_SEQUENCE_NUMBER, entity.getSequenceNumber());
    document.field(P_REQUEST_TYPE, entity.getType().name());
    document.field(P_COMPONENT_PATH, entity.getPath());
  }

  @Override
  public ODocument addEntity(final ODatabaseDocumentTx db, final FirewallTransaction entity) {
    // Any sequence number already on the entity is overwritten with the next one for its
    // repository, so callers cannot choose it.
    entity.setSequenceNumber(sequencer.next(db, entity.getRepositoryName()));
    ODocument document = db.newInstance(DB_CLASS);
    return writeEntity(document, entity);
  }

  @Override
  public void deleteEntity(final ODatabaseDocumentTx db, final FirewallTransaction entity) {
    super.deleteEntity(db, entity);
    // Only deleting a DISABLE_REPOSITORY transaction passes the repository to the sequencer's
    // dropIfUnused; other deletions leave the sequencer alone.
    if (FirewallTransactionType.DISABLE_REPOSITORY.equals(entity.getType())) {
      sequencer.dropIfUnused(db, entity.getRepositoryName());
    }
  }

  public Iterable<FirewallTransaction> listEntities(final ODatabaseDocumentTx db, final String repositoryName) {
    // Ordered by sequence number, so entries come back in the order addEntity numbered them.
    return transform(db.query(new OSQLSynchQuery<ODocument>(SQL_LIST), repositoryName));
  }

  public Iterable<String> listRepositories(final ODatabaseDocumentTx db) {
    final List<ODocument> documents = db.query(new OSQLSynchQuery<ODocument>(SQL_LIST_REPOSITORIES));
    // Null rows are skipped; each distinct repository name appears once.
    return documents.stream()
        .filter(Objects::nonNull)
        .map(doc -> doc.<String>field(P_REPOSITORY_NAME))
        .collect(Collectors.toList());
  }

  @Override
  public boolean sendEvents() {
    return true;
  }

  @Nullable
  @Override
  public EntityEvent newEvent(final ODocument document, final EventKind eventKind) {
    AttachedEntityMetadata metadata = new AttachedEntityMetadata(this, document);
    log.debug("newEvent: eventKind: {}, metadata: {}", eventKind, metadata);
    switch (eventKind) {
      case CREATE:
        return new FirewallTransactionCreatedEvent(metadata);
      case UPDATE:
        return new FirewallTransactionUpdatedEvent(metadata);
      case DELETE:
        return new FirewallTransactionDeletedEvent(metadata);
      // Any other event kind yields no event.
      default:
        return null;
    }
  }
}
