/*
 * Describes a stored Maven item through its SHA-1, Maven coordinates, last access time and key.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import org.sonatype.nexus.proxy.maven.gav.Gav;

interface StoredMavenItem {

    public String getSha1();

    public Gav getGav();

    public long getLastAccess();

    public String getKey();

}
