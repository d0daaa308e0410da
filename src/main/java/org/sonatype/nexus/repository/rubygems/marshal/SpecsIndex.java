/*
 * Holds the entries of a specs index, each a name, version and platform. It marshals them as
 * [name, Gem::Version, platform] arrays and derives the latest-version index using RubyGems'
 * version order.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.math.BigInteger;
import java.util.*;
import java.util.regex.*;

import org.sonatype.nexus.repository.rubygems.GemCoordinate;

public class SpecsIndex
    implements Marshal.Dumpable
{
  private static final Pattern SEGMENT = Pattern.compile("[0-9]+|[a-zA-Z]+");

  /**
   * Insertion order is kept, and an equal coordinate is never added twice.
   */
  private final Set<GemCoordinate> entries = new LinkedHashSet<>();

  public List<GemCoordinate> getEntries() {
    return List.copyOf(entries);
  }

  public void add(final GemCoordinate coordinate) {
    entries.add(coordinate);
  }

  public void remove(final GemCoordinate coordinate) {
    entries.remove(coordinate);
  }

  public SpecsIndex toLatest() {
    Map<List<String>, GemCoordinate> latest = new LinkedHashMap<>();
    // Entries are grouped by name and platform, and the higher version wins, with the earlier one
    // kept on a tie. For example, 1.10.0, 1.9.0, 1.10 and 1.10.0.a keep 1.10.0, because 1.10 ties
    // with it and 1.10.0.a is lower.
    entries.forEach(entry -> latest.merge(List.of(entry.getName(), entry.getPlatform()), entry,
        (kept, other) -> compareVersions(kept.getVersion(), other.getVersion()) < 0 ? other : kept));
    SpecsIndex index = new SpecsIndex();
    latest.values().forEach(index::add);
    return index;
  }

  @Override
  public Object toMarshal() {
    return entries.stream()
        .map(entry -> List.of(entry.getName(), gemVersion(entry.getVersion()), entry.getPlatform()))
        .toList();
  }

  static Marshal.UserObject gemVersion(final String version) {
    return new Marshal.UserObject("Gem::Version", List.of(version));
  }

  static SpecsIndex fromMarshal(final Object value) {
    SpecsIndex index = new SpecsIndex();
    for (Object entry : (List<?>) value) {
      List<?> fields = (List<?>) entry;
      // The version string is the only element of the Gem::Version array; a null platform becomes
      // "ruby".
      Object version = ((List<?>) ((Marshal.UserObject) fields.get(1)).data()).get(0);
      index.add(new GemCoordinate((String) fields.get(0), (String) version, (String) fields.get(2)));
    }
    return index;
  }

  // RubyGems' order: numbers as numbers, letters below numbers, a missing segment as 0
  private static int compareVersions(final String left, final String right) {
    // Only runs of digits and runs of letters count as segments, so dots and dashes just separate
    // them.
    List<String> a = SEGMENT.matcher(left).results().map(MatchResult::group).toList();
    List<String> b = SEGMENT.matcher(right).results().map(MatchResult::group).toList();
    for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
      String x = i < a.size() ? a.get(i) : "0";
      String y = i < b.size() ? b.get(i) : "0";
      boolean number = Character.isDigit(x.charAt(0));
      int order = number != Character.isDigit(y.charAt(0)) ? (number ? 1 : -1)
          : number ? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
      if (order != 0) {
        return order;
      }
    }
    return 0;
  }
}
