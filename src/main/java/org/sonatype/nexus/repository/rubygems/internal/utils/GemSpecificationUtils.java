/*
 * Reads a gem's specification. The gem is a tar, and its metadata.gz entry is gunzipped and parsed
 * as YAML into the map that GemSpecification wraps; a few of its fields can then be taken out as
 * plain attributes.
 */
package org.sonatype.nexus.repository.rubygems.internal.utils;

import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.*;
import org.sonatype.nexus.repository.rubygems.marshal.GemSpecification;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;

public final class GemSpecificationUtils
{
  public static GemSpecification retrieveGemSpecification(final TempBlob tempBlob) throws IOException {
    try (TarArchiveInputStream tar = new TarArchiveInputStream(tempBlob.get())) {
      for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
        if ("metadata.gz".equals(entry.getName())) {
          // RubyGems' !ruby/object:Gem::... tags are read as plain mappings
          SafeConstructor constructor = new SafeConstructor(new LoaderOptions())
          {
            {
              // The null key is SnakeYAML's constructor for tags it has no entry for, so a
              // Gem::Version node, for example, loads as a map such as {version: "1.0.0"}.
              yamlConstructors.put(null, yamlConstructors.get(Tag.MAP));
            }
          };
          return new GemSpecification(new Yaml(constructor).load(new GZIPInputStream(tar)));
        }
      }
    }
    // Any input whose entries run out without a metadata.gz ends here.
    throw new IOException("No metadata.gz in the gem");
  }

  public static Map<String, String> getGemSpecificationAttributes(final GemSpecification gemspec) {
    // Map.of rejects nulls, so a missing name, version or summary throws NullPointerException; the
    // platform cannot be null, because it falls back to "ruby".
    return Map.of("name", gemspec.getName(), "version", gemspec.getVersion(), "platform", gemspec.getPlatform(),
        "summary", gemspec.getSummary());
  }
}
