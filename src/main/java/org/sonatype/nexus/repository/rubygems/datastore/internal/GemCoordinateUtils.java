/*
 * Rebuilds a gem's coordinate from its component's name and version and from the platform kept in
 * the asset's attributes.
 */
package org.sonatype.nexus.repository.rubygems.datastore.internal;

import java.util.Map;

import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;

public final class GemCoordinateUtils
{
  public static GemCoordinate toGemCoordinate(final Component component, final FluentAsset asset) {
    // The asset must carry a "rubygems" attribute map; a platform that is absent from it becomes
    // "ruby".
    Map<?, ?> attributes = (Map<?, ?>) asset.attributes().get("rubygems");
    return new GemCoordinate(component.name(), component.version(), (String) attributes.get("platform"));
  }
}
