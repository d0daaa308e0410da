// Stand-in for the host.
package org.sonatype.nexus.repository.config;

public enum WritePolicy
{
  ALLOW,
  ALLOW_ONCE,
  DENY
}
