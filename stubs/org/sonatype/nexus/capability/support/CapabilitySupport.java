// Stand-in for the host's capability base class: keeps the context and the configuration, and calls the typed hooks.
package org.sonatype.nexus.capability.support;

import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.plugins.capabilities.Capability;
import org.sonatype.nexus.plugins.capabilities.CapabilityContext;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public abstract class CapabilitySupport<C>
    extends ComponentSupport
    implements Capability
{
  private CapabilityContext context;

  private C config;

  @Override
  public void init(final CapabilityContext context) {
    this.context = checkNotNull(context);
  }

  protected CapabilityContext context() {
    checkState(context != null, "Capability was not initialized");
    return context;
  }

  /**
   * The configuration made from the context's properties by the last create, load or update.
   */
  public C getConfig() {
    return config;
  }

  protected abstract C createConfig(Map<String, String> properties) throws Exception;

  @Override
  public void onCreate() throws Exception {
    config = createConfig(context().properties());
    onCreate(config);
  }

  @Override
  public void onLoad() throws Exception {
    config = createConfig(context().properties());
    onLoad(config);
  }

  @Override
  public void onUpdate() throws Exception {
    config = createConfig(context().properties());
    onUpdate(config);
  }

  @Override
  public void onRemove() throws Exception {
    onRemove(config);
  }

  @Override
  public void onActivate() throws Exception {
    onActivate(config);
  }

  @Override
  public void onPassivate() throws Exception {
    onPassivate(config);
  }

  protected void onCreate(final C config) throws Exception {
  }

  protected void onLoad(final C config) throws Exception {
  }

  protected void onUpdate(final C config) throws Exception {
  }

  protected void onRemove(final C config) throws Exception {
  }

  protected void onActivate(final C config) throws Exception {
  }

  protected void onPassivate(final C config) throws Exception {
  }

  /**
   * Nothing in this stub calls renderStatus or renderDescription, unlike the host's base class,
   * whose status and description methods return the text these render.
   */
  protected String renderStatus() throws Exception {
    return null;
  }

  protected String renderDescription() throws Exception {
    return null;
  }
}
