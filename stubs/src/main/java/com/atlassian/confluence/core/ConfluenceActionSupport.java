/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.UserAccessor;
import com.opensymphony.xwork2.ActionSupport;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The base of the plugin's actions: Struts' ActionSupport, with texts read from the plugin's i18n
 * properties (the bundle named by I18N_BUNDLE).
 */
public class ConfluenceActionSupport extends ActionSupport {

    public static final String I18N_BUNDLE = "amazon-s3-storage-connector";

    protected UserAccessor userAccessor;

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /** Shows the form. */
    public String doDefault() throws Exception {
        return INPUT;
    }

    @Override
    public String getText(String key) {
        try {
            return ResourceBundle.getBundle(I18N_BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
