package com.belbeno.multitenant.locale;

import java.util.Locale;

/**
 * Always provides the locale it was built with.
 */
public class StaticLocaleProvider implements ILocaleProvider
{
   private final Locale m_locale;

   public StaticLocaleProvider(Locale locale)
   {
      m_locale = locale;
   }

   @Override
   public Locale getLocale()
   {
      return m_locale;
   }
}
