// Stand-in for the policy server's DTO library: the proprietary component names and namespaces of one format.
package com.telralix.clm.dto.model.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * JSON: {@code {"format": "maven2", "names": ["..."], "namespaces": ["..."]}}.
 */
public class ProprietaryComponentNames
{
  private String format;

  private final List<String> names = new ArrayList<>();

  private final List<String> namespaces = new ArrayList<>();

  public ProprietaryComponentNames(final String format) {
    this.format = format;
  }

  public String getFormat() {
    return format;
  }

  public List<String> getNames() {
    return names;
  }

  public List<String> getNamespaces() {
    return namespaces;
  }

  public void addNames(final Collection<String> names) {
    this.names.addAll(names);
  }

  public void addNamespaces(final Collection<String> namespaces) {
    this.namespaces.addAll(namespaces);
  }

  @Override
  public String toString() {
    return "format=" + format + ", names=" + names + ", namespaces=" + namespaces;
  }
}
