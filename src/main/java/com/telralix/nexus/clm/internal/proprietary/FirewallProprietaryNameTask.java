package com.telralix.nexus.clm.internal.proprietary;

/**
 * Task that sends the names and namespaces of a repository's components to IQ Server, which treats
 * them as proprietary.
 */
public interface FirewallProprietaryNameTask
{
}
