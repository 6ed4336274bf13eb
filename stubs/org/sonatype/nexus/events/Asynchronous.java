// Stand-in for the host's (older) marker of subscribers whose events are delivered off the posting thread.
package org.sonatype.nexus.events;

public interface Asynchronous
{
}
