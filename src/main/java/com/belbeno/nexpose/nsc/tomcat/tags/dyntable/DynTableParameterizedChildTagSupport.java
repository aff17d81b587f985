package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.DynamicAttributes;

/**
 * Tag that contains child tags to add parameter-based attributes in arbitrary key-value
 * pairs. All dynamically defined attributes are added to the attributes with the same name and
 * value defined in the tag.
 */
public abstract class DynTableParameterizedChildTagSupport<T extends DynTableConfiguration.ParameterizedTableAttributes>
    extends DynTableConfiguredChildTagSupport implements DynamicAttributes
{
    protected T m_dynTableAttributes;

    @Override
    public void setDynamicAttribute(String uri, final String localName, Object value) throws JspException
    {
        // The uri namespace is ignored, so equal local names from different namespaces go to the
        // same parameter. A non-String value fails the cast. The constructor guarantees
        // m_dynTableAttributes is non-null here.
        m_dynTableAttributes.addParameter(localName, (String) value);
    }

    /**
     * Returns the attributes defined by this tag.
     * @return The attributes defined through dynamic attributes in JSP
     */
    public T getAttributes()
    {
        return m_dynTableAttributes;
    }

    public DynTableParameterizedChildTagSupport(final T attributes)
    {
        if (attributes == null) {
            throw new IllegalArgumentException("The parameterized attributes must not be null");
        }
        m_dynTableAttributes = attributes;
    }
}
