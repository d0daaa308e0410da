// Stand-in for the host.
package org.sonatype.nexus.common.hash;

public enum HashAlgorithm
{
  MD5,
  SHA1
}
