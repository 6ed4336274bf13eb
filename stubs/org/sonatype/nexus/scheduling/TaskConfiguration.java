// Stand-in for the host's task configuration: the task type and its string settings.
package org.sonatype.nexus.scheduling;

import java.util.HashMap;
import java.util.Map;

import static com.google.common.base.Preconditions.checkNotNull;

public class TaskConfiguration
{
  private final String typeId;

  private final Map<String, String> settings = new HashMap<>();

  public TaskConfiguration(final String typeId) {
    this.typeId = checkNotNull(typeId);
  }

  public String getTypeId() {
    return typeId;
  }

  public String getString(final String key) {
    return settings.get(key);
  }

  public void setString(final String key, final String value) {
    settings.put(key, value);
  }
}
