// Stand-in for the host's form field support; the host stand-in shows no forms, so nothing reads the id, label, help
// text, required flag or initial value that the plug-ins give.
package org.sonatype.nexus.formfields;

public abstract class AbstractFormField<T>
    implements FormField
{
  protected AbstractFormField(final String id, final String label, final String helpText, final boolean required) {
  }
}
