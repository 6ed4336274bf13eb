// Stand-in for the host's state-guard marker: names the lifecycle states in which a method may run.
package org.sonatype.nexus.common.stateguard;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Guarded
{
  State[] by();
}
