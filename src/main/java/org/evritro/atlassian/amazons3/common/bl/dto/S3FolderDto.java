/*
 * A folder entry; it adds nothing to the common fields.
 */
package org.evritro.atlassian.amazons3.common.bl.dto;

public class S3FolderDto extends AbstractS3ObjectDto {
}
