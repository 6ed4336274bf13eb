// Stand-in for the host's (older name of the) component base class: the same `log` as the newer one.
package org.sonatype.sisu.goodies.common;

public class ComponentSupport
    extends org.sonatype.goodies.common.ComponentSupport
{
}
