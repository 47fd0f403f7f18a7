/*
 * Audit hook the content service calls after opening each download.
 */
package org.evritro.atlassian.amazons3.common.bl;

import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;

public interface AuditLogService {

    void download(S3Bucket s3Bucket, String path);
}
