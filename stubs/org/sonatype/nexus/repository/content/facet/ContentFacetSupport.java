// Stand-in for the host.
package org.sonatype.nexus.repository.content.facet;

import org.slf4j.*;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.fluent.*;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;

public abstract class ContentFacetSupport
{
  protected final Logger log = LoggerFactory.getLogger(getClass());

  private final FormatStoreManager store;

  protected ContentFacetSupport(final FormatStoreManager store) {
    this.store = store;
    store.writePolicyCheck = this::writePolicy;
  }

  protected FluentAssetBuilder assets() {
    return new FluentAssetBuilder(store);
  }

  /**
   * Here this and blobs() return the store itself, not FluentComponents or FluentBlobs views.
   */
  protected FormatStoreManager components() {
    return store;
  }

  protected FormatStoreManager blobs() {
    return store;
  }

  protected WritePolicy writePolicy(final Asset asset) {
    return store.writePolicy;
  }
}
