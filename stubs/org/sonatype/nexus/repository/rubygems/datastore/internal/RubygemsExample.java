// Stand-in for the host's part: publishes .gem files and writes the store to a folder.
package org.sonatype.nexus.repository.rubygems.datastore.internal;

import java.io.IOException;
import java.nio.file.*;
import java.util.Optional;

import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.view.Payload;

public final class RubygemsExample
{
  public static void main(final String[] args) throws IOException {
    FormatStoreManager store = new FormatStoreManager();
    RubygemsContentFacetImpl facet = new RubygemsContentFacetImpl(store);
    for (int i = 1; i < args.length; i++) {
      Path gem = Path.of(args[i]);
      facet.putGem(Optional.empty(), new Payload(() -> Files.newInputStream(gem)));
    }
    for (FluentAsset asset : store.assets.values()) {
      if (asset.hasBlob()) {
        Path file = Path.of(args[0], asset.path());
        Files.createDirectories(file.getParent());
        Files.write(file, asset.download().openInputStream().readAllBytes());
        System.out.println(asset.path() + " " + asset.kind() + " " + Files.size(file));
      }
    }
  }
}
