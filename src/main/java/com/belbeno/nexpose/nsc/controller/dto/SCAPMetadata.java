/*
 * Holds a SCAP data type name with optional generated and updated dates, and compares objects by
 * value over all three fields.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import java.util.Date;
import java.util.Objects;

public class SCAPMetadata
{
    private String m_dataType;
    private Date m_generatedDate;
    private Date m_updatedDate;

    /**
     * The type is required and has no setter, so it stays fixed for the object's life; the dates
     * may remain null.
     */
    public SCAPMetadata(String dataType)
    {
        if (dataType == null)
        {
            throw new IllegalArgumentException("The dataType was null");
        }
        m_dataType = dataType;
    }

    public String getDataType()
    {
        return m_dataType;
    }

    public void setGeneratedDate(Date date)
    {
        m_generatedDate = date;
    }

    public Date getGeneratedDate()
    {
        return m_generatedDate;
    }

    public void setUpdatedDate(Date date)
    {
        m_updatedDate = date;
    }

    public Date getUpdatedDate()
    {
        return m_updatedDate;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        // Compares the type and both dates null-safely, matching the fields hashed by hashCode;
        // two objects with the same type differ if only one has a date set.
        if (obj instanceof SCAPMetadata)
        {
            SCAPMetadata other = (SCAPMetadata) obj;
            return (Objects.equals(this.m_dataType, other.m_dataType) &&
                    Objects.equals(this.m_generatedDate, other.m_generatedDate) &&
                    Objects.equals(this.m_updatedDate, other.m_updatedDate));
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_dataType, m_generatedDate, m_updatedDate);
    }

    @Override
    public String toString()
    {
        // Unset fields print as null, giving for example Type: x, Generated Date: null, Updated
        // Date: null.
        StringBuilder sb = new StringBuilder("Type: ");
        sb.append(Objects.toString(m_dataType));
        sb.append(", Generated Date: ");
        sb.append(Objects.toString(m_generatedDate));
        sb.append(", Updated Date: ");
        sb.append(Objects.toString(m_updatedDate));
        return sb.toString();
    }
}
