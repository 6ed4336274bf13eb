/*
 * Captures an HTTP response's status code, reason phrase, content type and body stream once, so
 * callers read them without the response. A missing entity or content yields an empty stream, and
 * close releases that stream.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.HttpResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.ContentType;

public class HttpResultImpl
    implements HttpResult
{

  private final int statusCode;

  private final String statusText;

  private final InputStream is;

  private final ContentType contentType;

  public HttpResultImpl(final HttpResponse response)
      throws IOException
  {
    final StatusLine status = response.getStatusLine();
    this.statusCode = status.getStatusCode();
    this.statusText = status.getReasonPhrase();

    final HttpEntity entity = response.getEntity();
    // getOrDefault falls back to a default content type when the entity gives none.
    this.contentType = ContentType.getOrDefault(entity);

    InputStream is = entity != null ? entity.getContent() : null;
    this.is = is != null ? is : new ByteArrayInputStream(new byte[0]);
  }

  @Override
  public int getStatusCode() {
    return statusCode;
  }

  @Override
  public String getStatusText() {
    return statusText;
  }

  @Override
  public InputStream getInputStream() {
    return is;
  }

  @Override
  public boolean isSuccess() {
    // Any 2xx code counts: 204 is a success, while 199 and 300 are not.
    return 200 <= statusCode && statusCode < 300;
  }

  @Override
  public void close() {
    // Closing quietly swallows any IOException from the stream.
    IOUtils.closeQuietly(is);
  }

  @Override
  public Charset getContentCharset() {
    // May be null when the content type names no charset.
    return contentType.getCharset();
  }

}
