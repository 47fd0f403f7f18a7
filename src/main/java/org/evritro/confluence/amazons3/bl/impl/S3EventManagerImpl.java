/*
 * Announces bucket changes by publishing a cluster event through Confluence's event publisher.
 */
package org.evritro.confluence.amazons3.bl.impl;

import com.atlassian.event.api.EventPublisher;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.evritro.atlassian.amazons3.common.bl.S3EventManager;
import org.evritro.atlassian.amazons3.common.bl.dto.S3BucketDto;
import org.evritro.confluence.amazons3.event.S3BucketUpdatedClusterEvent;

/**
 * Implementation of S3EventManager interface.
 */
@Named
@Singleton
public class S3EventManagerImpl implements S3EventManager {

    private final EventPublisher eventPublisher;

    @Inject
    public S3EventManagerImpl(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void sendBucketUpdatedEvent(S3BucketDto s3Bucket) {
        // Only the bucket id goes into the event; no other field of the DTO is carried.
        S3BucketUpdatedClusterEvent event = new S3BucketUpdatedClusterEvent(s3Bucket.getId());
        // Delivery is left entirely to the injected EventPublisher, and this class keeps no state
        // of its own.
        eventPublisher.publish(event);
    }
}
