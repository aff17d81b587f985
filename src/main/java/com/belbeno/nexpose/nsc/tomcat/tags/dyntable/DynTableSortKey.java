package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.JspTag;

/**
 * Tag which adds a sort key to the enclosing column format tag. The body of the tag is used as
 * the sort key and is written out as the column's 'toSortKey' member.
 */
public final class DynTableSortKey extends NexTagSupport
{
    @Override
    public final void doTag() throws IOException, JspException
    {
        final JspTag parent = getParent();
        // If the parent is not the DynTableColumnFormat tag, then this tag should not be allowed.
        if (!(parent instanceof DynTableColumnFormatTagSupport)) {
            throw new JspTagException("Tag cannot be used in this context");
        }
        final DynTableConfiguration.FormattedColumnAttributes attrs = ((DynTableColumnFormatTagSupport)parent).getAttributes();
        StringWriter sw = new StringWriter(1024);
        final JspFragment body = getJspBody();
        if (body == null) {
            throw new JspTagException("Expected body, none found.");
        }
        body.invoke(sw);
        // Each tag adds one sort key. Its text is written unquoted and unescaped as a 'toSortKey'
        // member, so it must be JavaScript source.
        attrs.addSortKey(sw.toString());
    }
}
