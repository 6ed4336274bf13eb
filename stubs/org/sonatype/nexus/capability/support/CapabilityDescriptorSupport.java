// Stand-in for the host's capability descriptor base class: about text from a Velocity template, validators.
package org.sonatype.nexus.capability.support;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.inject.Inject;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.plugins.capabilities.CapabilityDescriptor;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.Validator;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public abstract class CapabilityDescriptorSupport
    extends ComponentSupport
    implements CapabilityDescriptor
{
  private static final VelocityEngine velocity = createVelocityEngine();

  private Validators validators;

  private static VelocityEngine createVelocityEngine() {
    VelocityEngine engine = new VelocityEngine();
    engine.init();
    return engine;
  }

  @Inject
  public void setValidators(final Validators validators) {
    this.validators = checkNotNull(validators);
  }

  protected Validators validators() {
    checkState(validators != null, "No validators were set on %s", getClass().getName());
    return validators;
  }

  @Override
  public String about() {
    try {
      return renderAbout();
    }
    catch (Exception e) {
      log.warn("Failed to render about text of capability type {}", type(), e);
      return null;
    }
  }

  protected String renderAbout() throws Exception {
    return null;
  }

  @Override
  public Validator validator() {
    return null;
  }

  @Override
  public Validator validator(final CapabilityIdentity id) {
    return null;
  }

  /**
   * Renders the Velocity template found as a resource next to the descriptor's class (or at the given absolute
   * resource path) with the given parameters.
   */
  protected String render(final String template, final Map<String, Object> params) throws Exception {
    URL url = getClass().getResource(template);
    checkState(url != null, "Template %s not found for %s", template, getClass().getName());
    StringWriter out = new StringWriter();
    try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      velocity.evaluate(new VelocityContext(params), out, template, reader);
    }
    return out.toString();
  }
}
