/*
 * Serves the bucket list and single-bucket lookups, returning only buckets the current user may
 * VIEW for the given optional targetId. Each bucket goes through the same steps. It is loaded by
 * S3BucketService and checked for VIEW by S3PermissionManager. It is then converted to a DTO whose
 * upload, rename and delete flags come from that bucket's permission list. The current user is
 * fetched from S3UserManager at each check, and targetId is passed through unchanged, including
 * when it is null.
 */
package org.evritro.atlassian.amazons3.common.rest.v1.common;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionType;
import org.evritro.atlassian.amazons3.common.bl.S3BucketPermissionService;
import org.evritro.atlassian.amazons3.common.bl.S3BucketService;
import org.evritro.atlassian.amazons3.common.bl.S3PermissionManager;
import org.evritro.atlassian.amazons3.common.bl.S3UserManager;
import org.evritro.atlassian.amazons3.common.bl.dto.S3BucketDto;
import org.evritro.atlassian.amazons3.common.rest.filter.S3License;

@Path("buckets")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@S3License
public class S3BucketResource {

	private final S3BucketService s3BucketService;
	private final S3BucketPermissionService s3BucketPermissionService;
	private final S3PermissionManager s3PermissionManager;
	private final S3UserManager s3UserManager;

	@Inject
	public S3BucketResource(S3BucketService s3BucketService, S3BucketPermissionService s3BucketPermissionService,
				S3PermissionManager s3PermissionManager, S3UserManager s3UserManager) {
		this.s3BucketService = s3BucketService;
		this.s3BucketPermissionService = s3BucketPermissionService;
		this.s3PermissionManager = s3PermissionManager;
		this.s3UserManager = s3UserManager;
	}

	// Buckets the user cannot VIEW are dropped silently rather than reported, so the list can be
	// empty even when buckets exist; list order follows whatever findAll returns.
	@GET
	public Response getBuckets(final @QueryParam("targetId") Long targetId) {
		List<S3BucketDto> buckets = s3BucketService.findAll().stream()
				.filter(bucket -> s3PermissionManager.hasPermission(s3UserManager.getCurrentUser(), targetId, bucket, S3BucketPermissionType.VIEW))
				.map(bucket -> {
					S3BucketDto dto = s3BucketService.toDto(bucket);
					// The bucket's permission list is fetched once here and shared by the three
					// flag checks below.
					List<S3BucketPermission> permissions = s3BucketPermissionService.findAll(bucket);
					// The upload flag is driven by the CREATE permission type; there is no
					// separate upload type.
					dto.setUpload(s3PermissionManager.hasPermission(permissions, s3UserManager.getCurrentUser(), targetId, S3BucketPermissionType.CREATE));
					dto.setRename(s3PermissionManager.hasPermission(permissions, s3UserManager.getCurrentUser(), targetId, S3BucketPermissionType.RENAME));
					dto.setDelete(s3PermissionManager.hasPermission(permissions, s3UserManager.getCurrentUser(), targetId, S3BucketPermissionType.DELETE));
					return dto;
				})
				.collect(Collectors.toList());
		return Response.ok(buckets).build();
	}

	// A missing bucket and a bucket the user may not VIEW both produce 404, so a caller cannot
	// tell an unknown id from a forbidden one.
	@GET
	@Path("{bucketId}")
	public Response getBucket(final @PathParam("bucketId") long bucketId, final @QueryParam("targetId") Long targetId) {
		S3Bucket bucket = s3BucketService.findById(bucketId);
		if (bucket != null && s3PermissionManager.hasPermission(s3UserManager.getCurrentUser(), targetId, bucket, S3BucketPermissionType.VIEW)) {
			S3BucketDto dto = s3BucketService.toDto(bucket);
			// The flag computation mirrors getBuckets; change both together so a bucket reports
			// the same rights in the list and in the single view.
			List<S3BucketPermission> permissions = s3BucketPermissionService.findAll(bucket);
			dto.setUpload(s3PermissionManager.hasPermission(permissions, s3UserManager.getCurrentUser(), targetId, S3BucketPermissionType.CREATE));
			dto.setRename(s3PermissionManager.hasPermission(permissions, s3UserManager.getCurrentUser(), targetId, S3BucketPermissionType.RENAME));
			dto.setDelete(s3PermissionManager.hasPermission(permissions, s3UserManager.getCurrentUser(), targetId, S3BucketPermissionType.DELETE));
			return Response.ok(dto).build();
		}
		return Response.status(Response.Status.NOT_FOUND).build();
	}
}
