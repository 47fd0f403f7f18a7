package org.evritro.atlassian.amazons3.common.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A failure of the plugin's services. As a WebApplicationException it answers a REST request with
 * its status and its message as the body, under Jersey 1 and Jersey 2 alike.
 */
public class S3ServiceException extends WebApplicationException {

    private final String message;

    public S3ServiceException(String message) {
        this(message, Response.Status.INTERNAL_SERVER_ERROR);
    }

    public S3ServiceException(String message, Response.Status status) {
        super(Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build());
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
