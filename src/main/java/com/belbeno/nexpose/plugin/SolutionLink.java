/*
 * A Link subclass that also carries the solution reference it points to; getName reports the fixed
 * name "SolutionLink".
 */
package com.belbeno.nexpose.plugin;

import com.belbeno.doc.Link;

public class SolutionLink extends Link {
  private static final long serialVersionUID = 6503286301736919141L;
  
  protected ISolutionReference m_ref;
  
  public SolutionLink(String linkText, ISolutionReference ref) {
    super(linkText);
    m_ref = ref;
  }
  
  public String getName() {
    return "SolutionLink";
  }
  
  public ISolutionReference getSolutionRef() {
    return m_ref;
  }
}
