// Stand-in for the host.
package org.sonatype.nexus.repository.view.payloads;

import java.io.InputStream;
import java.util.*;

import com.google.common.hash.*;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;

public class TempBlob
    extends Blob
    implements AutoCloseable
{
  private final Map<HashAlgorithm, HashCode> hashes = new HashMap<>();

  public TempBlob(final byte[] bytes, final Iterable<HashAlgorithm> algorithms) {
    super(bytes);
    algorithms.forEach(algorithm ->
        hashes.put(algorithm, (algorithm == HashAlgorithm.MD5 ? Hashing.md5() : Hashing.sha1()).hashBytes(bytes)));
  }

  public InputStream get() {
    return getInputStream();
  }

  public Blob getBlob() {
    return this;
  }

  public Map<HashAlgorithm, HashCode> getHashes() {
    return hashes;
  }

  /**
   * The close method does nothing in this stub; the real TempBlob deletes its temporary blob.
   */
  @Override
  public void close() {
  }
}
