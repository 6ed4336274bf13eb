// Stand-in for the host's capability: the callbacks the registry calls on a capability instance.
package org.sonatype.nexus.plugins.capabilities;

public interface Capability
{
  /**
   * Called once, before any other callback, with the context the registry keeps for this capability.
   */
  void init(CapabilityContext context);

  void onCreate() throws Exception;

  void onLoad() throws Exception;

  void onUpdate() throws Exception;

  void onRemove() throws Exception;

  void onActivate() throws Exception;

  void onPassivate() throws Exception;
}
