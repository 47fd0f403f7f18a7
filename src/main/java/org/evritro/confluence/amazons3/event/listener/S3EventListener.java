/*
 * Keeps plugin state in step with host events. It flushes a bucket's cached client when a
 * bucket-updated cluster event arrives, and it deletes stored bucket permissions whose space,
 * group or user has been removed. The constructor registers the instance with the event publisher
 * and destroy unregisters it, so the annotated handlers receive events only between those two
 * calls. A bucket update can arrive as the event itself or wrapped in a ClusterEventWrapper, and
 * both routes end in the same flush by bucket id.
 */
package org.evritro.confluence.amazons3.event.listener;

import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.confluence.event.events.group.GroupRemoveEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.event.events.user.UserRemoveEvent;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity;
import org.evritro.atlassian.amazons3.common.bl.S3BucketPermissionService;
import org.evritro.atlassian.amazons3.common.bl.S3ContentService;
import org.evritro.confluence.amazons3.event.S3BucketUpdatedClusterEvent;
import org.springframework.beans.factory.DisposableBean;

@Named
@Singleton
public class S3EventListener implements DisposableBean
{
    private final EventPublisher eventPublisher;
    private final S3BucketPermissionService s3BucketPermissionService;
    private final S3ContentService s3ContentService;

    @Inject
    public S3EventListener (
            EventPublisher eventPublisher,
            S3BucketPermissionService s3BucketPermissionService,
            S3ContentService s3ContentService)
    {
        this.eventPublisher = eventPublisher;
        this.s3BucketPermissionService = s3BucketPermissionService;
        this.s3ContentService = s3ContentService;

        // Registration is the last constructor step, after every field is assigned, so a handler
        // called right away finds its services in place.
        this.eventPublisher.register(this);
    }

    @EventListener
    public void handleS3BucketUpdatedEvent (S3BucketUpdatedClusterEvent event) {
        s3ContentService.flushCachedClient(event.getBucketId());
    }

    @EventListener
    public void handleRemoteEvent (ClusterEventWrapper wrapper) {
        // A wrapper can carry any cluster event, so only bucket-updated events are unwrapped and
        // every other wrapped event is ignored here.
        if (wrapper.getEvent() instanceof S3BucketUpdatedClusterEvent) {
            S3BucketUpdatedClusterEvent event = (S3BucketUpdatedClusterEvent) wrapper.getEvent();
            s3ContentService.flushCachedClient(event.getBucketId());
        }
    }

    @EventListener
    public void handleSpaceRemoveEvent (SpaceRemoveEvent event) {
        // A removal event with no space is skipped rather than deleting anything; the group and
        // user handlers below guard the same way.
        if (event.getSpace() != null) {
            // Space permissions are keyed by the space id as a string (id 42 becomes "42"), group
            // permissions by name and user permissions by user key.
            s3BucketPermissionService.delete(S3BucketPermissionEntity.SPACE, "" + event.getSpace().getId());
        }
    }

    @EventListener
    public void handleGroupRemoveEvent (GroupRemoveEvent event) {
        if (event.getGroup() != null) {
            s3BucketPermissionService.delete(S3BucketPermissionEntity.GROUP, event.getGroup().getName());
        }
    }

    @EventListener
    public void handleUserRemoveEvent (UserRemoveEvent event) {
        if (event.getUser() != null) {
            // Permissions are keyed by the string value of the user key, which the code reaches by
            // casting the event's user to ConfluenceUser.
            s3BucketPermissionService.delete(S3BucketPermissionEntity.USER, ((ConfluenceUser) event.getUser()).getKey().getStringValue());
        }
    }

    @Override
    public void destroy () throws Exception
    {
        // Pairs with the registration in the constructor, so a disposed bean stops receiving
        // events.
        eventPublisher.unregister(this);
    }
}
