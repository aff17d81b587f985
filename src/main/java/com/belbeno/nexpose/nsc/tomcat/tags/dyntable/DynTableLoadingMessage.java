package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.JspFragment;

/**
 * Tag to handle the loading message for a dynamic table.
 * This message is shown while the data is being loaded.
 */
public final class DynTableLoadingMessage extends DynTableConfiguredChildTagSupport
{
    @Override
    protected void doDynTableConfiguredTag(DynTableConfiguration configuration) throws IOException, JspException
    {
        // The body is required. Its rendered text is stored as-is; DynTableLoader escapes it when
        // writing the loadingMsg member.
        StringWriter sw = new StringWriter(1024);
        final JspFragment body = getJspBody();
        if (body == null) {
            throw new JspTagException("Expected body, none found.");
        }
        body.invoke(sw);
        configuration.setLoadingMsg(sw.toString());
    }
}
