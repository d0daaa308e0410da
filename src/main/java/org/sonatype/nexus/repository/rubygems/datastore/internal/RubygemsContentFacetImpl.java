/*
 * Stores Ruby gems and keeps the metadata derived from them in step: the gzipped marshalled specs
 * indexes (release, prerelease and latest), one Bundler dependency asset per gem name, and a
 * deflated marshalled gemspec asset per gem. An upload is ingested into a temp blob, its gemspec
 * is read, and the gem's component is found or created before the indexes, the dependency list and
 * the gemspec asset are rewritten and the gem asset is saved. Deleting a gem removes its
 * coordinate from the same indexes and dependency list, then deletes every asset of its component
 * and the component itself. Every lookup and creation passes its path through assetPath, so stored
 * paths always start with "/".
 */
package org.sonatype.nexus.repository.rubygems.datastore.internal;

import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.zip.DeflaterInputStream;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;
import org.sonatype.nexus.repository.rubygems.RubygemsFile;
import org.sonatype.nexus.repository.rubygems.datastore.RubygemsContentFacet;
import org.sonatype.nexus.repository.rubygems.internal.BundlerGemsPayload;
import org.sonatype.nexus.repository.rubygems.internal.GZippedTempStreamSupplier;
import org.sonatype.nexus.repository.rubygems.internal.utils.GemSpecificationUtils;
import org.sonatype.nexus.repository.rubygems.marshal.BundlerGem;
import org.sonatype.nexus.repository.rubygems.marshal.BundlerGems;
import org.sonatype.nexus.repository.rubygems.marshal.GemSpecification;
import org.sonatype.nexus.repository.rubygems.marshal.Marshal;
import org.sonatype.nexus.repository.rubygems.marshal.SpecsIndex;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.StreamPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang3.StringUtils.prependIfMissing;
import static org.sonatype.nexus.repository.rubygems.AssetKind.BUNDLER_API_DEPENDENCIES;
import static org.sonatype.nexus.repository.rubygems.AssetKind.GEM;
import static org.sonatype.nexus.repository.rubygems.AssetKind.GEMSPEC;
import static org.sonatype.nexus.repository.rubygems.AssetKind.SPECS_INDEX;
import static org.sonatype.nexus.repository.rubygems.RubygemsFile.LATEST_SPECS_4_8_GZ;
import static org.sonatype.nexus.repository.rubygems.RubygemsFile.PRERELEASE_SPECS_4_8_GZ;
import static org.sonatype.nexus.repository.rubygems.RubygemsFile.SPECS_4_8_GZ;
import static org.sonatype.nexus.repository.rubygems.datastore.internal.GemCoordinateUtils.toGemCoordinate;
import static org.sonatype.nexus.repository.rubygems.internal.utils.GemSpecificationUtils.getGemSpecificationAttributes;
import static org.sonatype.nexus.repository.rubygems.marshal.Marshal.dumpAsBytes;
import static org.sonatype.nexus.repository.rubygems.marshal.Marshal.dumpAsInputStream;

