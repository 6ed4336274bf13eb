package com.telralix.nexus.clm.model;

/**
 * How the IQ Server connection authenticates, as exchanged with the UI and REST clients.
 */
public enum ClmAuthenticationTypeXO
{
  USER,
  PKI
}
