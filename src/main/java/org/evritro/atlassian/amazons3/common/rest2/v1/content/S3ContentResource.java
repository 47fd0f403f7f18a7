/*
 * REST endpoints for the contents of one bucket: listing, tree listing, single-object lookup,
 * folder creation and file upload, rename, delete, download and thumbnails. Each method first
 * resolves the bucketId path segment through S3BucketService and throws S3NotFoundException when
 * findById returns null. It then passes the bucket and request parameters to S3ContentService and
 * wraps the result in a 200 response. The class-level S3License annotation is what makes
 * S3LicenseFeature attach the license filter to every method here. Multipart endpoints read only
 * the first value of each form field.
 */
package org.evritro.atlassian.amazons3.common.rest2.v1.content;

import com.atlassian.plugins.rest.api.multipart.FilePart;
import com.atlassian.plugins.rest.api.multipart.MultipartFormParam;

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
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@S3License
public class S3ContentResource {

    @Context protected HttpServletRequest servletRequest;
    @Context protected HttpServletResponse servletResponse;

    private final S3BucketService s3BucketService;
    private final S3ContentService s3ContentService;

    @Inject
    public S3ContentResource(S3BucketService s3BucketService, S3ContentService s3ContentService) {
        this.s3BucketService = s3BucketService;
        this.s3ContentService = s3ContentService;
    }

