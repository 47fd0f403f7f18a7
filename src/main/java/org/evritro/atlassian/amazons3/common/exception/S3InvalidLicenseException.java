/*
 * A service failure whose REST answer is status 403 Forbidden, with the message as its body.
 */
package org.evritro.atlassian.amazons3.common.exception;

import javax.ws.rs.core.Response;

public class S3InvalidLicenseException extends S3ServiceException {

    public S3InvalidLicenseException(String message) {
        super(message, Response.Status.FORBIDDEN);
    }
}
