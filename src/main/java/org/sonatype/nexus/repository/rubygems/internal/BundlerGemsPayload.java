/*
 * Serves a Bundler dependency list as a payload of Ruby Marshal bytes, which the supplier lambda
 * produces rather than the constructor.
 */
package org.sonatype.nexus.repository.rubygems.internal;

import org.sonatype.nexus.repository.rubygems.marshal.*;
import org.sonatype.nexus.repository.view.Payload;

public class BundlerGemsPayload
    extends Payload
{
  public BundlerGemsPayload(final BundlerGems gems) {
    super(() -> Marshal.dumpAsInputStream(gems));
  }
}
