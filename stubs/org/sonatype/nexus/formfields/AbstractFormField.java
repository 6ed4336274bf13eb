// Stand-in for the host's form field support: the id, label, help text, required flag and initial value.
package org.sonatype.nexus.formfields;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class AbstractFormField<T>
    implements FormField
{
  private final String id;

  private final String label;

  private final String helpText;

  private final boolean required;

  @Nullable
  private T initialValue;

  protected AbstractFormField(final String id, final String label, final String helpText, final boolean required) {
    this.id = checkNotNull(id);
    this.label = label;
    this.helpText = helpText;
    this.required = required;
  }

  protected void setInitialValue(@Nullable final T initialValue) {
    this.initialValue = initialValue;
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
  @Nullable
  public T getInitialValue() {
    return initialValue;
  }
}
