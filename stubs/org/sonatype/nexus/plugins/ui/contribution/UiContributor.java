// Stand-in for the host's UI contribution point: a plug-in names the scripts its screens need.
package org.sonatype.nexus.plugins.ui.contribution;

import java.util.List;

public interface UiContributor
{
  UiContribution contribute(boolean devMode);

  /**
   * The script resources a plug-in adds to the host's UI.
   */
  class UiContribution
  {
    private final List<String> dependencies;

    public UiContribution(final List<String> dependencies) {
      this.dependencies = dependencies;
    }

    public List<String> getDependencies() {
      return dependencies;
    }
  }
}
