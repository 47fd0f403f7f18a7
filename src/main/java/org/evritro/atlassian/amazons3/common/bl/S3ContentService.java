/*
 * Browses and changes the objects of one configured bucket: single-level listings sorted by a
 * chosen field and direction, whole folder trees, folder creation, upload, rename, delete,
 * download and image thumbnails, with versioned variants of listing and tree. Paths are folder
 * prefixes and ids are full object keys.
 */
package org.evritro.atlassian.amazons3.common.bl;

import java.io.InputStream;

import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.bl.dto.AbstractS3ObjectDto;
import org.evritro.atlassian.amazons3.common.bl.dto.S3ContentDto;
import org.evritro.atlassian.amazons3.common.bl.dto.S3FileDto;
import org.evritro.atlassian.amazons3.common.bl.dto.S3FolderDto;
import org.evritro.atlassian.amazons3.common.bl.order.OrderFieldEnum;
import org.evritro.atlassian.amazons3.common.bl.order.OrderTypeEnum;

/**
 * The content of a bucket. Every call checks the current user's permission for the bucket and
 * targetId first.
 */
public interface S3ContentService {

    S3ContentDto list(S3Bucket bucket, String path, OrderFieldEnum orderBy, OrderTypeEnum orderType, Long targetId);

    S3ContentDto listVersions(S3Bucket bucket, String path, OrderFieldEnum orderBy, OrderTypeEnum orderType, Long targetId);

    /**
     * Every folder at any depth below path, without files.
     */
    S3ContentDto tree(S3Bucket bucket, String path, Long targetId);

    S3ContentDto treeVersions(S3Bucket bucket, String path, Long targetId);

    S3FolderDto createFolder(S3Bucket bucket, String path, String name, Long targetId);

    S3FileDto uploadFile(S3Bucket bucket, String path, String name, InputStream inputStream, long size, String contentType, Long targetId);

    /**
     * An id ending in "/" is treated as a folder, any other id as a file.
     */
    AbstractS3ObjectDto getObject(S3Bucket bucket, String path, String id, Long targetId);

    void rename(S3Bucket bucket, String path, String id, String name, Long targetId);

    void delete(S3Bucket bucket, String id, Long targetId);

    S3FileDto download(S3Bucket bucket, String path, Long targetId);

    /**
     * A null version means the current one; the returned stream is the caller's to close.
     */
    S3FileDto download(S3Bucket bucket, String path, String version, Long targetId);

    S3FileDto thumbnail(S3Bucket bucket, String path, ThumbnailSize size, Long targetId);

    /** Whether a bucket with these settings can be reached; no cached client is used. */
    boolean testConnection(String endpoint, String name, String region, String accessKey, String secretKey);

    /**
     * Closes and forgets the bucket's cached client, so the next call builds one from the current
     * settings.
     */
    void flushCachedClient(Long bucketId);
}
