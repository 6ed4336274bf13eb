// Stand-in for the host's (older) scheduled task: a callable with string parameters.
package org.sonatype.nexus.scheduling;

import java.util.Map;
import java.util.concurrent.Callable;

public interface NexusTask<T>
    extends Callable<T>
{
  void addParameter(String key, String value);

  String getParameter(String key);

  Map<String, String> getParameters();
}
