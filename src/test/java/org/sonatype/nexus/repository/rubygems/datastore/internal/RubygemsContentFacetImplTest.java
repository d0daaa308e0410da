package org.sonatype.nexus.repository.rubygems.datastore.internal;

import java.io.*;
import java.util.*;
import java.util.zip.*;

import com.google.common.hash.Hashing;
import org.junit.Test;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.fluent.*;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.rubygems.*;
import org.sonatype.nexus.repository.rubygems.marshal.*;
import org.sonatype.nexus.repository.view.*;
import org.sonatype.nexus.repository.view.payloads.*;

import static org.junit.Assert.*;
import static org.sonatype.nexus.repository.rubygems.internal.utils.GemSpecificationUtils.retrieveGemSpecification;

public class RubygemsContentFacetImplTest
{
  private final FormatStoreManager store = new FormatStoreManager(WritePolicy.ALLOW_ONCE);

  private final RubygemsContentFacetImpl facet = new RubygemsContentFacetImpl(store);

  private static Payload resource(final String name) {
    return new Payload(() -> RubygemsContentFacetImplTest.class.getResourceAsStream("/" + name));
  }

  private static byte[] bytes(final Payload payload) throws IOException {
    return payload.openInputStream().readAllBytes();
  }

  private InputStream content(final String path) throws IOException {
    return facet.get(path).orElseThrow().download().openInputStream();
  }

  private List<GemCoordinate> specs(final String path) throws IOException {
    return Marshal.loadAs(new GZIPInputStream(content(path)), SpecsIndex.class).getEntries();
  }

  private static GemCoordinate gem(final String name, final String version) {
    return new GemCoordinate(name, version, null);
  }

  private void put(final String... gems) throws IOException {
    for (String gem : gems) {
      facet.putGem(Optional.empty(), resource(gem + ".gem"));
    }
  }

  @Test
  public void ingest() throws IOException {
    byte[] bytes = bytes(resource("world-0.1.0.gem"));
    TempBlob blob = facet.ingest(resource("world-0.1.0.gem"));
    assertArrayEquals(bytes, blob.get().readAllBytes());
    assertEquals(Hashing.md5().hashBytes(bytes), blob.getHashes().get(HashAlgorithm.MD5));
    assertEquals(Hashing.sha1().hashBytes(bytes), facet.ingest(blob::get).getHashes().get(HashAlgorithm.SHA1));
  }

  @Test
  public void putGem() throws IOException {
    Optional<GemCoordinate> other = Optional.of(gem("hello", "1.1.0"));
    assertThrows(IllegalArgumentException.class, () -> facet.putGem(other, resource("hello-1.0.0.gem")));
    assertThrows(IOException.class, () -> facet.putGem(Optional.empty(), resource("specs.4.8")));
    assertTrue(store.assets.isEmpty());
    put("hello-1.0.0", "hello-1.1.0-java", "hello-2.0.0.pre1");
    assertArrayEquals(bytes(resource("specs.4.8")), new GZIPInputStream(content("specs.4.8.gz")).readAllBytes());
    assertEquals(List.of(gem("hello", "2.0.0.pre1")), specs("prerelease_specs.4.8.gz"));
    assertEquals(specs("specs.4.8.gz"), specs("latest_specs.4.8.gz"));
    assertTrue(facet.get("gems/hello-1.1.0-java.gem").isPresent());
    String gemspec = "quick/Marshal.4.8/hello-1.1.0-java.gemspec.rz";
    assertEquals(Map.of("platform", "java"), facet.get(gemspec).orElseThrow().attributes().get("rubygems"));
    String marshal = new String(new InflaterInputStream(content(gemspec)).readAllBytes());
    assertTrue(marshal.startsWith("\u0004\bu:\u0017Gem::Specification"));
  }

  @Test
  public void putGemWithHardlink() throws IOException {
    TempBlob blob = facet.ingest(resource("world-0.1.0.gem"));
    facet.putGemWithHardlink(retrieveGemSpecification(blob), blob.getBlob(), blob.getHashes());
    assertArrayEquals(bytes(resource("world-0.1.0.gem")), content("gems/world-0.1.0.gem").readAllBytes());
    assertEquals(List.of(gem("world", "0.1.0")), specs("latest_specs.4.8.gz"));
  }

