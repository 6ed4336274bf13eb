// Stand-in for the host's capability registry: one registry of both API generations, kept in memory.
package org.sonatype.nexus.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.capability.support.Validators;
import org.sonatype.nexus.plugins.capabilities.Capability;
import org.sonatype.nexus.plugins.capabilities.CapabilityContext;
import org.sonatype.nexus.plugins.capabilities.CapabilityDescriptor;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.ValidationResult;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder.CapabilityReferenceFilter;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Capability types are registered with their descriptor and a factory of capability instances. Each capability
 * keeps its context (id, type, enabled, active, notes, properties); enabled capabilities are active. Callbacks:
 * add calls create (or load) then activate; update passivates an active capability whose properties changed or
 * that is disabled, calls update, then activates it when enabled; remove passivates, then calls remove.
 */
public class HostCapabilityRegistry
    extends ComponentSupport
    implements CapabilityRegistry
{
  private final Map<CapabilityType, CapabilityDescriptor> descriptors = new HashMap<>();

  private final Map<CapabilityType, Supplier<? extends Capability>> factories = new HashMap<>();

  private final Map<CapabilityIdentity, Reference> references = new LinkedHashMap<>();

  private final AtomicLong ids = new AtomicLong();

  /**
   * Registers a capability type; support descriptors get their validators over this registry.
   */
  public synchronized void registerType(final CapabilityDescriptor descriptor,
                                        final Supplier<? extends Capability> factory)
  {
    if (descriptor instanceof CapabilityDescriptorSupport) {
      ((CapabilityDescriptorSupport) descriptor).setValidators(new Validators(this));
    }
    descriptors.put(descriptor.type(), descriptor);
    factories.put(descriptor.type(), checkNotNull(factory));
  }

  public synchronized CapabilityDescriptor getDescriptor(final CapabilityType type) {
    return descriptors.get(type);
  }

  @Override
  public synchronized CapabilityReference add(final CapabilityType type,
                                              final boolean enabled,
                                              final String notes,
                                              final Map<String, String> properties)
      throws InvalidConfigurationException
  {
    return create(type, enabled, notes, properties, false);
  }

  /**
   * As {@link #add}, for a capability that already existed: calls load instead of create.
   */
  public synchronized CapabilityReference load(final CapabilityType type,
                                               final boolean enabled,
                                               final String notes,
                                               final Map<String, String> properties)
      throws InvalidConfigurationException
  {
    return create(type, enabled, notes, properties, true);
  }

  @Override
  public synchronized CapabilityReference update(final CapabilityIdentity id,
                                                 final boolean enabled,
                                                 final String notes,
                                                 final Map<String, String> properties)
      throws InvalidConfigurationException
  {
    Reference reference = get(id);
    Map<String, String> newProperties = copy(properties);
    validate(descriptors.get(reference.type).validator(id), newProperties);
    boolean changed = !newProperties.equals(reference.properties);
    if (reference.active && (changed || !enabled)) {
      passivate(reference);
    }
    reference.enabled = enabled;
    reference.notes = notes;
    reference.properties = newProperties;
    callback(reference, "update", reference.capability::onUpdate);
    if (enabled && !reference.active) {
      activate(reference);
    }
    log.info("Updated capability {} ({})", id, reference.type);
    return reference;
  }

  public synchronized void remove(final CapabilityIdentity id) {
    Reference reference = get(id);
    if (reference.active) {
      passivate(reference);
    }
    callback(reference, "remove", reference.capability::onRemove);
    references.remove(id);
    log.info("Removed capability {} ({})", id, reference.type);
  }

  @Override
  public synchronized Collection<? extends CapabilityReference> get(final CapabilityReferenceFilter filter) {
    List<CapabilityReference> result = new ArrayList<>();
    for (Reference reference : references.values()) {
      if (filter.apply(reference)) {
        result.add(reference);
      }
    }
    return result;
  }

  @Override
  public synchronized Collection<? extends CapabilityReference> getAll() {
    return new ArrayList<>(references.values());
  }

  private CapabilityReference create(final CapabilityType type,
                                     final boolean enabled,
                                     final String notes,
                                     final Map<String, String> properties,
                                     final boolean load)
      throws InvalidConfigurationException
  {
    CapabilityDescriptor descriptor = descriptors.get(type);
    checkArgument(descriptor != null, "No capability type registered with id %s", type);
    Map<String, String> newProperties = copy(properties);
    validate(descriptor.validator(), newProperties);

    Reference reference = new Reference(CapabilityIdentity.capabilityIdentity(String.valueOf(ids.incrementAndGet())),
        type, factories.get(type).get());
    reference.enabled = enabled;
    reference.notes = notes;
    reference.properties = newProperties;
    reference.capability.init(reference);
    if (load) {
      callback(reference, "load", reference.capability::onLoad);
    }
    else {
      callback(reference, "create", reference.capability::onCreate);
    }
    // No capability events are posted on the event bus here, while the host's registry posts
    // events for created, updated and removed capabilities.
    references.put(reference.id, reference);
    // Activation follows the enabled flag alone; the host also waits for the capability's
    // activation condition to be satisfied before it activates the capability.
    if (enabled) {
      activate(reference);
    }
    log.info("Added capability {} ({}) {}", reference.id, type, newProperties.keySet());
    return reference;
  }

  private Reference get(final CapabilityIdentity id) {
    Reference reference = references.get(id);
    checkArgument(reference != null, "No capability with id %s", id);
    return reference;
  }

  private void activate(final Reference reference) {
    reference.active = callback(reference, "activate", reference.capability::onActivate);
  }

  private void passivate(final Reference reference) {
    callback(reference, "passivate", reference.capability::onPassivate);
    reference.active = false;
  }

  /**
   * Runs one callback; a failing callback is logged (as the host records a capability's failure) and gives false.
   */
  private boolean callback(final Reference reference, final String name, final Callback callback) {
    try {
      callback.run();
      return true;
    }
    catch (Exception e) {
      log.warn("Capability {} ({}) failed on {}", reference.id, reference.type, name, e);
      return false;
    }
  }

  private static void validate(final Validator validator, final Map<String, String> properties)
      throws InvalidConfigurationException
  {
    if (validator != null) {
      ValidationResult result = validator.validate(properties);
      if (!result.isValid()) {
        throw new InvalidConfigurationException(String.join("; ", result.violations()));
      }
    }
  }

  private static Map<String, String> copy(final Map<String, String> properties) {
    return properties == null ? new HashMap<>() : new HashMap<>(properties);
  }

  private interface Callback
  {
    void run() throws Exception;
  }

  /**
   * A capability in the registry: its instance and the context the registry keeps for it.
   */
  private static class Reference
      implements CapabilityReference, CapabilityContext
  {
    private final CapabilityIdentity id;

    private final CapabilityType type;

    private final Capability capability;

    private volatile boolean enabled;

    private volatile boolean active;

    private volatile String notes;

    private volatile Map<String, String> properties;

    private Reference(final CapabilityIdentity id, final CapabilityType type, final Capability capability) {
      this.id = id;
      this.type = type;
      this.capability = checkNotNull(capability);
    }

    @Override
    public CapabilityContext context() {
      return this;
    }

    @Override
    public Capability capability() {
      return capability;
    }

    @Override
    public CapabilityIdentity id() {
      return id;
    }

    @Override
    public CapabilityType type() {
      return type;
    }

    @Override
    public boolean isEnabled() {
      return enabled;
    }

    @Override
    public boolean isActive() {
      return active;
    }

    @Override
    public String notes() {
      return notes;
    }

    @Override
    public Map<String, String> properties() {
      return Collections.unmodifiableMap(properties);
    }
  }
}
