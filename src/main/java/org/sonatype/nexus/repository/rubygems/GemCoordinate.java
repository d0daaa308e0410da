/*
 * Identifies a gem by name, version and platform, and derives the paths of its gem file and
 * gemspec.
 */
package org.sonatype.nexus.repository.rubygems;

public record GemCoordinate(String name, String version, String platform)
{
  public static final String RUBY = "ruby";

  public GemCoordinate {
    // A null platform becomes "ruby", so plain gems compare equal however they were built.
    platform = platform == null ? RUBY : platform;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getPlatform() {
    return platform;
  }

  public boolean isPrereleaseGem() {
    return version.matches(".*[a-zA-Z].*");
  }

  public String gemPath() {
    return "gems/" + fullName() + ".gem";
  }

  public String gemspecPath() {
    return "quick/Marshal.4.8/" + fullName() + ".gemspec.rz";
  }

  public static String dependenciesPath(final String name) {
    return "api/v1/dependencies/" + name;
  }

  private String fullName() {
    // The "ruby" platform is left out: hello 1.0.0 gives hello-1.0.0, and hello 1.1.0 java gives
    // hello-1.1.0-java.
    return name + "-" + version + (RUBY.equals(platform) ? "" : "-" + platform);
  }
}
