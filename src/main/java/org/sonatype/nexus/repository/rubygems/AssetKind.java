/*
 * Lists the kinds of asset the RubyGems code stores and restores.
 */
package org.sonatype.nexus.repository.rubygems;

public enum AssetKind
{
  GEM,
  GEMSPEC,
  SPECS_INDEX,
  BUNDLER_API_DEPENDENCIES
}
