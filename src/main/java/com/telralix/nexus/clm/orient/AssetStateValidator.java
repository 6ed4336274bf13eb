/*
 * Decides from an asset and a response whether the asset counts as new.
 */
package com.telralix.nexus.clm.orient;

import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.view.Response;

public interface AssetStateValidator {
  boolean isNew(final Asset asset, final Response response);
}