@Named("rubygems")
public class RubygemsContentFacetImpl
    extends ContentFacetSupport
    implements RubygemsContentFacet
{
  /**
   * Content type given to every ingested blob and to every generated index, dependency and gemspec
   * payload.
   */
  private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

  /**
   * Digests computed on every ingest in this class; the list is unmodifiable, so callers cannot
   * change which hashes are recorded.
   */
  public static final List<HashAlgorithm> HASH_ALGORITHMS = Collections.unmodifiableList(Arrays.asList(
      HashAlgorithm.MD5,
      HashAlgorithm.SHA1));

  @Inject
  protected RubygemsContentFacetImpl(@Named("rubygems") final FormatStoreManager formatStoreManager) {
    super(formatStoreManager);
  }

  @Override
  public TempBlob ingest(final Payload payload) throws IOException {
    try (InputStream inputStream = payload.openInputStream()) {
      // The lambda returns the stream that is already open rather than opening a new one, so the
      // supplier overload can call it only once.
      return ingest(() -> inputStream);
    }
  }

  @Override
  public TempBlob ingest(final InputStreamSupplier streamSupplier) throws IOException {
    try (InputStream inputStream = streamSupplier.get()) {
      return blobs().ingest(inputStream, APPLICATION_OCTET_STREAM, HASH_ALGORITHMS);
    }
  }

  /**
   * Put gem to the Rubygems content store, retrieve gemspec and create the corresponding fluent assets
   * @param coordinate gem coordinate
   * @param payload gem blob payload
   * @throws IOException
   */
  @Override
  public void putGem(final Optional<GemCoordinate> coordinate, final Payload payload) throws IOException {
    log.trace("put gem {}", coordinate);
    try (TempBlob tempBlob = ingest(payload)) {
      GemSpecification gemspec = GemSpecificationUtils.retrieveGemSpecification(tempBlob);
      // filename of gem must match with the gemspec coordinate
      if (coordinate.isPresent() && !coordinate.get().equals(gemspec.getCoordinate())) {
        throw new IllegalArgumentException("filename and gemname from gem do not match");
      }
      putGem(gemspec, tempBlob);
    }
  }

  @Override
  public FluentAsset putGem(final GemSpecification gemspec, final TempBlob tempBlob) throws IOException {
    GemCoordinate coordinate = requireNonNull(gemspec.getCoordinate());

    // The component comes first because both the gemspec asset and the gem asset are attached to
    // it; the indexes and dependency list are rewritten before the gem asset is saved.
    FluentComponent component = getOrCreateGemComponent(coordinate);
    addToSpecsIndex(coordinate);
    addToBundlerApi(gemspec);
    updateGemspec(component, gemspec);

    return updateOrCreateGemAsset(component, gemspec, tempBlob);
  }

  @Override
  public FluentAsset putGemWithHardlink(
      final GemSpecification gemspec,
      final Blob assetBlob,
      final Map<HashAlgorithm, HashCode> checksums) throws IOException
  {
    GemCoordinate coordinate = requireNonNull(gemspec.getCoordinate());

    // Same sequence as putGem, except that the gem asset points at an existing blob with the
    // supplied checksums instead of a newly ingested temp blob.
    FluentComponent component = getOrCreateGemComponent(coordinate);
    addToSpecsIndex(coordinate);
    addToBundlerApi(gemspec);
    updateGemspec(component, gemspec);

    return updateOrCreateGemAssetWithHardlink(component, gemspec, assetBlob, checksums);
  }

  @Override
  public Content getBundlerApiDependencies(final List<String> gems) throws IOException {
    // Names that have no dependency asset are skipped, so an empty list or a list of unknown gems
    // yields an empty BundlerGems payload.
    requireNonNull(gems);
    BundlerGems result = new BundlerGems();
    List<FluentAsset> assets = new ArrayList<>();
    for (String gem : gems) {
      log.trace("load dependencies for {}", gem);
      Optional<FluentAsset> asset = findBundlerApiDependencies(gem);
      if (asset.isPresent()) {
        BundlerGems oneGem = BundlerContentApiUtils.asBundlerGems(asset.get());
        result.addAll(oneGem.getGems());
        assets.add(asset.get());
      }
    }
    Content content = new Content(new BundlerGemsPayload(result));
    // The assets that were read are kept on the content under "assetList", alongside the merged
    // gem entries.
    content.getAttributes().set("assetList", assets);
    return content;
  }

  @Override
  public Set<String> deleteGem(final String assetPath) throws IOException {
    // Returns the paths of the assets actually deleted; a missing path, an asset that is not of
    // kind GEM, or a gem with no component all yield an empty set and change nothing.
    Optional<FluentAsset> rubygemsAsset = get(assetPath);

    if (!rubygemsAsset.isPresent()) {
      return Collections.emptySet();
    }

    FluentAsset asset = rubygemsAsset.get();
    if (!asset.kind().equals(GEM.name())) {
      log.trace("Did not delete: {}", asset);
      return Collections.emptySet();
    }

    Optional<Component> component = asset.component();
    if (component.isPresent()) {
      GemCoordinate coordinate = toGemCoordinate(component.get(), asset);
      // Both indexes are updated before the assets go, because the coordinate is built from the
      // component and the asset that are about to be deleted.
      deleteFromSpecsIndex(coordinate);
      deleteFromBundlerApi(coordinate);
      ImmutableSet.Builder<String> deletedPaths = ImmutableSet.builder();
      FluentComponent componentToDelete = components().with(component.get());
      // Every asset of the component is deleted, including the gemspec asset, and only those whose
      // delete reports success are added to the result.
      componentToDelete.assets().forEach(assetToDelete -> {
        if (assetToDelete.delete()) {
          deletedPaths.add(assetToDelete.path());
        }
      });
      componentToDelete.delete();
      return deletedPaths.build();
    }

    return Collections.emptySet();
  }

  @Override
  public Optional<FluentAsset> get(final String assetPath) {
    // Normalising the path lets "gems/a-1.0.gem" and "/gems/a-1.0.gem" find the same asset.
    return assets().path(assetPath(assetPath)).find();
  }

  @Override
  public FluentAsset restoreGem(final String path, final GemCoordinate gemCoordinate, final Payload payload)
      throws IOException {
    Optional<FluentAsset> gem = get(path);
    // An existing gem is returned untouched; only a missing one is ingested and saved. Unlike
    // putGem, this path does not update the specs indexes, the Bundler dependencies or the gemspec
    // asset.
    if (!gem.isPresent()) {
      try (TempBlob tempBlob = blobs().ingest(payload, HASH_ALGORITHMS)) {
        GemSpecification gemspec = GemSpecificationUtils.retrieveGemSpecification(tempBlob);
        gem = Optional.of(updateOrCreateGemAsset(getOrCreateGemComponent(gemCoordinate), gemspec, tempBlob));
      }
    }
    return gem.get();
  }

  @Override
  public FluentAsset restoreAsset(final String path, final AssetKind assetKind, final Payload payload) {
    // The payload is ingested even when the asset already exists; in that case the existing asset
    // is returned as found and the temp blob is closed unused.
    try (TempBlob tempBlob = blobs().ingest(payload, HASH_ALGORITHMS)) {
      Optional<FluentAsset> fluentAsset = assets()
          .path(assetPath(path))
          .find();
      return fluentAsset.orElseGet(() -> assets()
          .path(assetPath(path))
          .kind(assetKind.name())
          .blob(tempBlob)
          .save());
    }
  }

  public Optional<FluentAsset> findBundlerApiDependencies(final String name) {
    // Looks up the dependency asset for one gem name at the path given by
    // GemCoordinate.dependenciesPath, without creating it.
    return get(GemCoordinate.dependenciesPath(name));
  }

  @Override
  public FluentAsset getCachedOrNewSpecsIndex(final String path) throws IOException {
    Optional<FluentAsset> cachedSpecsIndex = get(path);
    if (cachedSpecsIndex.isPresent()) {
      return cachedSpecsIndex.get();
    }
    // A new index asset is written with an empty SpecsIndex, so callers always get an asset that
    // holds a readable gzipped index.
    FluentAsset asset = createAsset(assetPath(path), AssetKind.SPECS_INDEX.name());
    return updateSpecsIndex(asset, new SpecsIndex());
  }

  @Override
  public FluentAsset updateOrCreateGemAsset(
      final FluentComponent component,
      final GemSpecification gemSpecification,
      final TempBlob tempBlob)
  {
    // Saving through the builder creates the gem asset or updates the one already at the gem path.
    return prepareGemFluentAsset(component, gemSpecification)
        .blob(tempBlob)
        .save();
  }

  @Override
  public FluentAsset updateOrCreateGemAssetWithHardlink(
      final FluentComponent component,
      final GemSpecification gemSpecification,
      final Blob blob,
      final Map<HashAlgorithm, HashCode> checksums)
  {
    return prepareGemFluentAsset(component, gemSpecification)
        .blob(blob, checksums)
        .save();
  }

  /**
   * Shared by both gem save paths: the asset path comes from the coordinate's gemPath and the
   * "rubygems" attributes come from the gemspec, so the two paths differ only in how the blob is
   * attached.
   */
  private FluentAssetBuilder prepareGemFluentAsset(
      final FluentComponent component,
      final GemSpecification gemSpecification)
  {
    GemCoordinate coordinate = requireNonNull(gemSpecification.getCoordinate());
    String path = assetPath(coordinate.gemPath());
    return assets()
        .path(path)
        .kind(GEM.name())
        .component(component)
        .attributes("rubygems", getGemSpecificationAttributes(gemSpecification));
  }

  @Override
  public FluentComponent getOrCreateGemComponent(final GemCoordinate coordinate) {
    checkNotNull(coordinate);

    // Components are keyed by name and version only; the platform is recorded on the gemspec asset
    // instead.
    return components()
        .name(coordinate.getName())
        .version(coordinate.getVersion())
        .getOrCreate();
  }

  @Override
  public FluentAsset getOrCreateGemspecAsset(final FluentComponent component, final GemCoordinate coordinate) {
    String gemspecPath = coordinate.gemspecPath();
    Optional<FluentAsset> gemspecAsset = get(gemspecPath);
    // A new gemspec asset is saved without a blob and carries only the platform attribute;
    // updateGemspec attaches its content. An existing asset is returned without its attributes
    // being refreshed.
    if (!gemspecAsset.isPresent()) {
      FluentAsset asset = createAsset(assetPath(gemspecPath), GEMSPEC.name(), component);
      log.trace("Created asset: {}", gemspecPath);
      Map<String, String> formatAttributes = new HashMap<>();
      formatAttributes.put("platform", coordinate.getPlatform());
      asset.withAttribute("rubygems", formatAttributes);
      return asset;
    }
    else {
      return gemspecAsset.get();
    }
  }

  @Override
  public FluentAsset getBundlerGemAsset(final String path) {
    // assetPath is applied here and again inside get, which is harmless because the prefix is
    // added only when it is missing.
    Optional<FluentAsset> asset = get(assetPath(path));
    // A missing dependency asset is created with no blob.
    return asset.orElseGet(() -> assets()
        .path(assetPath(path))
        .kind(BUNDLER_API_DEPENDENCIES.name())
        .save());
  }

  @Override
  public FluentAsset getSpecsIndexAsset(final RubygemsFile file, final TempBlob tempBlob) {
    String assetPath = assetPath(file.getPath());
    Optional<FluentAsset> asset = get(assetPath);
    // The temp blob is used only when no index exists at the path; an existing index is returned
    // without that content.
    return asset.orElseGet(() -> assets()
        .path(assetPath)
        .kind(SPECS_INDEX.name())
        .blob(tempBlob)
        .save());
  }

  @Override
  protected WritePolicy writePolicy(final Asset asset) {
    // Specs indexes and Bundler dependency assets are rewritten on every put and delete, so under
    // ALLOW_ONCE those two kinds are given ALLOW; every other kind, and every other base policy,
    // is returned unchanged.
    WritePolicy writePolicy = super.writePolicy(asset);
    if (writePolicy == WritePolicy.ALLOW_ONCE) {
      String assetKind = asset.kind();
      if (Objects.equals(AssetKind.SPECS_INDEX.name(), assetKind) ||
          Objects.equals(AssetKind.BUNDLER_API_DEPENDENCIES.name(), assetKind)) {
        return WritePolicy.ALLOW;
      }
    }
    return writePolicy;
  }

  /**
   * Create an asset at the given path.
   */
  private FluentAsset createAsset(final String path, final String assetKind) {
    return assets().path(path).kind(assetKind).save();
  }

  /**
   * Create an asset at the given path referenced to a component.
   */
  private FluentAsset createAsset(final String path, final String assetKind, final FluentComponent component) {
    return assets()
        .path(path)
        .kind(assetKind)
        .component(component)
        .save();
  }

  /**
   * Update an existing asset with the given content.
   */
  @Override
  public FluentAsset updateAsset(final FluentAsset asset, final Payload payload) {
    try (TempBlob tempBlob = blobs().ingest(payload, HASH_ALGORITHMS)) {
      return asset.attach(tempBlob);
    }
  }

  /**
   * Add the gem coordinate to the specs index found in the store.
   */
  @Override
  public void addToSpecsIndex(final GemCoordinate coordinate) throws IOException {
    log.trace("Adding {} to specs-index", coordinate);
    // The file is chosen by coordinate: a prerelease gem goes into the prerelease specs file and
    // any other gem into the main specs file.
    String path = coordinate.isPrereleaseGem() ? PRERELEASE_SPECS_4_8_GZ : SPECS_4_8_GZ;
    // An index created here has no blob yet, which asSpecsIndex reads as an empty index.
    FluentAsset asset = get(path)
        .orElseGet(() -> createAsset(assetPath(path), SPECS_INDEX.name()));

    SpecsIndex index = asSpecsIndex(asset);
    index.add(coordinate);
    updateSpecsIndex(asset, index);

    // The latest index is rebuilt from the full release index each time, so prerelease additions
    // never touch it.
    if (!coordinate.isPrereleaseGem()) {
      updateLatestSpecsIndex(index);
    }
  }

  /**
   * Delete spec from the specs file found in the store
   */
  private void deleteFromSpecsIndex(final GemCoordinate coordinate) throws IOException {
    log.trace("Deleting {} to specs-index", coordinate);
    String path = coordinate.isPrereleaseGem() ? PRERELEASE_SPECS_4_8_GZ : SPECS_4_8_GZ;

    // A missing index means there is nothing to remove, so no index asset is created on delete.
    Optional<FluentAsset> specIndex = get(path);
    if (specIndex.isPresent()) {
      FluentAsset asset = specIndex.get();
      SpecsIndex index = asSpecsIndex(asset);
      index.remove(coordinate);
      updateSpecsIndex(asset, index);

      // prerelease gems are not part of the latest specs index
      if (!coordinate.isPrereleaseGem()) {
        updateLatestSpecsIndex(index);
      }
    }
  }

  /**
   * Store asset in a GZ compressed binary format.
   */
  private FluentAsset updateSpecsIndex(final FluentAsset specs, final SpecsIndex index) throws IOException {
    // The marshalled index stream is gzipped through the temp supplier; both are closed once
    // updateAsset has stored the result.
    try (InputStream inputStream = dumpAsInputStream(index);
        GZippedTempStreamSupplier streamSupplier = new GZippedTempStreamSupplier(inputStream)) {
      return updateAsset(specs,
          new StreamPayload(streamSupplier, inputStream.available(), APPLICATION_OCTET_STREAM));
    }
  }

  /**
   * Delete given spec from the Bundler API dependencies
   */
  private void deleteFromBundlerApi(final GemCoordinate coordinate) throws IOException {
    // This lookup creates the dependency asset when none exists; if removing the entry leaves no
    // gems, updateBundlerGems deletes the asset again.
    FluentAsset asset = getBundlerApiDependencies(coordinate.getName());
    BundlerGems gems = BundlerContentApiUtils.asBundlerGems(asset);
    gems.remove(new BundlerGem(coordinate));
    updateBundlerGems(asset, gems);
  }

  /**
   * Read asset binary and returns {@link SpecsIndex}.
   */
  private static SpecsIndex asSpecsIndex(final FluentAsset asset) throws IOException {
    // A blobless asset, such as one just created by createAsset, is read as an empty index instead
    // of failing on a missing download.
    if (!asset.hasBlob()) {
      return new SpecsIndex();
    }
    try (InputStream is = new GZIPInputStream(asset.download().openInputStream())) {
      return Marshal.loadAs(is, SpecsIndex.class);
    }
  }

  /**
   * Update latest specs index file
   */
  private void updateLatestSpecsIndex(final SpecsIndex index) throws IOException {
    // Created on first use; on each call it is overwritten with the index reduced by toLatest.
    Optional<FluentAsset> latest = get(assetPath(LATEST_SPECS_4_8_GZ));
    FluentAsset asset;
    if (latest.isPresent()) {
      asset = latest.get();
    }
    else {
      asset = createAsset(assetPath(LATEST_SPECS_4_8_GZ), SPECS_INDEX.name());
    }
    updateSpecsIndex(asset, index.toLatest());
  }

  /**
   * Add {@link GemSpecification} to Bundler API
   */
  @Override
  public void addToBundlerApi(final GemSpecification gemspec) throws IOException {
    // Appends the gem to the existing dependency list for its name, or to an empty list held in a
    // newly created asset.
    FluentAsset asset = getBundlerApiDependencies(gemspec.getName());
    BundlerGems gems = BundlerContentApiUtils.asBundlerGems(asset);
    gems.add(new BundlerGem(gemspec));
    updateBundlerGems(asset, gems);
  }

  /**
   * Store gemspec as a deflated marshalled asset
   */
  private void updateGemspec(final FluentComponent component, final GemSpecification gemspec) throws IOException {
    FluentAsset asset = getOrCreateGemspecAsset(component,
        requireNonNull(gemspec.getCoordinate()));
    // The gemspec is marshalled to bytes once; each call of the supplier deflates a fresh stream
    // over those bytes, and the declared length is the byte count before deflation.
    byte[] bytes = dumpAsBytes(gemspec);
    updateAsset(asset, new StreamPayload(() -> new DeflaterInputStream(new ByteArrayInputStream(bytes)),
        bytes.length, APPLICATION_OCTET_STREAM));
  }

  /**
   * Get-or-create counterpart of findBundlerApiDependencies; a created asset has no blob until
   * updateBundlerGems writes one.
   */
  private FluentAsset getBundlerApiDependencies(final String name) {
    Optional<FluentAsset> asset = findBundlerApiDependencies(name);
    if (asset.isPresent()) {
      return asset.get();
    }
    else {
      return createAsset(assetPath(GemCoordinate.dependenciesPath(name)), BUNDLER_API_DEPENDENCIES.name());
    }
  }

  private void updateBundlerGems(final FluentAsset asset, final BundlerGems gems) throws IOException {
    // An empty list deletes the asset instead of storing it, so removing the last version of a gem
    // also removes its dependency file.
    if (gems.getGems().isEmpty()) {
      asset.delete();
    }
    else {
      byte[] bytes = dumpAsBytes(gems);
      updateAsset(asset, new StreamPayload(() -> new ByteArrayInputStream(bytes), bytes.length, APPLICATION_OCTET_STREAM));
    }
  }

  private static String assetPath(final String assetPath) {
    // Adds a leading "/" only when it is absent, for example "specs.4.8.gz" becomes
    // "/specs.4.8.gz" while "/specs.4.8.gz" stays the same, so calling it twice is harmless.
    return prependIfMissing(assetPath, "/");
  }
}
