/*
 * Holds the "/healthcheck" prefix, which the resource URIs here spell out literally.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

public class RestBase {
 public static final String REST_PREFIX = "/healthcheck";
}
