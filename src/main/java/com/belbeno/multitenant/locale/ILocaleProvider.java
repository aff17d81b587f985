package com.belbeno.multitenant.locale;

import java.util.Locale;

/**
 * Provides the locale that the current work runs in.
 */
public interface ILocaleProvider
{
   /** The locale used when no other is known. */
   Locale DEFAULT_LOCALE = Locale.US;

   Locale getLocale();
}
