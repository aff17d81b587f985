package com.belbeno.spring.validation;

import com.belbeno.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.ObjectError;

/**
 * Turns the errors of a failed validation into messages in the current locale.
 */
public class ValidationErrorMessageBuilder {

    private final MessageSource m_messageSource;

    public ValidationErrorMessageBuilder(MessageSource messageSource) {
        m_messageSource = messageSource;
    }

    /**
     * @return one message an error, in order
     */
    public List<String> getErrorMessages(ValidationException exception) {
        List<String> messages = new ArrayList<>();
        for (ObjectError error : exception.getErrors().getAllErrors()) {
            messages.add(m_messageSource.getMessage(error, LocaleContextHolder.getLocale()));
        }
        return messages;
    }
}
