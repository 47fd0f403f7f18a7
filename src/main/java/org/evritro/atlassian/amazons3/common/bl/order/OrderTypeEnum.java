/*
 * Direction of a listing's sort, ascending or descending, paired with its sort key.
 */
package org.evritro.atlassian.amazons3.common.bl.order;

public enum OrderTypeEnum {
    ASC, DESC
}
