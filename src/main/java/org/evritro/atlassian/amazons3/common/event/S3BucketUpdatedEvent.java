/*
 * Immutable event naming a bucket by id. Equality and hash depend on the id alone, so two events
 * for the same bucket are equal.
 */
package org.evritro.atlassian.amazons3.common.event;

import java.util.Objects;

public class S3BucketUpdatedEvent {

    private final Long bucketId;

    public S3BucketUpdatedEvent(Long bucketId) {
        this.bucketId = bucketId;
    }

    public Long getBucketId() {
        return bucketId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof S3BucketUpdatedEvent)) return false;
        S3BucketUpdatedEvent event = (S3BucketUpdatedEvent) o;
        if (!Objects.equals(bucketId, event.bucketId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which matches equals treating two null ids as equal.
        return bucketId != null ? bucketId.hashCode() : 0;
    }
}
