/*
 * Turns a date into the display text used for lastModified fields.
 */
package org.evritro.atlassian.amazons3.common.bl;

import java.util.Date;

public interface S3DateFormatter {

    String formatDateTime(Date date);
}
