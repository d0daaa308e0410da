// Stand-in for the host.
package org.sonatype.nexus.blobstore.api;

import java.io.*;

/**
 * Class here, while the host's Blob is an interface.
 */
public class Blob
{
  private final byte[] bytes;

  public Blob(final byte[] bytes) {
    this.bytes = bytes;
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(bytes);
  }
}
