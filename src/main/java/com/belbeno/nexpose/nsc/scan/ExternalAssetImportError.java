/*
 * Holds the outcome of one failed external asset import: the exception thrown during integration
 * and, optionally, Spring validation errors. Both setters return this so calls can be chained.
 */
package com.belbeno.nexpose.nsc.scan;

import org.springframework.validation.Errors;

public class ExternalAssetImportError
{
    private Errors m_validationErrors;
    private Exception m_internalServerError = null;

    public ExternalAssetImportError(Exception internalServerError)
    {
        m_internalServerError = internalServerError;
    }

    public ExternalAssetImportError setValidationErrors(Errors validationErrors)
    {
        // Validation errors stay null unless set here.
        m_validationErrors = validationErrors;
        return this;
    }

    public ExternalAssetImportError setInternalServerError(Exception internalServerError)
    {
        m_internalServerError = internalServerError;
        return this;
    }

    public Errors getValidationErrors()
    {
        return m_validationErrors;
    }

    public Exception getInternalServerError()
    {
        return m_internalServerError;
    }
}
