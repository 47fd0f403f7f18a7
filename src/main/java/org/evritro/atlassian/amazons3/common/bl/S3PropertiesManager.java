/*
 * Tells which host application runs the plugin and where its local and shared home directories
 * lie.
 */
package org.evritro.atlassian.amazons3.common.bl;

import java.io.File;

import org.evritro.atlassian.amazons3.common.bl.dto.ApplicationType;

public interface S3PropertiesManager {

    ApplicationType getApplicationType();

    File getLocalHome();

    File getSharedHome();
}
