package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.JspFragment;

/**
 * This text is used as the body of a post-display function, which will be called after the
 * dynamic table has been displayed.
 */
public class DynTablePostDisplayFunction extends DynTableConfiguredChildTagSupport
{
    @Override
    public void doDynTableConfiguredTag(DynTableConfiguration configuration) throws IOException, JspException
    {
        // The body must be JavaScript source, such as a function. DynTableLoader writes it
        // unquoted and unescaped as the postDisplayFunction member.
        StringWriter sw = new StringWriter(1024);
        final JspFragment body = getJspBody();
        if (body == null) {
            throw new JspTagException("Expected body, none found.");
        }
        body.invoke(sw);
        configuration.setPostDisplayFunction(sw.toString());
    }
}
