// Stand-in for the host's hosted repository type.
package org.sonatype.nexus.repository.types;

import org.sonatype.nexus.repository.Type;

public class HostedType
    extends Type
{
  public static final String NAME = "hosted";

  public HostedType() {
    super(NAME);
  }
}
