/* Stand-in for the REST module's multipart parts (both FilePart APIs): a part of a multipart body, parsed with commons-fileupload. */
package com.atlassian.confluence.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class HostFilePart implements com.atlassian.plugins.rest.api.multipart.FilePart, com.atlassian.plugins.rest.common.multipart.FilePart {

    private final FileItem item;

    private HostFilePart(FileItem item) {
        this.item = item;
    }

    /** The parts of a multipart body by field name; a body that is not multipart answers 400. */
    public static Map<String, List<HostFilePart>> parse(String contentType, InputStream body) {
        RequestContext request = new RequestContext() {
            @Override
            public String getCharacterEncoding() {
                return StandardCharsets.UTF_8.name();
            }

            @Override
            public String getContentType() {
                return contentType;
            }

            @Override
            public int getContentLength() {
                return -1;
            }

            @Override
            public InputStream getInputStream() {
                return body;
            }
        };
        try {
            // DiskFileItemFactory keeps small parts in memory and writes larger ones to temporary
            // files. Fields keep the order they have in the body because of the LinkedHashMap.
            return new FileUpload(new DiskFileItemFactory()).parseRequest(request).stream().collect(Collectors.groupingBy(
                    FileItem::getFieldName, LinkedHashMap::new, Collectors.mapping(HostFilePart::new, Collectors.toList())));
        } catch (FileUploadException e) {
            throw new WebApplicationException(e, 400);
        }
    }

    /** The file name of a file part; null for a plain field. */
    @Override
    public String getName() {
        return item.getName();
    }

    @Override
    public String getValue() {
        // Decoded as UTF-8, whatever charset the part names.
        return new String(item.get(), StandardCharsets.UTF_8);
    }

    @Override
    public String getContentType() {
        return item.getContentType();
    }

    @Override
    public long getSize() {
        return item.getSize();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return item.getInputStream();
    }
}
