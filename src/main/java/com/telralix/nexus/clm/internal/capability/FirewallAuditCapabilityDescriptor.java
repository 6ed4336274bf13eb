/*
 * Describes the per-repository firewall capability: its type id, its display name and a two-field
 * form. The repository text field is required, and the quarantine checkbox is optional and starts
 * unchecked. The field keys are the constants of FirewallAuditCapabilityConfiguration, which
 * parses the entered values. The form list and message bundle are built once and returned
 * unchanged by every call.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.clm.ClmUtil;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

import static com.telralix.nexus.clm.internal.capability.FirewallAuditCapabilityConfiguration.QUARANTINE;
import static com.telralix.nexus.clm.internal.capability.FirewallAuditCapabilityConfiguration.REPOSITORY;

/**
 * Descriptor of the {@link FirewallAuditCapability}: at most one per repository.
 */
@Named(FirewallAuditCapabilityDescriptor.TYPE_ID)
@Singleton
public class FirewallAuditCapabilityDescriptor
    extends CapabilityDescriptorSupport
{
  public static final String TYPE_ID = ClmUtil.FIREWALL_ID_PREFIX + ".audit";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  /**
   * The annotation on each method gives its default text.
   */
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Firewall Audit and Quarantine")
    String name();

    @DefaultMessage("Repository")
    String repositoryLabel();

    @DefaultMessage("The repository whose components are audited by IQ Server")
    String repositoryHelp();

    @DefaultMessage("Quarantine")
    String quarantineLabel();

    @DefaultMessage("Block new components that IQ Server quarantines")
    String quarantineHelp();
  }

  private static final Messages messages = I18N.create(Messages.class);

  /**
   * The false flags make the checkbox optional and unticked at first, so a repository gets audit
   * without quarantine unless the box is ticked.
   */
  private final List<FormField> formFields = ImmutableList.<FormField>of(
      new StringTextFormField(REPOSITORY, messages.repositoryLabel(), messages.repositoryHelp(), true),
      new CheckboxFormField(QUARANTINE, messages.quarantineLabel(), messages.quarantineHelp(), false)
          .withInitialValue(false));

  @Override
  public CapabilityType type() {
    return TYPE;
  }

  @Override
  public String name() {
    return messages.name();
  }

  @Override
  public List<FormField> formFields() {
    return formFields;
  }
}
