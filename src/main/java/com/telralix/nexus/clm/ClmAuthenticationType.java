/*
 * Lists the authentication modes and converts them to and from their names and the XO enum,
 * matching by constant name.
 */
package com.telralix.nexus.clm;

import com.telralix.nexus.clm.model.ClmAuthenticationTypeXO;

public enum ClmAuthenticationType {
  USER,
  PKI;

  public ClmAuthenticationTypeXO toXO() {
    return ClmAuthenticationTypeXO.valueOf(name());
  }

  /**
   * Enum.valueOf throws on a null or an unknown name, and matching is case-sensitive; any such
   * failure returns defaultValue, so "pki" gives the default.
   */
  public static ClmAuthenticationType valueOf(final String name, final ClmAuthenticationType defaultValue) {
    try {
      return valueOf(name);
    }
    catch (Exception ignored) {
      return defaultValue;
    }
  }

  public static ClmAuthenticationType valueOf(final ClmAuthenticationTypeXO authenticationType) {
    return valueOf(authenticationType.name());
  }
}
