// Stand-in for the scanner library's anonymizer; the callers only create it and hand it to the scanners, and the
// health check writes plain (not anonymized) ids.
package com.telralix.insight.scan.anon;

public class Anonymizer
{
}
