/*
 * Gives the shared code the current user by reading Confluence's thread-bound authenticated user,
 * as a single named bean.
 */
package org.evritro.confluence.amazons3.bl.impl;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.evritro.atlassian.amazons3.common.bl.S3UserManager;

/**
 * Implementation of S3UserManager interface.
 */
@Named
@Singleton
public class S3UserManagerImpl implements S3UserManager {

    @Override
    public Object getCurrentUser() {
        return AuthenticatedUserThreadLocal.get();
    }
}
