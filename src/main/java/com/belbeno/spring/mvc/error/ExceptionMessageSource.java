package com.belbeno.spring.mvc.error;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Gives the localized message of an exception: the message whose code is the exception's class
 * name, or of its nearest superclass that has one; else the exception's own message.
 */
public class ExceptionMessageSource {

    private final MessageSource m_messageSource;

    public ExceptionMessageSource(MessageSource messageSource) {
        m_messageSource = messageSource;
    }

    public String getLocalizedExceptionMessage(Throwable throwable, Locale locale, Object[] arguments) {
        for (Class<?> type = throwable.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            String message = m_messageSource.getMessage(type.getName(), arguments, null, locale);
            if (message != null) {
                return message;
            }
        }
        return throwable.getLocalizedMessage();
    }
}
