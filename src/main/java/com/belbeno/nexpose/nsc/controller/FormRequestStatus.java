/*
 * Carries the outcome of a form submission: a status, an optional ID, per-field errors and one
 * form-level error message. Instances come from createSuccessStatus or createFailureStatus,
 * because the constructor is private, and callers then add field errors or set the form error.
 * containsErrors looks only at the errors and never at the status.
 */
package com.belbeno.nexpose.nsc.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data class containing form submission result information used as a JSON response.
 */
public class FormRequestStatus
{
    /**
     * One field error, made of the field name and its message; neither constructor checks either
     * value for null.
     */
    public static class Error
    {
        private String m_field;
        private String m_message;

        public Error()
        {
            /*
             * No-op. This is for (de)serialization purposes
             */
        }

        public Error(String field, String message)
        {
            m_field = field;
            m_message = message;
        }

        public String getField()
        {
            return m_field;
        }

        public void setField(String field)
        {
            m_field = field;
        }

        public String getMessage()
        {
            return m_message;
        }

        public void setMessage(String message)
        {
            m_message = message;
        }
    }

    public enum Status
    {
        SUCCESS, FAILURE;
    }

    private Status m_status;
    private String m_id;

    /**
     * Starts empty, so containsErrors and getErrors work before any error is added.
     */
    private List<Error> m_errors = new ArrayList<>();
    /**
     * Kept non-null: it starts as "" and setFormError maps null to "", which lets containsErrors
     * call isEmpty without a null check.
     */
    private String m_formError = "";

    /**
     * The ID is stored as given, null included, and the error list starts empty.
     */
    public static FormRequestStatus createSuccessStatus(String id)
    {
        FormRequestStatus success = new FormRequestStatus();
        success.setId(id);
        success.setStatus(Status.SUCCESS);
        return success;
    }

    public static FormRequestStatus createFailureStatus()
    {
        FormRequestStatus failure = new FormRequestStatus();
        failure.setStatus(Status.FAILURE);
        return failure;
    }

    public Status getStatus()
    {
        return m_status;
    }

    /**
     * A null status is ignored, so the value set by a factory stays in place.
     */
    public void setStatus(Status status)
    {
        if (status != null)
        {
            m_status = status;
        }
    }

    public String getId()
    {
        return m_id;
    }

    public void setId(String id)
    {
        m_id = id;
    }

    public List<Error> getErrors()
    {
        // Read-only view of the current list, which still reflects later addError calls.
        return Collections.unmodifiableList(m_errors);
    }

    public String getFormError()
    {
        return m_formError;
    }

    /**
     * Appends without checking for duplicates, so two calls for the same field give two entries.
     */
    public void addError(String field, String message)
    {
        m_errors.add(new Error(field, message));
    }

    /**
     * Stores the given list itself and ignores null. addError then appends to that list, so it
     * must be modifiable.
     */
    public void setErrors(List<Error> errors)
    {
        if (errors != null)
        {
            m_errors = errors;
        }
    }

    public void setFormError(String formError)
    {
        if (formError == null)
        {
            m_formError = "";
        }
        else
        {
            m_formError = formError;
        }
    }

    /**
     * True with any field error or a non-empty form error, whatever the status; for example, a
     * success status after addError("name", "required") still returns true.
     */
    public boolean containsErrors()
    {
        return m_errors.size() > 0 || !m_formError.isEmpty();
    }

    private FormRequestStatus()
    {
    }
}
