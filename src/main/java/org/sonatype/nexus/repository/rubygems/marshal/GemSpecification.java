/*
 * Wraps the YAML map of a gem's metadata and turns it into the Marshal form RubyGems keeps for
 * gemspecs: a Gem::Specification whose fields are themselves marshalled into bytes. Gem::Version
 * and Gem::Requirement tags arrive as plain maps, which version and requirements unpack.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.*;

import org.sonatype.nexus.repository.rubygems.GemCoordinate;

import static java.util.stream.Collectors.joining;
import static org.sonatype.nexus.repository.rubygems.marshal.SpecsIndex.gemVersion;

public class GemSpecification
    implements Marshal.Dumpable
{
  private final Map<String, Object> yaml;

  public GemSpecification(final Map<String, Object> yaml) {
    this.yaml = yaml;
  }

  public String getName() {
    return (String) yaml.get("name");
  }

  public String getVersion() {
    // The version is a mapping such as {version: "1.0.0"}; a bare string or a missing key gives
    // null.
    return version(yaml.get("version"));
  }

  public String getPlatform() {
    return Objects.toString(yaml.get("platform"), GemCoordinate.RUBY);
  }

  public String getSummary() {
    return (String) yaml.get("summary");
  }

  public GemCoordinate getCoordinate() {
    // Gives null when the name or version is missing, rather than a coordinate with null parts.
    return getName() == null || getVersion() == null ? null
        : new GemCoordinate(getName(), getVersion(), getPlatform());
  }

  // [name, requirement as RubyGems prints it: ">= 10.0, < 14"] of each runtime dependency
  public List<List<String>> getRuntimeDependencies() {
    // Only the type ":runtime" is kept, so development dependencies are dropped; requirement pairs
    // are joined in their stored order.
    return dependencies().stream()
        .filter(dependency -> ":runtime".equals(dependency.get("type")))
        .map(dependency -> List.of((String) dependency.get("name"),
            requirements(dependency.get("requirement")).stream()
                .map(pair -> pair.get(0) + " " + version(pair.get(1)))
                .collect(joining(", "))))
        .toList();
  }

  // Gem::Specification: 'u' of the Marshal of the array that its _load reads
  @Override
  public Object toMarshal() {
    List<Object> dependencies = dependencies().stream().map(dependency -> {
      Map<String, Object> ivars = new LinkedHashMap<>();
      ivars.put("@name", dependency.get("name"));
      ivars.put("@requirement", requirement(dependency.get("requirement")));
      // The YAML holds the type as ":runtime"; cutting the leading colon gives Symbol runtime.
      ivars.put("@type", new Marshal.Symbol(dependency.get("type").toString().substring(1)));
      // A missing prerelease flag is written as false.
      ivars.put("@prerelease", Boolean.TRUE.equals(dependency.get("prerelease")));
      return (Object) new Marshal.RubyObject("Gem::Dependency", ivars);
    }).toList();
    // Arrays.asList accepts the null slots, which List.of would reject; each slot's position is
    // what _load reads, so the order must not change.
    List<Object> fields = Arrays.asList(yaml.get("rubygems_version"), 4, getName(), gemVersion(getVersion()), null,
        getSummary(), requirement(yaml.get("required_ruby_version")),
        requirement(yaml.get("required_rubygems_version")), getPlatform(), dependencies, null, yaml.get("email"),
        yaml.get("authors"), yaml.get("description"), yaml.get("homepage"), true, getPlatform(),
        yaml.get("licenses"), yaml.get("metadata"));
    // The fields get their own 4.8 header and symbol table, then go in as the raw bytes of the 'u'
    // object.
    return new Marshal.UserObject("Gem::Specification", Marshal.dumpAsBytes(fields));
  }

  private List<Map<String, Object>> dependencies() {
    return (List<Map<String, Object>>) yaml.get("dependencies");
  }

  private static List<List<?>> requirements(final Object requirement) {
    return (List<List<?>>) ((Map<?, ?>) requirement).get("requirements");
  }

  private static Marshal.UserObject requirement(final Object requirement) {
    // Written as a 'U' Gem::Requirement that holds a one-element array of [operator, Gem::Version]
    // pairs.
    return new Marshal.UserObject("Gem::Requirement", List.of(requirements(requirement).stream()
        .map(pair -> List.of(pair.get(0), gemVersion(version(pair.get(1)))))
        .toList()));
  }

  private static String version(final Object version) {
    return version instanceof Map<?, ?> mapping ? (String) mapping.get("version") : null;
  }
}
