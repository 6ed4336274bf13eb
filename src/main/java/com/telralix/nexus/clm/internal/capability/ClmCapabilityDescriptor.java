/*
 * Describes the IQ Server connection capability to the capability framework: its type id, its
 * display name and the form a user fills in. The form's field keys are the property names of
 * ClmConfiguration, so the values entered come back as the property map that ClmCapability turns
 * into its configuration. The name, form list and message bundle are built once and the overrides
 * return those same objects on every call.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.clm.ClmAuthenticationType;
import com.telralix.nexus.clm.ClmConfiguration;
import com.telralix.nexus.clm.ClmUtil;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Descriptor of the {@link ClmCapability}: at most one IQ Server connection exists.
 */
@Named(ClmCapabilityDescriptor.TYPE_ID)
@Singleton
public class ClmCapabilityDescriptor
    extends CapabilityDescriptorSupport
{
  public static final String TYPE_ID = ClmUtil.ID_PREFIX;

  /**
   * Built once from TYPE_ID and returned by type().
   */
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  /**
   * Display strings for the name and the form; the annotation on each method gives its default
   * text.
   */
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("IQ Server Connection")
    String name();

    @DefaultMessage("Server URL")
    String urlLabel();

    @DefaultMessage("The address of IQ Server")
    String urlHelp();

    @DefaultMessage("Authentication type")
    String authenticationTypeLabel();

    @DefaultMessage("USER (username and password) or PKI")
    String authenticationTypeHelp();

    @DefaultMessage("Username")
    String usernameLabel();

    @DefaultMessage("The IQ Server user, for USER authentication")
    String usernameHelp();

    @DefaultMessage("Password")
    String passwordLabel();

    @DefaultMessage("The IQ Server user's password, for USER authentication")
    String passwordHelp();

    @DefaultMessage("Connection timeout")
    String timeoutLabel();

    @DefaultMessage("Seconds to wait for IQ Server (900 when not set)")
    String timeoutHelp();

    @DefaultMessage("Properties")
    String propertiesLabel();

    @DefaultMessage("Additional key=value settings, one per line (failOpenModeEnabled, customQuarantineMessage)")
    String propertiesHelp();
  }

  /**
   * Static, so one bundle proxy serves every instance.
   */
  private static final Messages messages = I18N.create(Messages.class);

  /**
   * The trailing flag marks a field as required: only the URL and the authentication type are, and
   * the authentication type starts as USER. The help texts mention the timeout and the extra
   * properties, but their values are not checked here.
   */
  private final List<FormField> formFields = ImmutableList.<FormField>of(
      new StringTextFormField(ClmConfiguration.URL, messages.urlLabel(), messages.urlHelp(), true),
      new StringTextFormField(ClmConfiguration.AUTHENTICATION_TYPE, messages.authenticationTypeLabel(),
          messages.authenticationTypeHelp(), true).withInitialValue(ClmAuthenticationType.USER.name()),
      new StringTextFormField(ClmConfiguration.USERNAME, messages.usernameLabel(), messages.usernameHelp(), false),
      new StringTextFormField(ClmConfiguration.PASSWORD, messages.passwordLabel(), messages.passwordHelp(), false),
      new StringTextFormField(ClmConfiguration.TIMEOUT, messages.timeoutLabel(), messages.timeoutHelp(), false),
      new StringTextFormField(ClmConfiguration.PROPERTIES, messages.propertiesLabel(), messages.propertiesHelp(),
          false));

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
    // The same immutable list is returned each time, so callers cannot change the form.
    return formFields;
  }
}
