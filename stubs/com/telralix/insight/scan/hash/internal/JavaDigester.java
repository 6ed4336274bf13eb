// Stand-in for the scanner library's digester over the JDK's message digests; the container evaluation digests no
// files, so the callers only create it and hand it to the default digester.
package com.telralix.insight.scan.hash.internal;

public class JavaDigester
{
}
