// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.util.resource;

import java.util.Locale;

/**
 * Stand-in for the host program's keyed texts of an extension (messages, SQL).
 */
public interface Resource
{
    String getString(String key, Locale locale);

    /**
     * @return the text of the key with the arguments put in its {0}, {1}, ... places
     */
    String formatString(String key, Locale locale, Object... args);
}
