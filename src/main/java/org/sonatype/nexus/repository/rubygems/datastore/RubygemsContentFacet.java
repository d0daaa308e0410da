/*
 * Stores and serves a RubyGems repository's content. Payloads become temporary blobs, and gems are
 * stored with their gemspecs. The specs indexes and Bundler dependency files are kept beside them.
 * The finer methods, which create or update one component, asset or index at a time, can also be
 * called on their own.
 */
package org.sonatype.nexus.repository.rubygems.datastore;

import java.io.IOException;
import java.util.*;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.content.fluent.*;
import org.sonatype.nexus.repository.rubygems.*;
import org.sonatype.nexus.repository.rubygems.marshal.GemSpecification;
import org.sonatype.nexus.repository.view.*;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public interface RubygemsContentFacet
{
  TempBlob ingest(Payload payload) throws IOException;

  TempBlob ingest(InputStreamSupplier streamSupplier) throws IOException;

  /**
   * In the tested implementation, a coordinate that does not match the gem throws
   * IllegalArgumentException and a payload that is not a gem throws IOException, and in both cases
   * nothing is stored; storing a gem again under the allow-once write policy throws
   * IllegalStateException.
   */
  void putGem(Optional<GemCoordinate> coordinate, Payload payload) throws IOException;

  FluentAsset putGem(GemSpecification gemspec, TempBlob tempBlob) throws IOException;

  FluentAsset putGemWithHardlink(GemSpecification gemspec, Blob assetBlob, Map<HashAlgorithm, HashCode> checksums)
      throws IOException;

  Content getBundlerApiDependencies(List<String> gems) throws IOException;

  /**
   * As tested, a specs index path gives an empty set, and a gem path gives the removed gem and
   * gemspec paths with a leading slash; deleting a name's last gem also drops its dependency file
   * and component.
   */
  Set<String> deleteGem(String assetPath) throws IOException;

  Optional<FluentAsset> get(String assetPath);

  /**
   * As tested, a path that already exists returns the stored asset unchanged, even with null
   * arguments or another payload.
   */
  FluentAsset restoreGem(String path, GemCoordinate gemCoordinate, Payload payload) throws IOException;

  FluentAsset restoreAsset(String path, AssetKind assetKind, Payload payload);

  FluentAsset getCachedOrNewSpecsIndex(String path) throws IOException;

  FluentAsset updateOrCreateGemAsset(FluentComponent component, GemSpecification gemSpecification, TempBlob tempBlob);

  FluentAsset updateOrCreateGemAssetWithHardlink(FluentComponent component, GemSpecification gemSpecification, Blob blob,
      Map<HashAlgorithm, HashCode> checksums);

  FluentComponent getOrCreateGemComponent(GemCoordinate coordinate);

  FluentAsset getOrCreateGemspecAsset(FluentComponent component, GemCoordinate coordinate);

  FluentAsset getBundlerGemAsset(String path);

  FluentAsset getSpecsIndexAsset(RubygemsFile file, TempBlob tempBlob);

  FluentAsset updateAsset(FluentAsset asset, Payload payload);

  void addToSpecsIndex(GemCoordinate coordinate) throws IOException;

  void addToBundlerApi(GemSpecification gemspec) throws IOException;
}
