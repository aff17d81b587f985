/*
 * Builds a dotted message key from a class name, an optional qualifier and a key type, and
 * resolves it through a Spring MessageSource for the given locale.
 */
package com.belbeno.nexpose.nsc.i18n;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class MessageSourceHelper
{
  public static enum MessageKeyType
  {
    LABEL ("label"),
    ICON ("icon"),
    TOOLTIP ("tooltip");

    private final String m_type;

    public String getType()
    {
      return m_type;
    }

    private MessageKeyType(final String type)
    {
      m_type = type;
    }
  }

  public static <T> String getMessage(final String className, final String qualifier, final MessageKeyType type, final Locale locale, final MessageSource messageSource)
  {
    if((null == className) || className.isEmpty() || null == type)
    {
          throw new IllegalArgumentException("The className cannot be null or empty and the type cannot be null.");
    }

    // The key reads className.qualifier.type, e.g. Host, name and LABEL give Host.name.label;
    // without a qualifier it is Host.label.
    final StringBuilder keyBuilder = new StringBuilder(className + ".");

    //  add an optional qualifier
    if(null != qualifier)
    {
      keyBuilder.append(qualifier + ".");
    }

    keyBuilder.append(type.getType());

    return messageSource.getMessage(keyBuilder.toString(), null, locale);
  }
}
