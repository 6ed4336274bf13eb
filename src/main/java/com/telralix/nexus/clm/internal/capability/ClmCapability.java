package com.telralix.nexus.clm.internal.capability;

import com.telralix.nexus.clm.ClmConfiguration;

import java.util.Map;

import javax.inject.Named;

import org.sonatype.nexus.capability.support.CapabilitySupport;

/**
 * The IQ Server connection: its configuration is read by
 * {@link com.telralix.nexus.clm.ClmConnector}.
 */
@Named(ClmCapabilityDescriptor.TYPE_ID)
public class ClmCapability
    extends CapabilitySupport<ClmConfiguration>
{
  @Override
  protected ClmConfiguration createConfig(final Map<String, String> properties) {
    return new ClmConfiguration(properties);
  }
}
