// Stand-in for the host.
package org.sonatype.nexus.repository.content;

public interface Asset
{
  String path();

  String kind();
}
