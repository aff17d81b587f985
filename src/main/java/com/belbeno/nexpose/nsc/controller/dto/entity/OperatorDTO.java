/*
 * Holds a field name paired with a display name; it can be built empty and filled through setters,
 * or built with both values in one call.
 */
package com.belbeno.nexpose.nsc.controller.dto.entity;

public class OperatorDTO
{
    private String m_fieldName;
    private String m_displayName;

    public OperatorDTO()
    {
    }

    public OperatorDTO(String fieldName, String displayName)
    {
        m_fieldName = fieldName;
        m_displayName = displayName;
    }

    public String getFieldName()
    {
        return m_fieldName;
    }

    public void setFieldName(String filedName)
    {
        m_fieldName = filedName;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    public void setDisplayName(String displayName)
    {
        m_displayName = displayName;
    }
}
