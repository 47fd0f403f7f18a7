/*
 * Answers environment questions for the shared S3 code. It always reports Confluence as the
 * application type and returns the local and shared home directories from the bootstrap manager.
 */
package org.evritro.confluence.amazons3.bl.impl;

import com.atlassian.confluence.setup.BootstrapManager;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.evritro.atlassian.amazons3.common.bl.S3PropertiesManager;
import org.evritro.atlassian.amazons3.common.bl.dto.ApplicationType;

/**
 * Implementation of S3PropertiesManager interface.
 */
@Named
@Singleton
public class S3PropertiesManagerImpl implements S3PropertiesManager {

    private final BootstrapManager bootstrapManager;

    @Inject
    public S3PropertiesManagerImpl(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    @Override
    public ApplicationType getApplicationType() {
        return ApplicationType.CONFLUENCE;
    }

    @Override
    public File getLocalHome() {
        return bootstrapManager.getLocalHome();
    }

    @Override
    public File getSharedHome() {
        // Both home directories are read from the bootstrap manager on each call rather than
        // cached.
        return bootstrapManager.getSharedHome();
    }
}
