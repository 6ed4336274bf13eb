/*
 * Names the healthcheck model that upgrade steps refer to by name.
 */
package com.telralix.nexus.plugins.healthcheck.upgrade;

public interface HealthCheckModel
{
  String NAME = "healthcheck";
}
