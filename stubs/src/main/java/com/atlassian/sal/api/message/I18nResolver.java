/* Stand-in for the host's SAL API: resolves the plugin's i18n texts. */
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
    /** The text for the key with the arguments filled in; the key itself when there is no text. */
    String getText(String key, Serializable... arguments);
}
