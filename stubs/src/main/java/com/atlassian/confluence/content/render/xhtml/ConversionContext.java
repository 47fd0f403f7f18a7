/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {

    PageContext getPageContext();

    ContentEntityObject getEntity();
}
