// Stand-in for the host's marker of JAX-RS resources it serves under /service/siesta.
package org.sonatype.sisu.siesta.common;

public interface Resource
{
}
