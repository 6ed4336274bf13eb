// Stand-in for the host's cipher failure (decrypting a stored password failed).
package org.sonatype.plexus.components.cipher;

public class PlexusCipherException
    extends Exception
{
}
