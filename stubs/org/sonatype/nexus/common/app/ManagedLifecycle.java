// Stand-in for the host's managed-lifecycle marker: the host starts the component in the named phase.
package org.sonatype.nexus.common.app;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ManagedLifecycle
{
  /**
   * Phases in start order; components stop in the reverse order.
   */
  enum Phase
  {
    SCHEMAS, SERVICES, CAPABILITIES
  }

  Phase phase();
}
