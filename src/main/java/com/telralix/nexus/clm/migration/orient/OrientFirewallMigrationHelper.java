/*
 * Extends the firewall migration helper with a hook that takes a storage asset together with an
 * attribute map.
 */
package com.telralix.nexus.clm.migration.orient;

import com.telralix.nexus.clm.migration.FirewallMigrationHelper;

import java.util.Map;

import org.sonatype.nexus.repository.storage.Asset;

public interface OrientFirewallMigrationHelper
  extends FirewallMigrationHelper
{
  void ingestAssetAttributes(Asset asset, Map<String, Object> attributes);
}
