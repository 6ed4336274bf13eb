/*
 * Maps OrientConfigProperty entities to an OrientDB document class of string name/value pairs.
 * defineType sets up the schema and a unique index on the name, and readFields and writeFields
 * copy both fields between document and entity. selectProperty and delete give the service lookup
 * and removal by property name.
 */
package com.telralix.nexus.plugins.healthcheck.service.internal.orient;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.collate.OCaseInsensitiveCollate;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.orient.OClassNameBuilder;
import org.sonatype.nexus.orient.OIndexNameBuilder;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;
import org.sonatype.nexus.orient.entity.action.DeleteEntityByPropertyAction;

/**
 * Entity adapter for stored health check configuration settings
 */
@Named
@Singleton
public class OrientRepositoryHealthCheckConfigurationEntityAdapter
    extends IterableEntityAdapter<OrientConfigProperty>
{
  /**
   * The document class name is built from the type "healthcheckconfig" and is shared by the index
   * name and the query below.
   */
  private static final String DB_CLASS = new OClassNameBuilder().type("healthcheckconfig").build();

  static final String P_PROPERTY_NAME = "property_name";
  static final String P_PROPERTY_VALUE = "property_value";

  private final DeleteEntityByPropertyAction delete;

  private static final String I_PROPERTY_NAME = new OIndexNameBuilder()
    .type(DB_CLASS)
    .property(P_PROPERTY_NAME)
    .build();

  /**
   * Parameterised query; the property name is bound at execution time instead of being
   * concatenated into the SQL.
   */
  private static final String PROPERTY_QUERY = String.format(
      "SELECT FROM %s WHERE %s = ?", DB_CLASS, P_PROPERTY_NAME);

  public OrientRepositoryHealthCheckConfigurationEntityAdapter() {
    super(DB_CLASS);
    this.delete = new DeleteEntityByPropertyAction(this, P_PROPERTY_NAME);
  }

  @Override
  protected void defineType(final OClass type) {
    // The name is required and may not be null, and it uses a case-insensitive collation.
    type.createProperty(P_PROPERTY_NAME, OType.STRING)
      .setCollate(new OCaseInsensitiveCollate())
      .setMandatory(true)
      .setNotNull(true);

    // The value field must be present on every document, but it may hold null.
    type.createProperty(P_PROPERTY_VALUE, OType.STRING)
        .setCollate(new OCaseInsensitiveCollate())
        .setMandatory(true)
        .setNotNull(false);

    // The unique index allows at most one document per property name, which lets selectProperty
    // take the first row as the only match.
    type.createIndex(I_PROPERTY_NAME, OClass.INDEX_TYPE.UNIQUE, P_PROPERTY_NAME);
  }

  @Override
  protected OrientConfigProperty newEntity() {
    return new OrientConfigProperty();
  }

  @Override
  protected void readFields(final ODocument document, final OrientConfigProperty entity) throws Exception {
    String propertyName = document.field(P_PROPERTY_NAME, OType.STRING);
    String propertyValue = document.field(P_PROPERTY_VALUE, OType.STRING);

    entity.setName(propertyName);
    entity.setValue(propertyValue);
  }

  @Override
  protected void writeFields(final ODocument document, final OrientConfigProperty entity) throws Exception {
    document.field(P_PROPERTY_NAME, entity.getName());
    document.field(P_PROPERTY_VALUE, entity.getValue());
  }

  /**
   * Returns the document whose name matches, or null when there is none; a null db or name fails
   * the precondition checks.
   */
  ODocument selectProperty(final ODatabaseDocumentTx db, final String name) {
    Preconditions.checkNotNull(db);
    Preconditions.checkNotNull(name);

    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<>(PROPERTY_QUERY);

    List<ODocument> result = (List<ODocument>) db.command(query).execute(name);
    if (!result.isEmpty()) {
      return result.get(0);
    }
    return null;
  }

  /**
   * Delegates to the delete action built in the constructor, which is keyed on property_name, and
   * returns its boolean result.
   */
  public boolean delete(final ODatabaseDocumentTx db, final String propertyName) {
    return delete.execute(db, propertyName);
  }
}
