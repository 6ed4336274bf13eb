// Stand-in for the policy server's DTO library: identifies a component by its format and coordinates.
package com.telralix.clm.dto.model.component;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON: {@code {"format": "maven", "coordinates": {"groupId": "...", "artifactId": "...", "version": "..."}}}.
 */
public class ComponentIdentifier
{
  private String format;

  private Map<String, String> coordinates = new LinkedHashMap<>();

  public String getFormat() {
    return format;
  }

  public void setFormat(final String format) {
    this.format = format;
  }

  public Map<String, String> getCoordinates() {
    return coordinates;
  }

  public void setCoordinates(final Map<String, String> coordinates) {
    this.coordinates = coordinates;
  }
}
