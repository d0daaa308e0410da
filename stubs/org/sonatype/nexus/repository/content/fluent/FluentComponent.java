// Stand-in for the host.
package org.sonatype.nexus.repository.content.fluent;

import java.util.List;

import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;

/**
 * A record here, equal by store, name and version, while the host declares an interface.
 */
public record FluentComponent(FormatStoreManager store, String name, String version)
    implements Component
{
  public FluentComponent version(final String version) {
    return new FluentComponent(store, name, version);
  }

  public FluentComponent getOrCreate() {
    store.components.add(this);
    return this;
  }

  public List<FluentAsset> assets() {
    return store.assets.values().stream().filter(asset -> equals(asset.component)).toList();
  }

  public boolean delete() {
    return store.components.remove(this);
  }
}
