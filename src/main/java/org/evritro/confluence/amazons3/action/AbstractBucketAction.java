/*
 * Base of the bucket actions. Struts fills the form fields through the @StrutsParameter setters,
 * the two services arrive through plain setters, and subclasses call the validators they need.
 * Validators only record errors, so the outcome rests on hasErrors afterwards. Order matters in
 * two places: doTestConnectionValidation reads hasErrors, so it must run after the field checks,
 * and doLabelValidation compares against the id field, so id must already be set for an edited
 * bucket to keep its own label.
 */
package org.evritro.confluence.amazons3.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.bl.S3BucketService;
import org.evritro.atlassian.amazons3.common.bl.S3ContentService;

/**
 * Shared fields and validators of the bucket actions. Validators record errors instead of
 * throwing, so all checks in one request are reported together.
 */
public abstract class AbstractBucketAction extends ConfluenceActionSupport {

    /**
     * Prefix of every validation message key; each check appends its own suffix, such as
     * "id.empty" or "endpoint.invalid".
     */
    private static final String I18N = "org.evritro.confluence.amazon-s3-storage-connector.validation.bucket.";

    protected S3BucketService s3BucketService;
    protected S3ContentService s3ContentService;

    /**
     * Null when the request has no id; getBucket and the label check both read this field rather
     * than an argument.
     */
    protected Long id;
    protected String label;
    protected String endpoint;
    protected String name;
    protected String region;
    protected String accessKey;
    protected String secretKey;

    // dependencies

    public void setS3BucketService(S3BucketService s3BucketService) {
        this.s3BucketService = s3BucketService;
    }

    public void setS3ContentService(S3ContentService s3ContentService) {
        this.s3ContentService = s3ContentService;
    }

    /**
     * The bucket named by id, or null when there is no id or no such bucket.
     */
    public S3Bucket getBucket() {
        return id == null ? null : s3BucketService.findById(id);
    }

    // common validators

    protected void doIdValidation(Long id) {
        // Both id failures are action errors, not field errors, and a missing id skips the lookup
        // entirely.
        if (id == null) {
            addActionError(getText(I18N + "id.empty"));
        } else if (s3BucketService.findById(id) == null) {
            addActionError(getText(I18N + "id.invalid"));
        }
    }

    protected void doLabelValidation(String label) {
        // Labels are unique; the bucket being edited may keep its own.
        if (StringUtils.isBlank(label)) {
            addFieldError("label", getText(I18N + "label.empty"));
        } else {
            S3Bucket s3Bucket = s3BucketService.findByLabel(label);
            // A null id makes equals false, so any bucket already holding the label clashes; with
            // id 7, finding bucket 7 itself passes.
            if (s3Bucket != null && !s3Bucket.getId().equals(id)) {
                addFieldError("label", getText(I18N + "label.exists"));
            }
        }
    }

    protected void doEndpointValidation(String endpoint) {
        // The endpoint is optional; when given it must be an http or https address.
        if (StringUtils.isNotBlank(endpoint)) {
            try {
                // Only this parsed copy is trimmed; the endpoint field keeps any surrounding
                // spaces.
                URI uri = new URI(endpoint.trim());
                if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                    addFieldError("endpoint", getText(I18N + "endpoint.invalid"));
                }
            } catch (URISyntaxException e) {
                // Unparsable text, such as an address with a space in it, gets the same message as
                // a wrong scheme.
                addFieldError("endpoint", getText(I18N + "endpoint.invalid"));
            }
        }
    }

    protected void doNameValidation(String name) {
        doRequiredValidation("name", name);
    }

    protected void doRegionValidation(String region) {
        doRequiredValidation("region", region);
    }

    protected void doAccessKeyValidation(String accessKey) {
        doRequiredValidation("accessKey", accessKey);
    }

    protected void doSecretKeyValidation(String secretKey) {
        doRequiredValidation("secretKey", secretKey);
    }

    protected void doTestConnectionValidation(String endpoint, String name, String region, String accessKey, String secretKey) {
        // Only tried when the fields themselves passed.
        if (!hasErrors() && !s3ContentService.testConnection(StringUtils.isBlank(endpoint) ? null : endpoint, name, region, accessKey, secretKey)) {
            addActionError(getText(I18N + "connection"));
        }
    }

    private void doRequiredValidation(String field, String value) {
        if (StringUtils.isBlank(value)) {
            // The field name doubles as the key part: "accessKey" puts the error on field
            // accessKey with message key I18N plus "accessKey.empty". Blank covers null, empty and
            // whitespace-only.
            addFieldError(field, getText(I18N + field + ".empty"));
        }
    }

    // field getters/setters

    public Long getId() {
        return id;
    }

    /**
     * Allows Struts to set this field from a request parameter; every form setter carries it, the
     * service setters do not.
     */
    @StrutsParameter
    public void setId(Long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    @StrutsParameter
    public void setLabel(String label) {
        this.label = label;
    }

    public String getEndpoint() {
        return endpoint;
    }

    @StrutsParameter
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getName() {
        return name;
    }

    @StrutsParameter
    public void setName(String name) {
        this.name = name;
    }

    public String getRegion() {
        return region;
    }

    @StrutsParameter
    public void setRegion(String region) {
        this.region = region;
    }

    public String getAccessKey() {
        return accessKey;
    }

    @StrutsParameter
    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    @StrutsParameter
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
