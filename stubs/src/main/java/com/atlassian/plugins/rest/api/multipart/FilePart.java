/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.plugins.rest.api.multipart;

import java.io.IOException;
import java.io.InputStream;

/** One part of a multipart request: a file, or a plain field. */
public interface FilePart {

    String getName();

    String getValue();

    String getContentType();

    long getSize();

    InputStream getInputStream() throws IOException;
}
