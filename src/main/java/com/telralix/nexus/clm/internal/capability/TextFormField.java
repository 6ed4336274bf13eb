package com.telralix.nexus.clm.internal.capability;

import javax.annotation.Nullable;

import org.sonatype.nexus.formfields.FormField;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A text form field of a firewall capability.
 */
class TextFormField
    implements FormField
{
  private final String id;

  private final String label;

  private final String helpText;

  private final boolean required;

  @Nullable
  private final Object initialValue;

  TextFormField(final String id, final String label, final String helpText, final boolean required,
                @Nullable final Object initialValue)
  {
    this.id = checkNotNull(id);
    this.label = label;
    this.helpText = helpText;
    this.required = required;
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
  public Object getInitialValue() {
    return initialValue;
  }
}
