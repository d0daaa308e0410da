// Stand-in for the host.
package org.sonatype.nexus.repository.view;

import java.util.HashMap;

public class Content
    extends Payload
{
  private final Attributes attributes = new Attributes();

  public Content(final Payload payload) {
    super(payload::openInputStream);
  }

  public Attributes getAttributes() {
    return attributes;
  }

  /**
   * Plain HashMap here, not the host's AttributesMap.
   */
  public static class Attributes
      extends HashMap<String, Object>
  {
    public void set(final String key, final Object value) {
      put(key, value);
    }
  }
}
