// Stand-in for the host's (older) maven coordinates type (only named by the plug-ins, never read).
package org.sonatype.nexus.proxy.maven.gav;

public class Gav
{
}
