/*
 * Tag nested in a column tag that renders its own body to a string and appends that text as one
 * decorator on the parent column's attributes.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.JspTag;

public final class DynTableDecorator extends NexTagSupport {

  @Override
  public final void doTag() throws IOException, JspException {
    JspTag parent = getParent();
    // The parent's attribute object is shared, and the column stores it only after its body has
    // run, so this decorator is included in what gets stored.
    if (!(parent instanceof DynTableColumnFormatTagSupport)) {
      throw new JspTagException("Tag cannot be used in this context");
    }

    DynTableConfiguration.FormattedColumnAttributes formattedColumnAttributes = 
        ((DynTableColumnFormatTagSupport)parent).getAttributes();

    StringWriter decoratorBody = new StringWriter(1024);
    JspFragment body = getJspBody();
    // A missing body is an error rather than an empty decorator.
    if (body == null) {
      throw new JspTagException("Expected body, none found.");
    }
    body.invoke(decoratorBody);
    formattedColumnAttributes.addDecorator(decoratorBody.toString());
  }
}
