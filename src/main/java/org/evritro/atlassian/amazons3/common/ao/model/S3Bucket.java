package org.evritro.atlassian.amazons3.common.ao.model;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.PrimaryKey;

/**
 * A configured S3 bucket: its label, the connection settings and the keys used to reach it.
 */
public interface S3Bucket extends RawEntity<Long> {

    @AutoIncrement
    @PrimaryKey("ID")
    Long getId();

    String getLabel();

    void setLabel(String label);

    String getEndpoint();

    void setEndpoint(String endpoint);

    String getName();

    void setName(String name);

    String getRegion();

    void setRegion(String region);

    String getAccessKey();

    void setAccessKey(String accessKey);

    String getSecretKey();

    void setSecretKey(String secretKey);
}
