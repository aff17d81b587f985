package com.belbeno.validation;

import org.springframework.validation.Errors;

/**
 * Thrown when the values of an object failed their checks. The errors name the failed properties
 * and carry the message codes and arguments of the failures, for a message source to resolve.
 */
public class ValidationException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final transient Errors m_errors;

    public ValidationException(Errors errors)
    {
        super(errors.getErrorCount() + " validation error(s) in " + errors.getObjectName() + ": " + errors.getAllErrors());
        m_errors = errors;
    }

    public Errors getErrors()
    {
        return m_errors;
    }
}
