/*
 * Tag placed directly inside a loader tag that builds a cached-data path from the request's user
 * and a table name, then sets that path on the loader's configuration.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.JspTag;

public final class DynTableCachedURI extends NexTagSupport {

  private String m_type;
  private String m_name;

  public void setType(String type) {
    m_type = type;
  }

  public void setName(String name) {
    m_name = name;
  }

  @Override
  public void doTag() throws IOException, JspTagException {
    setup();

    JspTag parent = getParent();
    if (!(parent instanceof DynTableLoader)) {
      throw new JspTagException("Tag cannot be used in this context.");
    }

    DynTableConfiguration dynTableConfig = ((DynTableLoader)parent).getDynTableConfig();
    String dynTableCachedDataPath = "";
    // Comparing from the literal lets a null type simply skip the user part; for example, type
    // "user", user ID 42 and name "scans" give "/users/42/tables/scans.xml".
    if (("user").equals(m_type)) {
      dynTableCachedDataPath = "/users/" + m_requestUserProvider.getUser().getUserID();
    }

    // Blankness is tested on the trimmed name, but the untrimmed name is appended, so " a " yields
    // "/tables/ a .xml".
    if (m_name != null && m_name.trim().length() > 0) {
      dynTableCachedDataPath += "/tables/" + m_name + ".xml";
    }

    // With no user type and a blank name the path stays empty, and any cached URI set earlier is
    // kept.
    if (!dynTableCachedDataPath.isEmpty()) {
      dynTableConfig.setCachedURI(dynTableCachedDataPath);
    }
  }
}