  @Test
  public void getBundlerApiDependencies() throws IOException {
    put("hello-1.0.0");
    Content content = facet.getBundlerApiDependencies(List.of("hello", "unknown"));
    assertArrayEquals(bytes(resource("dependencies")), bytes(content));
    assertEquals(List.of(facet.findBundlerApiDependencies("hello").get()), content.getAttributes().get("assetList"));
  }

  @Test
  public void deleteGem() throws IOException {
    put("hello-1.0.0", "hello-1.1.0");
    assertEquals(Set.of(), facet.deleteGem("specs.4.8.gz"));
    assertEquals(Set.of("/gems/hello-1.1.0.gem", "/quick/Marshal.4.8/hello-1.1.0.gemspec.rz"),
        facet.deleteGem("gems/hello-1.1.0.gem"));
    assertEquals(List.of(gem("hello", "1.0.0")), specs("latest_specs.4.8.gz"));
    assertArrayEquals(bytes(resource("dependencies")), bytes(facet.getBundlerApiDependencies(List.of("hello"))));
    facet.deleteGem("/gems/hello-1.0.0.gem");
    assertFalse(facet.findBundlerApiDependencies("hello").isPresent());
    assertTrue(store.components.isEmpty());
  }

  @Test
  public void get() throws IOException {
    put("world-0.1.0");
    assertSame(facet.get("/gems/world-0.1.0.gem").get(), facet.get("gems/world-0.1.0.gem").get());
    assertFalse(facet.get("gems/world-0.2.0.gem").isPresent());
  }

  @Test
  public void restore() throws IOException {
    FluentAsset gem = facet.restoreGem("gems/world-0.1.0.gem", gem("world", "0.1.0"), resource("world-0.1.0.gem"));
    assertSame(gem, facet.restoreGem("/gems/world-0.1.0.gem", null, null));
    FluentAsset specs = facet.restoreAsset("specs.4.8.gz", AssetKind.SPECS_INDEX, resource("specs.4.8"));
    assertSame(specs, facet.restoreAsset("specs.4.8.gz", AssetKind.SPECS_INDEX, resource("dependencies")));
    assertArrayEquals(bytes(resource("specs.4.8")), content("/specs.4.8.gz").readAllBytes());
  }

  @Test
  public void specsIndexes() throws IOException {
    facet.getCachedOrNewSpecsIndex("latest_specs.4.8.gz");
    assertEquals(List.of(), specs("latest_specs.4.8.gz"));
    TempBlob linked = facet.ingest(resource("linked_specs.4.8.gz"));
    FluentAsset specs = facet.getSpecsIndexAsset(new RubygemsFile("specs.4.8.gz"), linked);
    assertSame(specs, facet.getSpecsIndexAsset(new RubygemsFile("/specs.4.8.gz"), null));
    for (String version : List.of("1.10.0", "1.9.0", "1.10", "1.10.0.a")) {
      facet.addToSpecsIndex(gem("c", version));
    }
    // Ruby wrote linked_specs: [["a", v, s], ["b", v, s]]
    assertEquals(List.of(gem("a", "1.0"), gem("b", "1.0"), gem("c", "1.10.0")), specs("latest_specs.4.8.gz"));
  }

  @Test
  public void partsOneByOne() throws IOException {
    TempBlob blob = facet.ingest(resource("hello-1.1.0-java.gem"));
    GemSpecification gemspec = retrieveGemSpecification(blob);
    FluentComponent component = facet.getOrCreateGemComponent(gemspec.getCoordinate());
    FluentAsset gemspecAsset = facet.getOrCreateGemspecAsset(component, gemspec.getCoordinate());
    assertSame(gemspecAsset, facet.updateAsset(gemspecAsset, resource("specs.4.8")));
    FluentAsset gem = facet.updateOrCreateGemAssetWithHardlink(component, gemspec, blob.getBlob(), Map.of());
    assertEquals(List.of(gem, gemspecAsset), component.assets());
    FluentAsset bundler = facet.getBundlerGemAsset("api/v1/dependencies/hello");
    assertFalse(bundler.hasBlob());
    facet.addToBundlerApi(gemspec);
    assertEquals(List.of(new BundlerGem(gemspec)), BundlerContentApiUtils.asBundlerGems(bundler).getGems());
  }

  @Test
  public void writePolicy() throws IOException {
    put("hello-1.0.0", "hello-1.1.0");
    assertThrows(IllegalStateException.class, () -> put("hello-1.0.0"));
    assertEquals(2, specs("specs.4.8.gz").size());
  }
}
