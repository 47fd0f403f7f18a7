/*
 * A file or one file version as sent to clients, adding size and content type to the common entry
 * fields.
 */
package org.evritro.atlassian.amazons3.common.bl.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.InputStream;

public class S3FileDto extends AbstractS3ObjectDto {

    /**
     * Bytes as S3 reports them; for a thumbnail, the size of the generated PNG.
     */
    private long size;
    private String contentType;
    private InputStream inputStream;

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** The body, set only for downloads and thumbnails. */
    @JsonIgnore
    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
