/*
 * Carries the servlet request and response for rendering one named page, built on
 * DataStoreContext. Besides access to the request, response and session, it holds an alternating
 * odd/even flag and a counter, both starting fresh in each new context.
 */
package com.belbeno.nexpose.nsc.http;

import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nexpose.datastore.DataStoreContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RequestHandlerContext extends DataStoreContext
{
  private HttpServletRequest m_req;
  private HttpServletResponse m_resp;
  private int m_counter;
  private boolean m_oddOrEven;

  public RequestHandlerContext(String pageName, HttpServletRequest req, HttpServletResponse resp)
  {
    super(pageName);
    m_counter = 0;
    m_oddOrEven=true;
    m_req=req;
    m_resp=resp;
  }

  public HttpServletRequest getRequest()
  {
    return m_req;
  }

  public HttpServletResponse getResponse()
  {
    return m_resp;
  }

  public HttpSession getSession()
  {
  	HttpSession session = null;
    // The session is returned only for an authenticated caller, and the request's getSession()
    // creates one if none exists; an unauthenticated caller gets a RuntimeException instead of
    // null.
    if (SecurityContextHolderFacade.isAuthenticated())
    {
      session=getRequest().getSession();
    }
    else
    {
      throw new RuntimeException("Session not found");
    }
    return session;
  }

  public StringBuilder getBuffer(String key)
  {
    // Requires a StringBuilder stored earlier under key through the inherited parameters; a
    // missing key throws IllegalStateException, and a value of another type throws
    // ClassCastException.
    Object obj=getParam(key);
    if(obj==null)
    {
      throw new IllegalStateException("missing buffer: "+key);
    }
    return (StringBuilder)obj;
  }

  public java.text.SimpleDateFormat getDateFormat()
  {
    return new java.text.SimpleDateFormat("yyyy-MM-dd");
  }

  public java.text.SimpleDateFormat getDateTimeFormat()
  {
    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
  }

  public java.text.DecimalFormat getRoundedDecimalFormat()
  {
    // Gives at most two fraction digits and drops trailing zeros, so 3.14159 becomes 3.14 and 2.50
    // becomes 2.5.
    return new java.text.DecimalFormat("###.##");
  }

  /**
   * Toggles the boolean between odd and even
   * if you use oddOrEven() and don't want the toggle
   * it afterwards just call toggleOddEven() to switch
   * it back.
   */
  public boolean toggleOddEven()
  {
    boolean retval=false;
    m_oddOrEven=m_oddOrEven?false:true;
    // Returns the flag's value from before the flip. Starting from true, the first call returns
    // true, which oddOrEven reports as Odd, and the next call returns false, reported as Even.
    retval=(m_oddOrEven?false:true);
    return retval;
  }

  public String oddOrEven()
  {
    String retval="Even";
    if(toggleOddEven())
    {
      retval="Odd";
    }
    return retval;
  }

  public void resetCounter()
  {
    m_counter=0;
  }

  public int incrementCounter()
  {
    // Post-increment returns the value before adding one, so the first call after a reset returns
    // 0.
    return m_counter++;
  }
}
