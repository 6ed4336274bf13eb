// Stand-in for the host's capability form field.
package org.sonatype.nexus.formfields;

public interface FormField
{
}
