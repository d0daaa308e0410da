/*
 * Gzips a stream into a temporary file once, at construction, then hands out a fresh stream over
 * that file on each get until close deletes it.
 */
package org.sonatype.nexus.repository.rubygems.internal;

import java.io.*;
import java.nio.file.*;
import java.util.zip.GZIPOutputStream;

import org.sonatype.nexus.common.io.InputStreamSupplier;

public class GZippedTempStreamSupplier
    implements InputStreamSupplier, Closeable
{
  private final Path file;

  public GZippedTempStreamSupplier(final InputStream inputStream) throws IOException {
    file = Files.createTempFile("rubygems", ".gz");
    try (OutputStream outputStream = new GZIPOutputStream(Files.newOutputStream(file))) {
      // The source stream is read to its end but left open; closing the gzip stream writes its
      // trailer before any get can read the file.
      inputStream.transferTo(outputStream);
    }
  }

  @Override
  public InputStream get() throws IOException {
    return Files.newInputStream(file);
  }

  @Override
  public void close() throws IOException {
    Files.delete(file);
  }
}
