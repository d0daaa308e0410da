/*
 * Reads the Bundler dependency list held in an asset's blob as Ruby Marshal data.
 */
package org.sonatype.nexus.repository.rubygems.datastore.internal;

import java.io.*;

import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.rubygems.marshal.*;

public final class BundlerContentApiUtils
{
  public static BundlerGems asBundlerGems(final FluentAsset asset) throws IOException {
    // An asset with no blob yet, such as a newly created dependencies asset, reads as an empty
    // list.
    if (!asset.hasBlob()) {
      return new BundlerGems();
    }
    try (InputStream inputStream = asset.download().openInputStream()) {
      return Marshal.loadAs(inputStream, BundlerGems.class);
    }
  }
}
