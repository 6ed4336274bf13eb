package com.telralix.nexus.plugins.healthcheck.task;

/**
 * An item that is part of a health check system.
 */
public interface HealthCheckItem
{
    /**
     * Null when no Maven coordinates apply. Path and SHA-1 must both be non-null for an item to be
     * scanned.
     */
    String getId();

    String getSha1();

    long getLastAccess();

    boolean isSnapshot();

    String getPath();
}
