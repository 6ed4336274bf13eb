/*
 * Records acceptance of the Insight EULA as a boolean under one key in the java.util.prefs user
 * node for the EulaService package. Writes are flushed at once and reads sync first. Any
 * backing-store failure is logged rather than thrown.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.EulaService;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.common.ComponentSupport;

@Named
@Singleton
public class EulaServiceImpl extends ComponentSupport implements EulaService
{
  static private final String EULA_ACCEPTED_KEY = "eulaAccepted";

  public EulaServiceImpl()
  {
  }

  @Override
  public void acceptEula()
  {
    try {
      Preferences preferences = getPreferences();
      preferences.putBoolean(EULA_ACCEPTED_KEY, true);
      preferences.flush();
    }
    catch (BackingStoreException e) {
      log.warn("Could not flush EULA preferences", e);
    }
  }

  @Override
  public void clearEula()
  {
    try {
      Preferences preferences = getPreferences();
      // Removing the key instead of storing false lets isEulaAccepted fall back to its default of
      // false.
      preferences.remove(EULA_ACCEPTED_KEY);
      preferences.flush();
    }
    catch (BackingStoreException e) {
      log.warn("Could not flush EULA preferences", e);
    }
  }

  @Override
  public boolean isEulaAccepted()
  {
    try {
      Preferences preferences = getPreferences();
      // Syncing the user root and then the node picks up changes that other processes wrote to the
      // backing store since this JVM last read it.
      Preferences.userRoot().sync();
      preferences.sync();
      return preferences.getBoolean(EULA_ACCEPTED_KEY, false);
    }
    catch (BackingStoreException e) {
      log.warn("Could not sync EULA preferences", e);
    }
    return false;
  }

  private static Preferences getPreferences()
  {
    return Preferences.userNodeForPackage(EulaService.class);
  }
}
