package org.evritro.atlassian.amazons3.common.bl;

public interface S3UserManager {

    /** The user of the current request, or null. */
    Object getCurrentUser();
}
