// Stand-in for the host's text form field.
package org.sonatype.nexus.formfields;

public class StringTextFormField
    extends AbstractFormField<String>
{
  public StringTextFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  /**
   * The initial value is ignored and not kept, unlike the host's text field, which stores it.
   */
  public StringTextFormField withInitialValue(final String initialValue) {
    return this;
  }
}
