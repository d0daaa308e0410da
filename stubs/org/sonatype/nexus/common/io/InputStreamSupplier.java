// Stand-in for the host.
package org.sonatype.nexus.common.io;

import java.io.*;

@FunctionalInterface
public interface InputStreamSupplier
{
  InputStream get() throws IOException;
}
