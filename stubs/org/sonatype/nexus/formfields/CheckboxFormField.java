// Stand-in for the host's check box form field.
package org.sonatype.nexus.formfields;

public class CheckboxFormField
    extends AbstractFormField<Boolean>
{
  public CheckboxFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  public CheckboxFormField withInitialValue(final boolean initialValue) {
    return this;
  }
}
