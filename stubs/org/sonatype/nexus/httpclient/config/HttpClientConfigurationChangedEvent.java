// Stand-in for the host's event posted when its HTTP client settings (remote connection, proxy) change.
package org.sonatype.nexus.httpclient.config;

public class HttpClientConfigurationChangedEvent
{
}
