package com.telralix.nexus.clm.internal;

import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Helpers for reading firewall attributes stored as text.
 */
public class AttributeUtils
{
  private AttributeUtils() {
  }

  /**
   * Parses the stored text with the given parser. Null text, or text the parser rejects, gives
   * null.
   */
  @Nullable
  public static <T> T tryParse(@Nullable final String value, final Function<String, T> parser) {
    if (value == null) {
      return null;
    }
    try {
      return parser.apply(value);
    }
    catch (RuntimeException e) {
      return null;
    }
  }
}
