// Stand-in for the host's capability descriptor: a capability type's name, form, about text and validation.
package org.sonatype.nexus.plugins.capabilities;

import java.util.List;

import org.sonatype.nexus.formfields.FormField;

public interface CapabilityDescriptor
{
  CapabilityType type();

  String name();

  List<FormField> formFields();

  String about();

  /**
   * Validates the properties of a new capability, or null for no validation.
   */
  Validator validator();

  /**
   * Validates the properties of the existing capability with the given id, or null for no validation.
   */
  Validator validator(CapabilityIdentity id);
}
