// Stand-in for the host.
package org.sonatype.nexus.repository.content.store;

import java.io.*;
import java.util.*;
import java.util.function.Function;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.*;
import org.sonatype.nexus.repository.content.fluent.*;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public class FormatStoreManager
{
  public final Map<String, FluentAsset> assets = new TreeMap<>();

  public final Set<FluentComponent> components = new HashSet<>();

  public final WritePolicy writePolicy;

  // the facet's writePolicy(Asset)
  public Function<Asset, WritePolicy> writePolicyCheck;

  public FormatStoreManager() {
    this(WritePolicy.ALLOW);
  }

  public FormatStoreManager(final WritePolicy writePolicy) {
    this.writePolicy = writePolicy;
  }

  public void checkWrite(final Asset asset) {
    if (writePolicyCheck.apply(asset) != WritePolicy.ALLOW) {
      throw new IllegalStateException("Repository does not allow updating " + asset.path());
    }
  }

  public FluentComponent name(final String name) {
    return new FluentComponent(this, name, null);
  }

  public FluentComponent with(final Component component) {
    return (FluentComponent) component;
  }

  public TempBlob ingest(final InputStream in, final String contentType, final Iterable<HashAlgorithm> algorithms)
      throws IOException
  {
    // The contentType argument is ignored and the bytes stay in memory here, whereas Nexus ingests
    // content into a temporary blob in its blob store.
    return new TempBlob(in.readAllBytes(), algorithms);
  }

  public TempBlob ingest(final Payload payload, final Iterable<HashAlgorithm> algorithms) {
    try (InputStream in = payload.openInputStream()) {
      return ingest(in, null, algorithms);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
