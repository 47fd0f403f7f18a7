/*
 * Renders the S3 bucket macro as inline HTML from Velocity templates, passing a fixed chain of
 * gates before the main view. An invalid or missing license, a blank or unknown bucket id, or a
 * missing VIEW permission each returns early with the license or error template. Otherwise the
 * bucket's permission list is loaded once and reused for the VIEW check and for the create, rename
 * and delete flags. The remaining parameters are normalized with defaults by the private helpers
 * and put into a velocity context for the main template.
 */
package org.evritro.confluence.amazons3.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionType;
import org.evritro.atlassian.amazons3.common.bl.S3BucketPermissionService;
import org.evritro.atlassian.amazons3.common.bl.S3BucketService;
import org.evritro.atlassian.amazons3.common.bl.S3PermissionManager;
import org.evritro.atlassian.amazons3.common.bl.ThumbnailSize;
import org.evritro.atlassian.amazons3.common.bl.order.OrderFieldEnum;
import org.evritro.atlassian.amazons3.common.bl.order.OrderTypeEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonS3Macro implements Macro
{
    private static final Logger LOGGER = LoggerFactory.getLogger (AmazonS3Macro.class);

    private static final String MACRO_TEMPLATE = "/templates/velocity/macro/macro.vm";

    private static final String MACRO_ERROR_TEMPLATE = "/templates/velocity/macro/macro-error.vm";

    private static final String INVALID_LICENSE_TEMPLATE = "/templates/velocity/macro/invalid-license.vm";

    private static final String DISPLAY_METHOD_DIR = "dir";

    private final PluginLicenseManager pluginLicenseManager;

    private final S3BucketService s3BucketService;
    private final S3BucketPermissionService s3BucketPermissionService;
    private final S3PermissionManager s3PermissionManager;

    @Inject
    public AmazonS3Macro (
            PluginLicenseManager pluginLicenseManager,
            S3BucketService s3BucketService,
            S3BucketPermissionService s3BucketPermissionService,
            S3PermissionManager s3PermissionManager)
    {
        this.pluginLicenseManager = pluginLicenseManager;
        this.s3BucketService = s3BucketService;
        this.s3BucketPermissionService = s3BucketPermissionService;
        this.s3PermissionManager = s3PermissionManager;
    }

    @Override
    public String execute (Map<String, String> parameters, String bodyContent, ConversionContext conversionContext)
            throws MacroExecutionException
    {
        // The license check runs before any parameter is read, and its template gets an empty
        // context instead of the default velocity context.
        if (!hasValidLicense ()) {
            return VelocityUtils.getRenderedTemplate (INVALID_LICENSE_TEMPLATE, Collections.<String, Object>emptyMap ());
        }
        // Create the velocity context and add the default values
        final Map<String, Object> params = MacroUtils.defaultVelocityContext ();
        // Extract the macro parameters
        final String bucketId = parameters.get ("bucket");
        // Both start as null so that the later null check covers a bucket that is not found as
        // well as an id that fails to parse.
        S3Bucket bucket = null;
        List<S3BucketPermission> permissions = null;
        // Check if bucket id is blank
        if (StringUtils.isBlank (bucketId)) {
            params.put ("error", "S3 bucket must be selected");
            return VelocityUtils.getRenderedTemplate (MACRO_ERROR_TEMPLATE, params);
        }
        // A non-numeric id such as "abc" makes Long.valueOf throw. The exception is logged, bucket
        // stays null, and the user sees the does-not-exist message rather than a parse error.
        try {
            bucket = s3BucketService.findById(Long.valueOf(bucketId));
        } catch (NumberFormatException e) {
            LOGGER.error (String.format ("Invalid bucket id: %s", bucketId), e);
        }
        if (bucket == null) {
            params.put("error", "The configured S3 bucket does not exist anymore.");
            return VelocityUtils.getRenderedTemplate (MACRO_ERROR_TEMPLATE, params);
        }
        // This single permission list, together with the current user and the page context entity
        // id, is what the VIEW check below and all three action flags are evaluated against.
        permissions = s3BucketPermissionService.findAll(bucket);
        // Check if the user has enough privileges to display content of selected bucket
        if (!s3PermissionManager.hasPermission (permissions,
                AuthenticatedUserThreadLocal.get (),
                Long.valueOf(conversionContext.getPageContext ().getEntity ().getId ()),
                S3BucketPermissionType.VIEW)) {
            params.put ("error", "You do not have permission to view this S3 bucket.");
            return VelocityUtils.getRenderedTemplate (MACRO_ERROR_TEMPLATE, params);
        }
        final String title = parameters.get ("title");
        // A missing or blank displayMethod falls back to "dir". Any other value goes to the
        // template unchanged, with no check against known methods.
        final String displayMethod = (StringUtils.isNotBlank (parameters.get ("displayMethod")))
                ? parameters.get ("displayMethod") : DISPLAY_METHOD_DIR;
        // These flags are true only for the exact string "true", so "TRUE", "yes" or a missing
        // parameter all give false.
        final boolean thumbnails = "true".equals (parameters.get ("thumbnails"));
        final boolean border = "true".equals (parameters.get ("border"));
        final boolean versions = "true".equals (parameters.get ("displayVersions"));
        final ThumbnailSize thumbnailSize = getThumbnailSize (parameters.get ("thumbnailsSize"));
        // Path defaults to the empty string, never null, so the template always receives a string.
        final String path = (StringUtils.isNotBlank (parameters.get ("path"))) ? parameters.get ("path") : "";
        final OrderFieldEnum orderField = getOrderFieldParam (parameters.get ("orderField"));
        final OrderTypeEnum orderType = getOrderTypeParam (parameters.get ("orderType"));

        // Only the parameter values are logged, without their keys.
        LOGGER.debug (String.format ("Rendering Amazon S3 Macro with values: %s", parameters.values ()));
        // Add the macro parameters into the velocity context
        params.put ("title", title);
        params.put ("bucketId", bucketId);
        params.put ("path", path);
        params.put ("borders", border);
        params.put ("thumbnails", thumbnails);
        // The template receives the size constant's name as a string, while orderField and
        // orderType are put in as enum values.
        params.put ("thumbnailSize", thumbnailSize.name ());
        params.put ("view", displayMethod);
        params.put ("versions", versions);
        params.put ("orderField", orderField);
        params.put ("orderType", orderType);
        // targetId comes from the conversion context's own entity, whereas every permission check
        // uses the page context's entity id.
        params.put ("targetId", conversionContext.getEntity ().getId ());
        params.put ("pluginKey", pluginLicenseManager.getPluginKey ());
        // Add permission flags
        params.put ("allowCreate", s3PermissionManager.hasPermission (permissions,
                AuthenticatedUserThreadLocal.get (),
                Long.valueOf (conversionContext.getPageContext ().getEntity ().getId ()),
                S3BucketPermissionType.CREATE));
        // Each flag is an independent hasPermission call, so a user who passed the VIEW check may
        // still get false for any of create, rename or delete.
        params.put ("allowRename", s3PermissionManager.hasPermission (permissions,
                AuthenticatedUserThreadLocal.get (),
                Long.valueOf (conversionContext.getPageContext ().getEntity ().getId ()),
                S3BucketPermissionType.RENAME));
        params.put ("allowDelete", s3PermissionManager.hasPermission (permissions,
                AuthenticatedUserThreadLocal.get (),
                Long.valueOf (conversionContext.getPageContext ().getEntity ().getId ()),
                S3BucketPermissionType.DELETE));

        return VelocityUtils.getRenderedTemplate (MACRO_TEMPLATE, params);
    }

    @Override
    public Macro.BodyType getBodyType ()
    {
        // NONE means the macro takes no body, so execute never reads bodyContent.
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType ()
    {
        return Macro.OutputType.INLINE;
    }

    /**
     * Check if the plugin license is valid.
     *
     * @return {@code true} if the license has a valid status
     */
    private boolean hasValidLicense ()
    {
        // The license is an optional value: it must be defined before get is called, and only then
        // is its validity checked, so an absent license counts as invalid.
        return pluginLicenseManager.getLicense ().isDefined () && ((PluginLicense) pluginLicenseManager.getLicense ().get ()).isValid ();
    }

    /**
     * Get the Order Field parameter value. {@code OrderFieldEnum.NAME} by default.
     *
     * @param orderFieldParam param string value
     * @return {@code OrderFieldEnum} based on the provided string value
     */
    private OrderFieldEnum getOrderFieldParam (final String orderFieldParam)
    {
        if (StringUtils.isNotBlank (orderFieldParam)) {
            try {
                // valueOf matches constant names exactly and is case-sensitive. A value that names
                // no constant throws, the exception is logged, and NAME is returned so the render
                // does not fail.
                return OrderFieldEnum.valueOf (orderFieldParam);
            } catch (Exception e) {
                LOGGER.error (String.format ("Cannot parse order field param '%s'", orderFieldParam), e);
            }
        }
        return OrderFieldEnum.NAME;
    }

    /**
     * Get the Order Type parameter value. {@code OrderTypeEnum.ASC} by default.
     *
     * @param orderTypeParam param string value
     * @return {@code OrderTypeEnum} based on the provided string value
     */
    private OrderTypeEnum getOrderTypeParam (final String orderTypeParam)
    {
        if (StringUtils.isNotBlank (orderTypeParam)) {
            try {
                // Parsing works as for the order field: a value that names no constant is logged
                // and ASC is used.
                return OrderTypeEnum.valueOf (orderTypeParam);
            } catch (Exception e) {
                LOGGER.error (String.format ("Cannot parse order type param '%s'", orderTypeParam), e);
            }
        }
        return OrderTypeEnum.ASC;
    }

    /**
     * Get the Thumbnails Size parameter value. {@code W150H150} by default.
     *
     * @param thumbnailsSizeParam param string value
     * @return {@code ThumbnailSize} based on the provided string value
     */
    private ThumbnailSize getThumbnailSize (final String thumbnailsSizeParam)
    {
        if (StringUtils.isNotBlank (thumbnailsSizeParam)) {
            // Only "100" and "50" are recognized. "150", "200" or any other text reaches the
            // default branch and ends at W150H150, as does a blank value.
            switch (thumbnailsSizeParam) {
                case "100":
                    return ThumbnailSize.W100H100;
                case "50":
                    return ThumbnailSize.W50H50;
                default:
                    break;
            }
        }
        return ThumbnailSize.W150H150;
    }
}
