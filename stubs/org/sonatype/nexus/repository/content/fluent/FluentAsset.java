// Stand-in for the host.
package org.sonatype.nexus.repository.content.fluent;

import java.util.*;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.content.*;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.view.*;

/**
 * A concrete class here, while the host API declares FluentAsset as an interface.
 */
public class FluentAsset
    implements Asset
{
  private final FormatStoreManager store;

  private final String path;

  private final String kind;

  private final Map<String, Object> attributes = new HashMap<>();

  FluentComponent component;

  private Blob blob;

  FluentAsset(final FormatStoreManager store, final String path, final String kind) {
    this.store = store;
    this.path = path;
    this.kind = kind;
  }

  @Override
  public String path() {
    return path;
  }

  @Override
  public String kind() {
    return kind;
  }

  public Optional<Component> component() {
    return Optional.ofNullable(component);
  }

  /**
   * Returns a plain mutable map here, where the host API returns a NestedAttributesMap.
   */
  public Map<String, Object> attributes() {
    return attributes;
  }

  public boolean hasBlob() {
    return blob != null;
  }

  public Content download() {
    return new Content(new Payload(blob::getInputStream));
  }

  public FluentAsset attach(final Blob newBlob) {
    if (blob != null) {
      store.checkWrite(this);
    }
    blob = newBlob;
    return this;
  }

  public FluentAsset withAttribute(final String key, final Object value) {
    attributes.put(key, value);
    return this;
  }

  public boolean delete() {
    return store.assets.remove(path, this);
  }
}
