// Stand-in for the host's helper that keys beans by their qualifier name.
package org.sonatype.nexus.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

public final class QualifierUtil
{
  private QualifierUtil() {
  }

  /**
   * Maps each bean to the value of its class's {@link Qualifier}, or its simple class name when it has none.
   */
  public static <T> Map<String, T> buildQualifierBeanMap(final List<T> beans) {
    Map<String, T> result = new LinkedHashMap<>();
    for (T bean : beans) {
      Qualifier qualifier = bean.getClass().getAnnotation(Qualifier.class);
      String name = qualifier != null && !qualifier.value().isEmpty()
          ? qualifier.value()
          : bean.getClass().getSimpleName();
      result.put(name, bean);
    }
    return result;
  }
}
