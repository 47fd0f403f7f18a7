/*
 * A service failure whose REST answer is status 404 Not Found, with the message as its body.
 */
package org.evritro.atlassian.amazons3.common.exception;

import javax.ws.rs.core.Response;

public class S3NotFoundException extends S3ServiceException {

    public S3NotFoundException(String message) {
        super(message, Response.Status.NOT_FOUND);
    }
}
