// Stand-in for the host.
package org.sonatype.nexus.repository.content;

public interface Component
{
  String name();

  String version();
}
