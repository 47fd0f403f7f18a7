/*
 * Host applications the plugin knows; CONFLUENCE is its only value.
 */
package org.evritro.atlassian.amazons3.common.bl.dto;

public enum ApplicationType {
    CONFLUENCE
}
