package com.telralix.nexus.plugins.healthcheck.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Generic interface for web content server logic.
 */
public interface WebServerService
{
  // ----------------------------------------------------------------------------------------
  // Inner Classes
  // ----------------------------------------------------------------------------------------

  /** Simple struct-like class for representing server content items. */
  static class ContentItem
  {
    /**
     * Both fields are fixed at construction. The File itself is re-read on every call, so the
     * results of getLastModified and exists can change between calls.
     */
    private final File file;
    private final String mediaType;

    /**
     * Neither argument is checked. A null item makes getLastModified and exists throw
     * NullPointerException.
     */
    public ContentItem(File item, String contentType)
    {
      this.file = item;
      this.mediaType = contentType;
    }

    public String getMediaType()
    {
      return mediaType;
    }

    public File getFile()
    {
      return file;
    }

    /**
     * Follows File.lastModified, so this returns 0 when the file is missing or cannot be read.
     * Callers that compare timestamps need to treat 0 as unknown.
     */
    public long getLastModified()
    {
      return file.lastModified();
    }

    public boolean exists()
    {
      return file.exists();
    }
  }

  // ----------------------------------------------------------------------------------------
  // API
  // ----------------------------------------------------------------------------------------

  /**
   * Initialization of extracted content. If the content is packaged in an archive,
   * get a file handle to the existing archive (which will be used when unpacked),
   * otherwise set the directory used for content extracted with extract().
   */
  void initialize(File resourceDir, String bundleName);

  /** Unpacks the bundle, assumed to be a zip file, to binary resources. */
  void extractBundle(InputStream bundle) throws IOException;

  /** Unpacks an input stream to resources under the given path. */
  void extract(String path, InputStream bundle) throws IOException;

  /**
   * Gets representation of a content entry at the given path. Generates a
   * ContentItem model object that can be used to generate the HttpResponse.
   */
  ContentItem getContentItem(String path) throws IOException;

  /**
   * The bundle exists if all expected metadata exists within the www store.
   */
  boolean bundleExists();

  /**
   * Gets the properties from the bundle.
   */
  Properties getBundleProperties();
}
