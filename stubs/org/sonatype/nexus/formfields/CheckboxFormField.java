// Stand-in for the host's check box form field.
package org.sonatype.nexus.formfields;

import static com.google.common.base.Preconditions.checkNotNull;

public class CheckboxFormField
    implements FormField
{
  private final String id;

  private final String label;

  private final String helpText;

  private final boolean required;

  private Boolean initialValue;

  public CheckboxFormField(final String id, final String label, final String helpText, final boolean required) {
    this.id = checkNotNull(id);
    this.label = label;
    this.helpText = helpText;
    this.required = required;
  }

  public CheckboxFormField withInitialValue(final boolean initialValue) {
    this.initialValue = initialValue;
    return this;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public String getHelpText() {
    return helpText;
  }

  @Override
  public boolean isRequired() {
    return required;
  }

  @Override
  public Boolean getInitialValue() {
    return initialValue;
  }
}
