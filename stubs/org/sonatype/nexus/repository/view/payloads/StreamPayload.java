// Stand-in for the host.
package org.sonatype.nexus.repository.view.payloads;

import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.view.Payload;

public class StreamPayload
    extends Payload
{
  /**
   * The size and contentType are dropped in this stub, unlike the real StreamPayload, which
   * reports them.
   */
  public StreamPayload(final InputStreamSupplier supplier, final long size, final String contentType) {
    super(supplier);
  }
}
