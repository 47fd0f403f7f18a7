/*
 * Decides whether a Confluence user may view, create, rename or delete in a bucket, based on the
 * bucket's permission entries. The public methods load the entries when needed, reject
 * non-Confluence users and resolve the target id to a page, then delegate to a private check. That
 * check treats space entries as a gate that can only deny. It then grants through a matching user
 * entry or, failing that, any matching group entry; with no grant the answer is false.
 */
package org.evritro.confluence.amazons3.bl.impl;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.collections.CollectionUtils;
import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermission;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionEntity;
import org.evritro.atlassian.amazons3.common.ao.model.S3BucketPermissionType;
import org.evritro.atlassian.amazons3.common.bl.S3BucketPermissionService;
import org.evritro.atlassian.amazons3.common.bl.S3PermissionManager;
import org.evritro.atlassian.amazons3.common.exception.S3ServiceException;

/**
 * Implementation of S3PermissionManager interface.
 */
@Named
@Singleton
public class S3PermissionManagerImpl implements S3PermissionManager {

    private final GroupManager groupManager;

    private final PageManager pageManager;

    private final PermissionManager permissionManager;

    private final S3BucketPermissionService s3BucketPermissionService;

    @Inject
    public S3PermissionManagerImpl(
            GroupManager groupManager,
            PageManager pageManager,
            PermissionManager permissionManager,
            S3BucketPermissionService s3BucketPermissionService) {
        this.groupManager = groupManager;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.s3BucketPermissionService = s3BucketPermissionService;
    }

    @Override
    public boolean hasPermission(
            Object user,
            Long targetId,
            S3Bucket bucket,
            S3BucketPermissionType permissionType) {
        // Loads all permission entries of the bucket on every call and reuses the list-based
        // overload.
        return hasPermission(s3BucketPermissionService.findAll(bucket), user, targetId, permissionType);
    }

    @Override
    public boolean hasPermission(
            List<S3BucketPermission> permissions,
            Object user,
            Long targetId,
            S3BucketPermissionType permissionType) {
        // A null user is denied, whereas a user of the wrong type below is rejected with an
        // exception.
        if (user == null) {
            return false;
        }
        if (!(user instanceof ConfluenceUser)) {
            throw new S3ServiceException(String.format("The user must be of type %s", ConfluenceUser.class.getCanonicalName()));
        }
        Page page = null;
        // Without a target id the page stays null, which fails the check whenever the bucket has
        // space entries.
        if (targetId != null) {
            page = pageManager.getPage(targetId);
        }
        return hasPermission(permissions, (ConfluenceUser) user, page, permissionType);
    }

    /* Helper */

    private boolean hasPermission(
            List<S3BucketPermission> permissions,
            ConfluenceUser user,
            Page page,
            S3BucketPermissionType permissionType) {
        // A bucket with no entries at all denies every user.
        if (CollectionUtils.isEmpty(permissions)) {
            return false;
        }
        // Space permissions
        List<S3BucketPermission> spacePermissions = permissions.stream()
                .filter(permission -> S3BucketPermissionEntity.SPACE == permission.getPermissionEntity())
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(spacePermissions)) {
            // Once space entries exist, access needs a page, a space entry matching that page's
            // space, and view permission on the page. Passing this gate grants nothing by itself.
            if (page == null) {
                return false;
            }
            // Does current space have permission ?
            if (spacePermissions.stream()
                    .filter(permission -> permission.getValue().equals("" + page.getSpace().getId())).count() == 0) {
                return false;
            }
            // Does user have view space permission ?
            if (!permissionManager.hasPermission(user, Permission.VIEW, page)) {
                return false;
            }
        }
        // User Permissions
        List<S3BucketPermission> userPermissions = permissions.stream()
                .filter(permission -> S3BucketPermissionEntity.USER == permission.getPermissionEntity())
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(userPermissions)) {
            // Is the user in permissions as user ?
            S3BucketPermission userPermission = userPermissions.stream()
                    .filter(permission -> permission.getValue().equals(user.getKey().getStringValue()))
                    .findFirst().orElse(null);
            if (userPermission != null) {
                // A user entry lacking the requested flag does not deny; the check falls through
                // to the groups, which can still grant it.
                if ((permissionType == S3BucketPermissionType.VIEW && userPermission.isView())
                        || (permissionType == S3BucketPermissionType.CREATE && userPermission.isCreate())
                        || (permissionType == S3BucketPermissionType.RENAME && userPermission.isRename())
                        || (permissionType == S3BucketPermissionType.DELETE && userPermission.isDelete())) {
                    return true;
                }
            }
        }
        // Group Permission
        List<S3BucketPermission> groupPermissions = permissions.stream()
                .filter(permission -> S3BucketPermissionEntity.GROUP == permission.getPermissionEntity())
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(groupPermissions)) {
            List<String> groups;
            try {
                // The user's group names are later compared with each group entry's value.
                groups = StreamSupport.stream(groupManager.getGroups(user).spliterator(), false)
                        .map(group -> group.getName())
                        .collect(Collectors.toList());
            } catch (EntityException e) {
                // If the group lookup fails, access is denied.
                return false;
            }
            // Example: with entries [SPACE "42", GROUP "devs" with view only], a member of devs on
            // a page in space 42 who can view that page gets true for VIEW but false for DELETE.
            return groupPermissions.stream()
                    .filter(permission -> groups.contains(permission.getValue()))
                    .anyMatch(groupPermission -> ((permissionType == S3BucketPermissionType.VIEW && groupPermission.isView())
                            || (permissionType == S3BucketPermissionType.CREATE && groupPermission.isCreate())
                            || (permissionType == S3BucketPermissionType.RENAME && groupPermission.isRename())
                            || (permissionType == S3BucketPermissionType.DELETE && groupPermission.isDelete())));
        }
        // Reached when there are no group entries and no user entry granted the requested type.
        return false;
    }
}
