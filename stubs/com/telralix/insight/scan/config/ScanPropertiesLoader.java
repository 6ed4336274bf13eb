// Stand-in for the scanner library's scan properties loader; the server reads no scan properties, so the callers
// only create it and hand it to the scanner.
package com.telralix.insight.scan.config;

public class ScanPropertiesLoader
{
}
