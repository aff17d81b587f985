/*
 * Base for the column tags: it runs the tag body first, so nested decorator and formatter tags can
 * add to the shared column attributes, then hands those attributes to a subclass that picks the
 * configuration list that receives them.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspFragment;

public abstract class DynTableColumnFormatTagSupport 
    extends DynTableParameterizedChildTagSupport<DynTableConfiguration.FormattedColumnAttributes> {

  @Override
  public void doDynTableConfiguredTag(DynTableConfiguration dynTableRendererConfig) 
      throws IOException, JspException {

    JspFragment body = getJspBody();
    if (body != null) {
      body.invoke(m_writer);
    }

    storeFormattedColumnAttributes(dynTableRendererConfig, m_dynTableAttributes);
  }

  protected DynTableColumnFormatTagSupport() {
    super(new DynTableConfiguration.FormattedColumnAttributes());
  }

  /**
   * Called once per tag run, after the body; each implementation appends the attributes to one
   * list.
   */
  protected abstract void storeFormattedColumnAttributes(DynTableConfiguration dynTableRendererConfig, 
                                                         DynTableConfiguration.FormattedColumnAttributes dynTableAttributes);
}
