/*
 * One entry of a Bundler dependency list, made of a name, a version, a platform and runtime
 * dependencies, and written to Marshal as a hash with symbol keys.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.*;

import org.sonatype.nexus.repository.rubygems.GemCoordinate;
import org.sonatype.nexus.repository.rubygems.marshal.Marshal.Symbol;

public class BundlerGem
    implements Marshal.Dumpable
{
  /**
   * The values list is positional and lines up with these keys by index.
   */
  private static final List<Symbol> KEYS =
      List.of(new Symbol("name"), new Symbol("number"), new Symbol("platform"), new Symbol("dependencies"));

  private final List<?> values;

  public BundlerGem(final GemSpecification gemspec) {
    this(List.of(gemspec.getName(), gemspec.getVersion(), gemspec.getPlatform(), gemspec.getRuntimeDependencies()));
  }

  public BundlerGem(final GemCoordinate coordinate) {
    // An entry built from a coordinate alone has no dependencies.
    this(List.of(coordinate.getName(), coordinate.getVersion(), coordinate.getPlatform(), List.of()));
  }

  private BundlerGem(final List<?> values) {
    this.values = values;
  }

  @Override
  public Object toMarshal() {
    Map<Symbol, Object> hash = new LinkedHashMap<>();
    for (int i = 0; i < KEYS.size(); i++) {
      hash.put(KEYS.get(i), values.get(i));
    }
    return hash;
  }

  static BundlerGem fromMarshal(final Object value) {
    return new BundlerGem(KEYS.stream().map(key -> ((Map<?, ?>) value).get(key)).toList());
  }

  @Override
  public boolean equals(final Object o) {
    // Dependencies are left out of equality, so an entry built from a coordinate equals the one
    // built from the same gem's gemspec.
    return o instanceof BundlerGem other && values.subList(0, 3).equals(other.values.subList(0, 3));
  }

  @Override
  public int hashCode() {
    return values.subList(0, 3).hashCode();
  }
}
