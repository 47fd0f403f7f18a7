package org.evritro.confluence.amazons3.event;

import com.atlassian.confluence.event.events.cluster.ClusterEvent;

import org.evritro.atlassian.amazons3.common.event.S3BucketUpdatedEvent;

/*
 * Cluster Event signalling that an S3 bucket was updated.
 * After receiving this event on a node, the cached client of the bucket is flushed in S3EventListener.
 */
public class S3BucketUpdatedClusterEvent extends S3BucketUpdatedEvent implements ClusterEvent {

    /**
     * The bucket id is what S3EventListener passes to flushCachedClient on every node that
     * receives this event.
     */
    public S3BucketUpdatedClusterEvent (Long bucketId) {
        super(bucketId);
    }
}
