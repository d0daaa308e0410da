// Stand-in for the host.
package org.sonatype.nexus.repository.content.fluent;

import java.util.*;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public class FluentAssetBuilder
{
  private final FormatStoreManager store;

  private final Map<String, Object> attributes = new HashMap<>();

  private String path;

  private String kind;

  private FluentComponent component;

  private Blob blob;

  public FluentAssetBuilder(final FormatStoreManager store) {
    this.store = store;
  }

  public FluentAssetBuilder path(final String path) {
    this.path = path;
    return this;
  }

  public FluentAssetBuilder kind(final String kind) {
    this.kind = kind;
    return this;
  }

  public FluentAssetBuilder component(final FluentComponent component) {
    this.component = component;
    return this;
  }

  public FluentAssetBuilder attributes(final String key, final Object value) {
    attributes.put(key, value);
    return this;
  }

  public FluentAssetBuilder blob(final TempBlob tempBlob) {
    return blob(tempBlob.getBlob(), tempBlob.getHashes());
  }

  /**
   * The checksums argument is ignored in this stub, whereas the real builder stores them with the
   * asset's blob.
   */
  public FluentAssetBuilder blob(final Blob blob, final Map<HashAlgorithm, HashCode> checksums) {
    this.blob = blob;
    return this;
  }

  public Optional<FluentAsset> find() {
    return Optional.ofNullable(store.assets.get(path));
  }

  public FluentAsset save() {
    FluentAsset asset = store.assets.computeIfAbsent(path, key -> new FluentAsset(store, key, kind));
    if (component != null) {
      asset.component = component;
    }
    asset.attributes().putAll(attributes);
    return blob == null ? asset : asset.attach(blob);
  }
}