    /**
     * Lists the entries under path, or the object versions via listVersions when versions=true.
     * orderBy and orderType fall back to NAME and ASC when absent, and a missing targetId is
     * passed on as null.
     */
    @GET
    public Response getContent(@PathParam("bucketId") long bucketId,
                               @QueryParam("path") String path,
                               @QueryParam("orderBy") @DefaultValue("NAME") OrderFieldEnum orderBy,
                               @QueryParam("orderType") @DefaultValue("ASC") OrderTypeEnum orderType,
                               @QueryParam("versions") @DefaultValue("false") boolean versions,
                               @QueryParam("targetId") Long targetId) {

        // The exception ends the request before any content call is made, so the service methods
        // never receive a null bucket.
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

    /**
     * Serves two operations. With no file part but at least one name part, it creates a folder
     * named by the first name and returns that folder. Otherwise it uploads each file part into
     * path and returns the created files as a list.
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response create(@PathParam("bucketId") long bucketId,
                           @MultipartFormParam("path") List<FilePart> paths,
                           @MultipartFormParam("targetId") List<FilePart> targetIds,
                           @MultipartFormParam("file") List<FilePart> files,
                           @MultipartFormParam("name") List<FilePart> names) throws IOException, FileUploadException {

        S3Bucket s3Bucket = s3BucketService.findById(bucketId);
        if (s3Bucket == null) {
            throw new S3NotFoundException("Specified bucket does not exist");
        }

        // Multipart fields arrive as lists of parts; only the first part's value is used, and an
        // absent field becomes null.
        String path = CollectionUtils.isEmpty(paths)
                ? null
                : paths.get(0).getValue();
        // Long.valueOf throws NumberFormatException for a non-numeric value such as "abc", so only
        // digits (with optional sign) get through.
        Long targetId = CollectionUtils.isEmpty(targetIds)
                ? null
                : Long.valueOf(targetIds.get(0).getValue());

        // Example: name=docs with no file part creates folder docs. A request that also carries a
        // file part takes the upload branch, and the name is then ignored.
        if (CollectionUtils.isEmpty(files) && CollectionUtils.isNotEmpty(names)) {
            S3FolderDto folder = s3ContentService.createFolder(s3Bucket, path, names.get(0).getValue(), targetId);
            return Response.ok(folder).build();
        } else {
            List<S3FileDto> createdFiles = new ArrayList<S3FileDto>();
            // Parts are uploaded in the order received, each with its own name, stream, size and
            // content type.
            for (FilePart file : files) {
                S3FileDto createdFile = s3ContentService.uploadFile(s3Bucket, path, file.getName(), file.getInputStream(), file.getSize(), file.getContentType(), targetId);
                // A null result from uploadFile is dropped, so the returned list can be shorter
                // than the number of parts sent.
                if (createdFile != null) {
                    createdFiles.add(createdFile);
                }
            }
            return Response.ok(createdFiles).build();
        }

    }

    /**
     * Returns one object's DTO located by path and id, both passed to the service unchanged and
     * either of which may be null.
     */
    @GET
    @Path("object")
    public Response getObject(@PathParam("bucketId") long bucketId,
                               @QueryParam("path") String path,
                               @QueryParam("id") String id,
                               @QueryParam("targetId") Long targetId) {

        S3Bucket s3Bucket = s3BucketService.findById(bucketId);
        if (s3Bucket == null) {
            throw new S3NotFoundException("Specified bucket does not exist");
        }

        AbstractS3ObjectDto s3Object = s3ContentService.getObject(s3Bucket, path, id, targetId);

        return Response.ok(s3Object).build();
    }

    /**
     * Reads id, path, targetId and name from multipart fields, each null when absent. It returns
     * an empty 200 once the service call completes without throwing.
     */
    @PUT
    @Path("object")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response renameObject(@PathParam("bucketId") long bucketId,
                                 @MultipartFormParam("id") List<FilePart> ids,
                                 @MultipartFormParam("path") List<FilePart> paths,
                                 @MultipartFormParam("targetId") List<FilePart> targetIds,
                                 @MultipartFormParam("name") List<FilePart> names) {

        S3Bucket s3Bucket = s3BucketService.findById(bucketId);
        if (s3Bucket == null) {
            throw new S3NotFoundException("Specified bucket does not exist");
        }

        String id = CollectionUtils.isEmpty(ids)
                ? null
                : ids.get(0).getValue();
        String path = CollectionUtils.isEmpty(paths)
                ? null
                : paths.get(0).getValue();
        Long targetId = CollectionUtils.isEmpty(targetIds)
                ? null
                : Long.valueOf(targetIds.get(0).getValue());
        String name = CollectionUtils.isEmpty(names)
                ? null
                : names.get(0).getValue();

        // The service takes path before id, unlike the order of the form fields above.
        s3ContentService.rename(s3Bucket, path, id, name, targetId);

        return Response.ok().build();

    }

    /**
     * Identifies the object by the first id field and returns an empty 200 once the service call
     * completes; the arguments come as multipart form fields even though the verb is DELETE.
     */
    @DELETE
    @Path("object")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response delete(@PathParam("bucketId") long bucketId,
                           @MultipartFormParam("id") List<FilePart> ids,
                           @MultipartFormParam("path") List<FilePart> paths,
                           @MultipartFormParam("targetId") List<FilePart> targetIds) {

        S3Bucket s3Bucket = s3BucketService.findById(bucketId);
        if (s3Bucket == null) {
            throw new S3NotFoundException("Specified bucket does not exist");
        }

        String id = CollectionUtils.isEmpty(ids)
                ? null
                : ids.get(0).getValue();
        Long targetId = CollectionUtils.isEmpty(targetIds)
                ? null
                : Long.valueOf(targetIds.get(0).getValue());

        s3ContentService.delete(s3Bucket, id, targetId);

        return Response.ok().build();
    }

    /**
     * Streams a file back as an attachment. A blank version (null, empty or whitespace, per
     * StringUtils.isBlank) fetches the current object, and any other value selects that version
     * through the four-argument overload.
     */
    @GET
    @Path("download")
    public Response download(@PathParam("bucketId") long bucketId,
                             @QueryParam("path") String path,
                             @QueryParam("version") String version,
                             @QueryParam("targetId") Long targetId) {

        S3Bucket s3Bucket = s3BucketService.findById(bucketId);
        if (s3Bucket == null) {
            throw new S3NotFoundException("Specified bucket does not exist");
        }

        S3FileDto file;
        if (StringUtils.isBlank(version)) {
            file = s3ContentService.download(s3Bucket, path, targetId);
        } else {
            file = s3ContentService.download(s3Bucket, path, version, targetId);
        }

        // The filename is sent in the filename*=UTF-8'' form, which needs percent-encoding.
        // URLEncoder encodes for HTML forms, turning spaces into + and leaving * as is, so both
        // are rewritten. A literal + in the name is already %2B, so only spaces are affected.
        // Example: my file*.txt becomes my%20file%2A.txt.
        return Response.ok(file.getInputStream(), MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("content-disposition", String.format("attachment; filename*=UTF-8''%s",
                    URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")))
                .build();
    }

    /**
     * Same attachment response as download, but the stream is a thumbnail of the file at path.
     * size is converted from its query-string name into ThumbnailSize before the method runs, and
     * an absent size is passed as null.
     */
    @GET
    @Path("thumbnail")
    public Response thumbnail(@PathParam("bucketId") long bucketId,
                              @QueryParam("path") String path,
                              @QueryParam("size") ThumbnailSize size,
                              @QueryParam("targetId") Long targetId) {

        S3Bucket s3Bucket = s3BucketService.findById(bucketId);
        if (s3Bucket == null) {
            throw new S3NotFoundException("Specified bucket does not exist");
        }

        S3FileDto file = s3ContentService.thumbnail(s3Bucket, path, size, targetId);

        return Response.ok(file.getInputStream(), MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("content-disposition", String.format("attachment; filename*=UTF-8''%s",
                    URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")))
                .build();
    }

    /**
     * Like getContent, but builds a tree rooted at path through tree or treeVersions and takes no
     * ordering parameters.
     */
    @GET
    @Path("tree")
    public Response getTree(@PathParam("bucketId") long bucketId,
                            @QueryParam("path") String path,
                            @QueryParam("versions") @DefaultValue("false") boolean versions,
                            @QueryParam("targetId") Long targetId) {
        S3Bucket s3Bucket = s3BucketService.findById(bucketId);
        if (s3Bucket == null) {
            throw new S3NotFoundException("Specified bucket does not exist");
        }

        S3ContentDto s3ContentDto;
        if (versions) {
            s3ContentDto = s3ContentService.treeVersions(s3Bucket, path, targetId);
        } else {
            s3ContentDto = s3ContentService.tree(s3Bucket, path, targetId);
        }

        return Response.ok(s3ContentDto).build();
    }

}
