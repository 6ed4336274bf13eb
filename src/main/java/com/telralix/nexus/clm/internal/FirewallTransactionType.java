/*
 * Kinds of firewall transaction, split by whether they act on a single component or on a whole
 * repository.
 */
package com.telralix.nexus.clm.internal;

public enum FirewallTransactionType
{
  ENABLE_REPOSITORY,
  DISABLE_REPOSITORY,
  ENABLE_QUARANTINE,
  DISABLE_QUARANTINE,
  UPDATE_UNQUARANTINED_COMPONENTS,
  EVALUATE_COMPONENT,
  REMOVE_COMPONENT;

  /**
   * True only for EVALUATE_COMPONENT and REMOVE_COMPONENT; null yields false.
   */
  public static boolean isForComponent(final FirewallTransactionType transactionType) {
    if (REMOVE_COMPONENT.equals(transactionType) || EVALUATE_COMPONENT.equals(transactionType)) {
      return true;
    }
    return false;
  }

  /**
   * True for the other five constants, so every constant satisfies exactly one of the two checks,
   * while null satisfies neither.
   */
  public static boolean isForRepository(final FirewallTransactionType transactionType) {
    if (DISABLE_QUARANTINE.equals(transactionType)
        || ENABLE_QUARANTINE.equals(transactionType)
        || UPDATE_UNQUARANTINED_COMPONENTS.equals(transactionType)
        || ENABLE_REPOSITORY.equals(transactionType)
        || DISABLE_REPOSITORY.equals(transactionType))
    {
      return true;
    }
    return false;
  }
}
