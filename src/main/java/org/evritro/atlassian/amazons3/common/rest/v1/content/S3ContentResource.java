/*
 * Exposes the objects inside one bucket: listing, tree view, lookup, upload or folder creation,
 * rename, delete, download and thumbnails. Every method first resolves bucketId through
 * S3BucketService and throws S3NotFoundException when it is unknown, then delegates to
 * S3ContentService with the optional targetId. Writing methods take multipart form data and carry
 * the XSRF check annotation. Each multipart field arrives as a list of parts and only the first
 * part's value is used. Binary responses are streamed as octet-stream attachments with a UTF-8
 * encoded file name.
 */
package org.evritro.atlassian.amazons3.common.rest.v1.content;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.plugins.rest.common.security.RequiresXsrfCheck;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.lang3.StringUtils;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.bl.S3BucketService;
import org.evritro.atlassian.amazons3.common.bl.S3ContentService;
import org.evritro.atlassian.amazons3.common.bl.ThumbnailSize;
import org.evritro.atlassian.amazons3.common.bl.dto.AbstractS3ObjectDto;
import org.evritro.atlassian.amazons3.common.bl.dto.S3ContentDto;
import org.evritro.atlassian.amazons3.common.bl.dto.S3FileDto;
import org.evritro.atlassian.amazons3.common.bl.dto.S3FolderDto;
import org.evritro.atlassian.amazons3.common.bl.order.OrderFieldEnum;
import org.evritro.atlassian.amazons3.common.bl.order.OrderTypeEnum;
import org.evritro.atlassian.amazons3.common.exception.S3NotFoundException;
import org.evritro.atlassian.amazons3.common.rest.filter.S3License;

@Path("buckets/{bucketId}/content")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@S3License
public class S3ContentResource {

	@Context
	protected HttpServletRequest servletRequest;

	@Context
	protected HttpServletResponse servletResponse;

	private final S3BucketService s3BucketService;
	private final S3ContentService s3ContentService;

	@Inject
	public S3ContentResource(S3BucketService s3BucketService, S3ContentService s3ContentService) {
		this.s3BucketService = s3BucketService;
		this.s3ContentService = s3ContentService;
	}

	// Without query parameters the listing is sorted by NAME ascending and shows current objects
	// only; versions=true switches to the version listing with the same ordering arguments, and a
	// null path is handed to the service unchanged.
	@GET
	public Response getContent(final @PathParam("bucketId") long bucketId, final @QueryParam("path") String path, @DefaultValue("NAME") @QueryParam("orderBy") OrderFieldEnum orderBy,
														 @DefaultValue("ASC") @QueryParam("orderType") OrderTypeEnum orderType, @DefaultValue("false") @QueryParam("versions") boolean versions, final @QueryParam("targetId") Long targetId) {
		S3Bucket s3Bucket = s3BucketService.findById(bucketId);

		if (s3Bucket == null) {
			throw new S3NotFoundException("Specified bucket does not exist");
		}

		S3ContentDto s3ContentDto;
		if (versions) {
			s3ContentDto = s3ContentService.listVersions(s3Bucket, path, orderBy, orderType, targetId);
		} else {
			s3ContentDto = s3ContentService.list(s3Bucket, path, orderBy, orderType, targetId);
		}

		return Response.ok(s3ContentDto).build();
	}

	@POST
	@RequiresXsrfCheck
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response create(final @PathParam("bucketId") long bucketId, final @MultipartFormParam("path") List<FilePart> paths,
												 final @MultipartFormParam("targetId") List<FilePart> targetIds, final @MultipartFormParam("file") List<FilePart> files,
												 final @MultipartFormParam("name") List<FilePart> names) throws IOException, FileUploadException {
		S3Bucket s3Bucket = s3BucketService.findById(bucketId);

		if (s3Bucket == null) {
			throw new S3NotFoundException("Specified bucket does not exist");
		}

		// An absent path or targetId part becomes null rather than an error.
		String path = CollectionUtils.isEmpty(paths) ? null : paths.get(0).getValue();
		// A targetId part that is not a decimal number makes Long.valueOf throw
		// NumberFormatException before anything is created.
		Long targetId = CollectionUtils.isEmpty(targetIds) ? null : Long.valueOf(targetIds.get(0).getValue());

		// A folder is created only when no file parts are sent and at least one name part is; if
		// both are present the files win and the name is ignored, and with several names only the
		// first folder is made.
		if (CollectionUtils.isEmpty(files) && CollectionUtils.isNotEmpty(names)) {
			S3FolderDto folder = s3ContentService.createFolder(s3Bucket, path, names.get(0).getValue(), targetId);
			return Response.ok(folder).build();
		}

		// Each file part is uploaded in turn under the same path and targetId, using the part's
		// own name, size and content type.
		List<S3FileDto> createdFiles = new ArrayList<>();
		for (FilePart file : files) {
			S3FileDto createdFile = s3ContentService.uploadFile(s3Bucket, path, file.getName(), file.getInputStream(), file.getSize(), file.getContentType(), targetId);
			// A null result from uploadFile is skipped, so the response can be shorter than the
			// request: three file parts with one null result give a two-element list.
			if (createdFile != null) {
				createdFiles.add(createdFile);
			}
		}

		return Response.ok(createdFiles).build();
	}

