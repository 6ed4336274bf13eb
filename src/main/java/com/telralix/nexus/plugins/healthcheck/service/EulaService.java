package com.telralix.nexus.plugins.healthcheck.service;

/**
 * All three methods share one accepted flag; after clearEula, isEulaAccepted returns false.
 */
public interface EulaService
{
  /**
   * Sets the INSIGHT eula accepted.  Does not perform any validation.
   */
  void acceptEula();

  /**
   * Sets the INSIGHT eula not accepted.  Does not perform any validation.
   */
  public void clearEula();

  /**
   * Returns boolean saying if insight eula has been accepted or not.  Does not perform any validation.
   * 
   * @return boolean
   */
  boolean isEulaAccepted();
}
