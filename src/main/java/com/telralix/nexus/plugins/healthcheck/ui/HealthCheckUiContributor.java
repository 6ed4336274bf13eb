/*
 * Supplies this plugin's UI contribution as a named singleton component, built from a fixed group
 * id and ARTIFACT_ID.
 */
package com.telralix.nexus.plugins.healthcheck.ui;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributionBuilder;
import org.sonatype.nexus.plugins.ui.contribution.UiContributor;

@Named
@Singleton
public class HealthCheckUiContributor
    implements UiContributor
{
  public static final String ARTIFACT_ID = "nexus-healthcheck-base";

  @Override
  public UiContribution contribute(final boolean devMode) {
    // The devMode flag is passed straight through to build.
    return new UiContributionBuilder(this, "com.telralix.nexus.plugins", ARTIFACT_ID).build(devMode);
  }
}
