package com.telralix.nexus.plugins.healthcheck.service.internal.orient;

import org.sonatype.nexus.common.entity.AbstractEntity;

/**
 * Entity used to capture key/value configuration properties for scan and repository controls
 */
class OrientConfigProperty
    extends AbstractEntity
{
  private String name;

  /**
   * May be null, because the stored value property allows null.
   */
  private String value;

  public String getName() {
    return name;
  }

  /**
   * The setters return this, so a property can be built in one chain.
   */
  public OrientConfigProperty setName(String name) {
    this.name = name;
    return this;
  }

  public String getValue() {
    return value;
  }

  public OrientConfigProperty setValue(String value) {
    this.value = value;
    return this;
  }
}
