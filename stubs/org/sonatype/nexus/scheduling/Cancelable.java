// Stand-in for the host's marker of tasks that check for cancellation while they run.
package org.sonatype.nexus.scheduling;

public interface Cancelable
{
}
