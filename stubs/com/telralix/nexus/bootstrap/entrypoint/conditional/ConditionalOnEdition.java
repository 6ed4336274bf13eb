// Stand-in for the host's edition condition: the bean is active in the editions set to true.
package com.telralix.nexus.bootstrap.entrypoint.conditional;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConditionalOnEdition
{
  boolean cloud() default false;

  boolean community() default false;

  boolean pro() default false;
}
