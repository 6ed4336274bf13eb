// Stand-in for the host's component entity adapter: components are records of the class "component" in the
// component database.
package org.sonatype.nexus.repository.storage;

import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;

import org.sonatype.nexus.orient.entity.IterableEntityAdapter;

public class ComponentEntityAdapter
    extends IterableEntityAdapter<Component>
{
  public static final String DB_CLASS = "component";

  public static final String P_BUCKET = "bucket";

  public static final String P_FORMAT = "format";

  public static final String P_GROUP = "group";

  public static final String P_NAME = "name";

  public ComponentEntityAdapter() {
    super(DB_CLASS);
  }

  /**
   * These component records have no version or attributes property, both of which the host's
   * component records carry.
   */
  @Override
  protected void defineType(final OClass type) {
    type.createProperty(P_BUCKET, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_FORMAT, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_GROUP, OType.STRING);
    type.createProperty(P_NAME, OType.STRING).setMandatory(true).setNotNull(true);
  }

  @Override
  protected Component newEntity() {
    return new Component();
  }

  @Override
  protected void readFields(final ODocument document, final Component entity) {
    entity.bucket = document.field(P_BUCKET);
    entity.format = document.field(P_FORMAT);
    entity.group = document.field(P_GROUP);
    entity.name = document.field(P_NAME);
  }

  @Override
  protected void writeFields(final ODocument document, final Component entity) {
    document.field(P_BUCKET, entity.bucket);
    document.field(P_FORMAT, entity.format);
    document.field(P_GROUP, entity.group);
    document.field(P_NAME, entity.name);
  }

  Component read(final ODocument document) {
    return readEntity(document);
  }
}
