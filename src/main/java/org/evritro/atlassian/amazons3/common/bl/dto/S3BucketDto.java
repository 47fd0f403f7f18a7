/*
 * A bucket's display settings plus flags telling the client which actions to offer. The bucket
 * service's toDto fills id, label, bucketName, region and endpoint, so the three flags stay false
 * unless they are set afterwards.
 */
package org.evritro.atlassian.amazons3.common.bl.dto;

/**
 * A bucket as the REST API shows it: never its keys.
 */
public class S3BucketDto {

    private Long id;
    private String label;
    /**
     * The S3 bucket name, taken from the entity's name field.
     */
    private String bucketName;
    private String region;
    private String endpoint;
    /**
     * The content service checks uploads against CREATE; there is no UPLOAD permission type.
     */
    private boolean upload;
    private boolean rename;
    private boolean delete;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public boolean isRename() {
        return rename;
    }

    public void setRename(boolean rename) {
        this.rename = rename;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