	@GET
	@Path("object")
	public Response getObject(final @PathParam("bucketId") long bucketId, final @QueryParam("path") String path, final @QueryParam("id") String id,
														final @QueryParam("targetId") Long targetId) {
		S3Bucket s3Bucket = s3BucketService.findById(bucketId);

		if (s3Bucket == null) {
			throw new S3NotFoundException("Specified bucket does not exist");
		}

		// The object is looked up by path and id, both optional query strings passed through as
		// given.
		AbstractS3ObjectDto s3Object = s3ContentService.getObject(s3Bucket, path, id, targetId);

		return Response.ok(s3Object).build();
	}

	@PUT
	@RequiresXsrfCheck
	@Path("object")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response renameObject(final @PathParam("bucketId") long bucketId,  final @MultipartFormParam("id") List<FilePart> ids,
														final @MultipartFormParam("path") List<FilePart> paths, final @MultipartFormParam("targetId") List<FilePart> targetIds,
														final @MultipartFormParam("name") List<FilePart> names) {
		S3Bucket s3Bucket = s3BucketService.findById(bucketId);

		if (s3Bucket == null) {
			throw new S3NotFoundException("Specified bucket does not exist");
		}

		// Missing multipart fields become null and are still passed to rename, so the service
		// decides how to treat a missing id or name.
		String id = CollectionUtils.isEmpty(ids) ? null : ids.get(0).getValue();
		String path = CollectionUtils.isEmpty(paths) ? null : paths.get(0).getValue();
		Long targetId = CollectionUtils.isEmpty(targetIds) ? null : Long.valueOf(targetIds.get(0).getValue());
		String name = CollectionUtils.isEmpty(names) ? null : names.get(0).getValue();

		s3ContentService.rename(s3Bucket, path, id, name, targetId);

		return Response.ok().build();
	}

	@DELETE
	@RequiresXsrfCheck
	@Path("object")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response delete(final @PathParam("bucketId") long bucketId, final @MultipartFormParam("id") List<FilePart> ids, final @MultipartFormParam("path") List<FilePart> paths,
												 final @MultipartFormParam("targetId") List<FilePart> targetIds) {
		S3Bucket s3Bucket = s3BucketService.findById(bucketId);

		if (s3Bucket == null) {
			throw new S3NotFoundException("Specified bucket does not exist");
		}

		String id = CollectionUtils.isEmpty(ids) ? null : ids.get(0).getValue();
		Long targetId = CollectionUtils.isEmpty(targetIds) ? null : Long.valueOf(targetIds.get(0).getValue());

		// The object to delete is identified by the first id part within the resolved bucket.
		s3ContentService.delete(s3Bucket, id, targetId);

		return Response.ok().build();
	}

	@GET
	@Path("download")
	public Response download(final @PathParam("bucketId") long bucketId, final @QueryParam("path") String path, final @QueryParam("version") String version,
													 final @QueryParam("targetId") Long targetId) {
		S3Bucket s3Bucket = s3BucketService.findById(bucketId);

		if (s3Bucket == null) {
			throw new S3NotFoundException("Specified bucket does not exist");
		}

		S3FileDto file;
		// A null, empty or whitespace-only version selects the three-argument download; any other
		// value requests that specific version.
		if (StringUtils.isBlank(version)) {
			file = s3ContentService.download(s3Bucket, path, targetId);
		} else {
			file = s3ContentService.download(s3Bucket, path, version, targetId);
		}

		// The filename* form of content-disposition carries a percent-encoded UTF-8 name.
		// URLEncoder writes a space as "+" and leaves "*" unescaped, so both are replaced
		// afterwards: "my file*.txt" becomes "my%20file%2A.txt".
		return Response.ok(file.getInputStream(), MediaType.APPLICATION_OCTET_STREAM_TYPE)
				.header("content-disposition", String.format("attachment; filename*=UTF-8''%s",
					URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A"))).build();
	}

	@GET
	@Path("thumbnail")
	public Response thumbnail(final @PathParam("bucketId") long bucketId, final @QueryParam("path") String path, final @QueryParam("size") ThumbnailSize size,
														final @QueryParam("targetId") Long targetId) {
		S3Bucket s3Bucket = s3BucketService.findById(bucketId);

		if (s3Bucket == null) {
			throw new S3NotFoundException("Specified bucket does not exist");
		}

		// An omitted size query parameter arrives as null and is passed to the service unchanged.
		S3FileDto file = s3ContentService.thumbnail(s3Bucket, path, size, targetId);

		// Uses the same file name encoding as download, so a thumbnail is also offered as an
		// attachment under the escaped name.
		return Response.ok(file.getInputStream(), MediaType.APPLICATION_OCTET_STREAM_TYPE).header("content-disposition",
				String.format("attachment; filename*=UTF-8''%s",
					URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A"))).build();
	}

	@GET
	@Path("tree")
	public Response getTree(final @PathParam("bucketId") long bucketId, final @QueryParam("path") String path, @DefaultValue("false") @QueryParam("versions") boolean versions,
													final @QueryParam("targetId") Long targetId) {
		S3Bucket s3Bucket = s3BucketService.findById(bucketId);

		if (s3Bucket == null) {
			throw new S3NotFoundException("Specified bucket does not exist");
		}

		S3ContentDto s3ContentDto;
		// The versions flag chooses between the version-aware tree and the plain tree, mirroring
		// the choice in getContent.
		if (versions) {
			s3ContentDto = s3ContentService.treeVersions(s3Bucket, path, targetId);
		} else {
			s3ContentDto = s3ContentService.tree(s3Bucket, path, targetId);
		}

		return Response.ok(s3ContentDto).build();
	}
}
