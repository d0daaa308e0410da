/*
 * An ordered, duplicate-free list of Bundler entries, marshalled as a plain array of their hashes.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.*;

public class BundlerGems
    implements Marshal.Dumpable
{
  private final List<BundlerGem> gems = new ArrayList<>();

  public List<BundlerGem> getGems() {
    return gems;
  }

  public void add(final BundlerGem gem) {
    // Removing first replaces an equal entry, one with the same name, version and platform, and
    // moves it to the end of the list.
    gems.remove(gem);
    gems.add(gem);
  }

  public void addAll(final Collection<BundlerGem> all) {
    all.forEach(this::add);
  }

  public void remove(final BundlerGem gem) {
    gems.remove(gem);
  }

  @Override
  public Object toMarshal() {
    return gems;
  }

  static BundlerGems fromMarshal(final Object value) {
    BundlerGems gems = new BundlerGems();
    ((List<?>) value).forEach(gem -> gems.add(BundlerGem.fromMarshal(gem)));
    return gems;
  }
}
