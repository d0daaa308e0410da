// Stand-in for the host.
package org.sonatype.nexus.repository.view;

import java.io.*;

import org.sonatype.nexus.common.io.InputStreamSupplier;

/**
 * Class here, while the host's Payload is an interface.
 */
public class Payload
{
  private final InputStreamSupplier supplier;

  public Payload(final InputStreamSupplier supplier) {
    this.supplier = supplier;
  }

  public InputStream openInputStream() throws IOException {
    return supplier.get();
  }
}
