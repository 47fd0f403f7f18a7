/*
 * Result of a listing or tree request; a tree fills only the folders.
 */
package org.evritro.atlassian.amazons3.common.bl.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * What lies under a path: folders first, then files.
 */
public class S3ContentDto {

    /**
     * The normalised folder prefix: "" for the bucket root, otherwise ending in "/".
     */
    private String path;
    /**
     * Starts empty so builders can add entries through the getter.
     */
    private List<S3FolderDto> folders = new ArrayList<>();
    private List<S3FileDto> files = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<S3FolderDto> getFolders() {
        return folders;
    }

    public void setFolders(List<S3FolderDto> folders) {
        this.folders = folders;
    }

    public List<S3FileDto> getFiles() {
        return files;
    }

    public void setFiles(List<S3FileDto> files) {
        this.files = files;
    }
}
