package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.JspFragment;

/**
 * Tag to handle the no data message for a dynamic table.
 * This message will be shown when there is no data to display in the table.
 */
public final class DynTableNoDataMessage extends DynTableConfiguredChildTagSupport
{
    @Override
    protected void doDynTableConfiguredTag(DynTableConfiguration configuration) throws IOException, JspException
    {
        // The body is required. Its rendered text is stored as-is; DynTableLoader escapes it when
        // writing the noDataMsg member.
        StringWriter sw = new StringWriter(1024);
        final JspFragment body = getJspBody();
        if (body == null) {
            throw new JspTagException("Expected body, none found.");
        }
        body.invoke(sw);
        configuration.setNoDataMsg(sw.toString());
    }
}
