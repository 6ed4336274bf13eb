/*
 * Describes the "healthcheck" capability type to the framework: its type id, display name, tag, a
 * single checkbox form field, the about page and validation. The checkbox is stored under the key
 * HealthCheckConfiguration reads, so a saved form becomes the configuredForAll flag. Validators
 * allow only one capability of this type. The about page comes from a template, with one sentence
 * that depends on whether the EULA was accepted.
 */
package com.telralix.nexus.plugins.healthcheck.internal.capability;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telralix.nexus.plugins.healthcheck.HealthCheckConfiguration;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Descriptor for the {@link HealthCheckCapability} capability.
 */
@Named("healthcheck")
@Singleton
public class HealthCheckCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{

    public static final String TYPE_ID = "healthcheck";

    public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

    private final EulaService eulaService;

    private List<FormField> formFields;

    @Inject
    public HealthCheckCapabilityDescriptor(final EulaService eulaService) {
        this.eulaService = eulaService;
        // Using the static messages field here works even though it is declared further down,
        // because static fields are set up when the class loads, before any constructor runs. The
        // form starts checked, but a property map without the key parses as false.
        this.formFields = Lists.<FormField>newArrayList(
                new CheckboxFormField(
                        HealthCheckConfiguration.CONFIGURED_FOR_ALL,
                        messages.configureForAllLabel(),
                        messages.configureForAllHelp(),
                        false /* not required */
                ).withInitialValue(true));
    }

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

    @Override
    public Set<Tag> getTags()
    {
        // The single category tag under which the framework groups this capability.
        return Tag.tags(Tag.categoryTag("Health Check"));
    }

    /**
     * The annotations supply the default English text for each message; I18N.create below builds
     * the bundle that the name and form labels read.
     */
    private interface Messages extends MessageBundle {
        @DefaultMessage("Health Check: Configuration")
        String name();

        @DefaultMessage("Configure for all proxy repositories")
        String configureForAllLabel();

        @DefaultMessage("Configure all supported proxy repositories to regularly check with RHC for updates by default. " +
            "Newly added repositories will automatically be configured as well, for as long as this is selected.")
        String configureForAllHelp();
    }
    private static final Messages messages = I18N.create(Messages.class);

    @Override
    protected String renderAbout() throws Exception {
        HashMap<String, Object> params = Maps.newHashMap();
        // The template gets a ready-made sentence, not a boolean, so the wording lives here and
        // not in healthcheck-about.vm.
        params.put("eulaAccepted", eulaService.isEulaAccepted() ? "You have previously accepted these terms." :
                              "Please read the TOS as you have not yet accepted these terms.");
        return render("healthcheck-about.vm", params);
    }

    @Override
    public Validator validator() {
        // Used when creating: fails if any capability of this type already exists.
        return validators().capability().uniquePer(TYPE);
    }

    @Override
    public Validator validator(final CapabilityIdentity id) {
        // Used when updating: leaves the capability being edited out of the uniqueness check, so
        // saving it does not clash with itself.
        return validators().capability().uniquePerExcluding(id, TYPE);
    }

}
