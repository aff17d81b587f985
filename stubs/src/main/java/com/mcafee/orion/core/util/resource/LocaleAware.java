// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.util.resource;

import java.util.Locale;

/**
 * Stand-in for the host program's callback: the host hands a bean the user's locale and the
 * extension's resource.
 */
public interface LocaleAware
{
    void setLocale(Locale locale);

    void setResource(Resource resource);
}
