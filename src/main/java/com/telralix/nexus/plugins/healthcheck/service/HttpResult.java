package com.telralix.nexus.plugins.healthcheck.service;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A result holds an open response, so the caller must close it once the content has been read.
 */
public interface HttpResult
    extends Closeable
{
  /**
   * Returns the response code.
   */
  int getStatusCode();

  /**
   * Returns a user-targeted status string.
   */
  String getStatusText();

  /**
   * Returns content of the response or null if the method execution failed.
   */
  InputStream getInputStream();

  /**
   * Returns the charset of the content.
   */
  Charset getContentCharset();

  /**
   * Denotes whether the request completed successfully or not.
   */
  boolean isSuccess();

  /**
   * Narrowed so it throws no IOException, which lets callers close a result without a try/catch.
   */
  @Override
  void close();
}
