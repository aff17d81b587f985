/*
 * Tag nested in a column tag that captures its rendered body as text and appends it to the parent
 * column's formatter list, in the order the tags appear.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.JspTag;

public final class DynTableFormatter extends NexTagSupport {

  public DynTableFormatter() {
    super();
  }

  @Override
  public final void doTag() throws IOException, JspException {
    JspTag parent = getParent();
    if (!(parent instanceof DynTableColumnFormatTagSupport)) {
      throw new JspTagException("Tag cannot be used in this context");
    }

    DynTableConfiguration.FormattedColumnAttributes formattedColumnAttributes = 
        ((DynTableColumnFormatTagSupport)parent).getAttributes();

    // 1024 is only the initial buffer size; longer bodies make the writer grow.
    StringWriter formatterBody = new StringWriter(1024);
    JspFragment body = getJspBody();
    // No body at all throws, but a body that renders to nothing still adds an empty string,
    // because only null formatters are skipped.
    if (body == null) {
      throw new JspTagException("Expected body, none found.");
    }
    body.invoke(formatterBody);
    formattedColumnAttributes.addFormatter(formatterBody.toString());
  }
}
