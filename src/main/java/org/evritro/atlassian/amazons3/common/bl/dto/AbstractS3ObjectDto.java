package org.evritro.atlassian.amazons3.common.bl.dto;

/**
 * An entry of a bucket: its id is the full key, its path the folder that holds it.
 */
public abstract class AbstractS3ObjectDto {

    private String id;
    private String name;
    private String path;
    private String lastModified;
    private String version;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    /** The version id, set for entries of a version listing. */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
