// Stand-in for the scanner library's scan writer: writes a scan as gzip-compressed XML.
package com.telralix.insight.scan.model.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.Repository;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanSummary;

/**
 * Writes the elements in the order they are given, between {@link #openScan} and {@link #closeScan}. The file is
 * gzip-compressed UTF-8 XML of this shape (attributes with a null value are left out):
 * <pre>
 * &lt;scan&gt;
 *   &lt;repository instanceId="..." id="central" name="central" format="maven2" remoteUrl="https://..."/&gt;
 *   &lt;item id="g:a:jar:1.0" path="/g/a/1.0/a-1.0.jar" sha1="&lt;hex&gt;" lastAccess="&lt;epoch millis&gt;"/&gt;
 *   ... one item per scanned file ...
 *   &lt;summary startTime="&lt;millis&gt;" endTime="&lt;millis&gt;" files="12" archives="10" snapshots="0"&gt;
 *     &lt;client name="operatingSystem" value="Linux 6.1"/&gt;
 *   &lt;/summary&gt;
 *   &lt;configuration&gt;
 *     &lt;property name="scanRate" value="100"/&gt;
 *   &lt;/configuration&gt;
 * &lt;/scan&gt;
 * </pre>
 */
public class ScanWriter
    implements Closeable
{
  private final OutputStream out;

  private final XMLStreamWriter xml;

  public ScanWriter(final File file) throws IOException {
    this.out = new GZIPOutputStream(new FileOutputStream(file));
    try {
      this.xml = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
    }
    catch (XMLStreamException e) {
      out.close();
      throw new IOException(e);
    }
  }

  public void openScan(final Scan scan) throws IOException {
    try {
      xml.writeStartDocument("UTF-8", "1.0");
      xml.writeStartElement("scan");
    }
    catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }

  public void writeRepository(final Repository repository) throws IOException {
    try {
      xml.writeEmptyElement("repository");
      attribute("instanceId", repository.getInstanceId());
      attribute("id", repository.getId());
      attribute("name", repository.getName());
      attribute("format", repository.getFormat());
      attribute("remoteUrl", repository.getRemoteUrl());
    }
    catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }

  public void writeScanItem(final DirectoryScanItem item) throws IOException {
    try {
      xml.writeEmptyElement("item");
      attribute("id", item.getId());
      attribute("path", item.getPath());
      attribute("sha1", item.getSha1());
      attribute("lastAccess", String.valueOf(item.getLastAccess()));
    }
    catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }

  public void writeSummary(final ScanSummary summary) throws IOException {
    try {
      xml.writeStartElement("summary");
      attribute("startTime", String.valueOf(summary.getStartTime()));
      attribute("endTime", String.valueOf(summary.getEndTime()));
      attribute("files", String.valueOf(summary.getFiles()));
      attribute("archives", String.valueOf(summary.getArchives()));
      attribute("snapshots", String.valueOf(summary.getSnapshots()));
      namedValues("client", summary.getClient());
      xml.writeEndElement();
    }
    catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }

  public void writeConfiguration(final ScanConfiguration configuration) throws IOException {
    try {
      xml.writeStartElement("configuration");
      namedValues("property", configuration.getProperties());
      xml.writeEndElement();
    }
    catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }

  /**
   * Ends the scan element and the document.
   */
  public void closeScan() throws IOException {
    try {
      xml.writeEndElement();
      xml.writeEndDocument();
      xml.flush();
    }
    catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }

  @Override
  public void close() throws IOException {
    try {
      xml.close();
    }
    catch (XMLStreamException e) {
      throw new IOException(e);
    }
    finally {
      out.close();
    }
  }

  private void namedValues(final String element, final Map<String, String> values) throws XMLStreamException {
    for (Map.Entry<String, String> entry : values.entrySet()) {
      xml.writeEmptyElement(element);
      attribute("name", entry.getKey());
      attribute("value", entry.getValue());
    }
  }

  private void attribute(final String name, final String value) throws XMLStreamException {
    if (value != null) {
      xml.writeAttribute(name, value);
    }
  }
}
