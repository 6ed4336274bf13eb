// Stand-in for the host's builder of a plug-in's UI contribution: its main script, named after the plug-in.
package org.sonatype.nexus.plugins.ui.contribution;

import java.util.Collections;

import org.sonatype.nexus.plugins.ui.contribution.UiContributor.UiContribution;

import static com.google.common.base.Preconditions.checkNotNull;

public class UiContributionBuilder
{
  private final String groupId;

  private final String artifactId;

  /**
   * @param owner the contributing component
   */
  public UiContributionBuilder(final Object owner, final String groupId, final String artifactId) {
    checkNotNull(owner);
    this.groupId = checkNotNull(groupId);
    this.artifactId = checkNotNull(artifactId);
  }

  /**
   * The plug-in's script under static/js/, for example {@code static/js/my-plugin.js}; in dev mode the
   * readable {@code static/js/my-plugin-debug.js}.
   */
  public UiContribution build(final boolean devMode) {
    String script = "static/js/" + artifactId + (devMode ? "-debug.js" : ".js");
    return new UiContribution(Collections.singletonList(groupId + ":" + script));
  }
}
