package com.belbeno.nexpose.nsc.http.tags.handlers;

import com.belbeno.io.IOTools;
import com.belbeno.nex.system.rbac.privilege.GlobalPrivileges;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.nexpose.nsc.http.tags.BaseTagHandler;
import com.belbeno.nexpose.nsc.http.tags.Tag;
import com.belbeno.nexpose.nsc.http.tags.TagException;
import com.belbeno.nexpose.nsc.http.tags.TextTag;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.HtmlUtils;

/**
 * Handler whose public tag_ methods each render one template tag into the response.
 */
public class UtilHandler extends BaseTagHandler
{

  /**
   * Simple print tag.
   *
   * @param tag
   * @param req
   * @param resp
   * @throws TagException
   * @throws IOException
   */
  public void tag_print(final Tag tag, HttpServletRequest req, HttpServletResponse resp) throws TagException, IOException
  {
    final String propertyKey = "message";

    // A present but null "message" writes nothing and returns; only a missing "message" key raises
    // error 2000.
    if (tag.hasParam(propertyKey))
    {
      String msg = tag.getParam(propertyKey);
      if (null != msg)
      {
        // The placeholder is filled in before escaping, so the product name is HTML-escaped along
        // with the rest of the message.
        if (msg.contains("$(productName)"))
        {
          msg = msg.replace("$(productName)", NSC.getOEMConfig().getProductName());
        }
        writeEscaped(resp.getWriter(), msg);
      }
      return;
    }

    throw new TagException(2000, "print tag missing param: " + propertyKey);
  }
  
  /**
   * JavaScript-escaped print tag.
   *
   * @param tag
   * @param req
   * @param resp
   * @throws TagException
   * @throws IOException
   */
  public void tag_jsPrint(Tag tag, HttpServletRequest req, HttpServletResponse resp) throws TagException, IOException
  {
    final String propertyKey = "message";

    if (tag.hasParam(propertyKey))
    {
      String msg = tag.getParam(propertyKey);
      if (null != msg)
      {
        if (msg.contains("$(productName)"))
        {
          msg = msg.replace("$(productName)", NSC.getOEMConfig().getProductName());
        }        
        // Same as tag_print, but escaped for a JavaScript string context instead of HTML.
        resp.getWriter().write(StringUtils.javaScriptEscape(msg));
      }
      return;
    }

    throw new TagException(2000, "print tag missing param: " + propertyKey);
  }
  
  /**
   * Embed a YUI file by writing its contents into the response.
   *
   * @param tag
   * @param req
   * @param resp
   * @throws TagException
   * @throws IOException
   */
  public void tag_yui(final Tag tag, HttpServletRequest req, HttpServletResponse resp) throws TagException, IOException
  {
    IVirtualHost wm = NSC.getWebManager();
    String name = tag.getParam("ref");
    if ((name == null) || (name.isEmpty()))
    {
      throw new TagException("The ref tag must be included in the request.");
    }

    // Relative refs are joined to the document root; absolute refs are used as given, and both
    // kinds must pass the document-root check below.
    if (!name.startsWith("/"))
    {
      name = NSC.getWebManager().getDocumentRoot() + File.separator + name;
    }

    File yuiFile = new File(name);
    // only files under the document root may be served
    if (IOTools.under(wm.getDocumentRoot(), yuiFile) != 1)
    {
      throw new TagException("The ref tag is not a valid location for this installation.");
    }

    // Bytes go to the output stream rather than the writer, so the file is sent as is, with no
    // escaping or re-encoding.
    IOTools.pipeFile(yuiFile, resp.getOutputStream());
  }

  /**
   * Includes another page, passing this tag's parameters to it.
   *
   * @param tag
   * @param req
   * @param resp
   * @throws TagException
   * @throws IOException
   */
  public void tag_include(final Tag tag, HttpServletRequest req, HttpServletResponse resp) throws TagException, IOException, CloneNotSupportedException, ServletException
  {
    IVirtualHost webManager = NSC.getWebManager();

    String ref = tag.getParam("ref");
    // The "classic" swap happens first, so the empty check below also covers an empty or missing
    // "alt".
    ref = useAlternateInclude(tag, req, ref);

    if ((ref == null) || (ref.length() == 0))
    {
      throw new TagException("include ref not specified");
    }

    // relative references are resolved to a virtual path
    if (!ref.startsWith("/"))
    {
      ref = webManager.getVirtualPath(new File(ref));
    }

    // Effectively final copy so the anonymous subclass can capture it.
    final String _ref = ref;
        
    // Create a fake 'request' to include; this will let us better process/handle nested PageTags
    MutableParametersRequest fakeRequest = new MutableParametersRequest(req)
    {
      @Override
      public String getRequestURI()
      {
        return _ref;
      }
    };

    // Set all the parameters that were set in our text template; otherwise we lose our include parameters (e.g. type)
    for (String paramKey: tag.getParamKeys())
    {
      // "ref" is consumed by this tag and not forwarded; only "title" gets the product name
      // placeholder filled in.
      if (!paramKey.equals("ref"))
      {
       String paramValue = tag.getParam(paramKey);
        if (paramKey.equals("title") && paramValue.contains("$(productName)")) 
        {
          paramValue = paramValue.replace("$(productName)", NSC.getOEMConfig().getProductName());
        }
       fakeRequest.addParameter(paramKey, paramValue);
      }
    }
    
    // pages included via template includes shouldn't attempt to load their own headers, as this will be handled by the root page
    fakeRequest.addParameter("printDocType", "0");

    // Include the file as new page
    RequestDispatcher requestDispatcher = req.getRequestDispatcher(ref);
    // The included page writes into this same response; parameters added above shadow request
    // parameters with the same name.
    requestDispatcher.include(fakeRequest, resp);
  }

  /**
   * Writes out the text of the tag's children without processing.
   *
   * @param tag
   * @param req
   * @param resp
   * @throws TagException
   * @throws IOException
   */
  public void tag_cdata(final Tag tag, HttpServletRequest req, HttpServletResponse resp) throws TagException, IOException
  {
    // Every child must be a TextTag, or the cast throws ClassCastException.
    int numChildren = tag.getNumChildren();

    for (int i = 0; i < numChildren; ++i)
    {
      TextTag txt = (TextTag) tag.getChild(i);
      resp.getWriter().write(txt.getText());
    }
  }

  /**
   * Redirect request.
   *
   * @param tag
   * @param req
   * @param resp
   * @throws TagException
   * @throws IOException
   */
  public void tag_redirect(final Tag tag, HttpServletRequest req, HttpServletResponse resp) throws TagException, IOException
  {
    resp.addHeader(com.google.common.net.HttpHeaders.LOCATION, tag.getParam("uri"));
    // Sends a 302 with the Location taken from the "uri" param.
    resp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
  }

  /**
   * Render a script tag.
   *
   * @param tag
   * @param req
   * @param resp
   * @throws TagException
   * @throws IOException
   */
  public void tag_script(final Tag tag, HttpServletRequest req, HttpServletResponse resp) throws TagException, IOException
  {
    String staticFileLocation = NSC.getStaticFileLocationPath();
    String src = tag.getParam("src");

    // The static location is prefixed only to a non-blank src when one is configured, by plain
    // concatenation: "/static" and "/js/a.js" give "/static/js/a.js".
    if (org.apache.commons.lang.StringUtils.isNotBlank(src) && (staticFileLocation != null))
    {
      src = staticFileLocation + src;
    }

    Writer w = resp.getWriter();
    w.write("<script type=\"text/javascript\" ");

    w.write("src=\"" + src + "\">");

    w.write("</script>");
  }

  /**
   * Render a script for analytics related JavaScript.
   * This is excluded for the CCSVM and symantec product IDs and for internal customers.
   *
   * @param tag
   * @param req
   * @param resp
   * @throws TagException
   * @throws IOException
   */
  public void tag_analyticsScript(final Tag tag, HttpServletRequest req, HttpServletResponse resp) throws TagException, IOException
  {
    // Both flags are static finals, computed once when the class loads, so OEM or feature set
    // changes are not seen until then.
    if (NSC.getConfig().isAnalyticsEnabled() && !IS_CCSVM && !IS_INTERNAL_CUSTOMER)
    {
      tag_script(tag, req, resp);
    }
  }

  /**
   * Render a link tag.
   *
   * @param tag
   * @param req
   * @param resp
   * @throws TagException
   * @throws IOException
   */
  public void tag_link(final Tag tag, HttpServletRequest req, HttpServletResponse resp) throws TagException, IOException
  {
    String staticFileLocation = NSC.getStaticFileLocationPath();
    String href = tag.getParam("href");

    // Same prefix rule as tag_script.
    if (org.apache.commons.lang.StringUtils.isNotBlank(href) && (staticFileLocation != null))
    {
      href = staticFileLocation + href;
    }

    Writer w = resp.getWriter();
    w.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
    w.write(href);
    w.write("\"></link>");
  }

  /**
   * Renders help pop-over 'widget'.
   *
   * helpKey - define text for popover button.
   * popoverTitleKey - reference to a title for the popover.
   * popoverContentKey - reference to content for the popover.
   *
   * @param tag
   * @param req
   * @param resp
   * @throws TagException
   * @throws IOException
   */
  public void tag_helpPopOver(final Tag tag, HttpServletRequest req, HttpServletResponse resp) throws TagException, IOException
  {
    String textKey = tag.getParam("helpKey");
    String titleKey = tag.getParam("popoverTitleKey");
    String contentKey = tag.getParam("popoverContentKey");
    // Placement defaults to "right" when blank.
    String placement = org.apache.commons.lang.StringUtils.isNotBlank(tag.getParam("placement"))?tag.getParam("placement"):"right";
    
    //check if requiresPrivilege is defined; if it is, we'll need to check if user has the privileges
    boolean requiresPrivilege = true;
    
    // With no requiresPrivilege param, the widget is always shown. Otherwise the comma-separated
    // names are ANDed, so every one must be held. Each name must match a Privilege constant
    // exactly, spaces included, or valueOf throws IllegalArgumentException.
    String requiredPrivilege = tag.getParam("requiresPrivilege");
    if(org.apache.commons.lang.StringUtils.isNotBlank(requiredPrivilege))
    {
      GlobalPrivileges privileges = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository().getGlobalPrivileges((Integer)this.getCurrentUser().getID());
      String[] privileges2Check = requiredPrivilege.split(",");
      for(String privilege: privileges2Check)
      {
        Privilege reqPrivilege = Privilege.valueOf(privilege);
        requiresPrivilege = requiresPrivilege && privileges.hasPrivilege(reqPrivilege);
      }
    }

    if(requiresPrivilege)
    {
      Writer w = resp.getWriter();
      // With helpKey, an anchor is rendered showing that message as its text; without it, a help
      // icon image is rendered instead.
      if(org.apache.commons.lang.StringUtils.isNotBlank(textKey))
      {
        w.write("<a title=\"\" class=\"pop-over\" href=\"javascript:void(0)\" onclick=\"return false;\" ");
      }
      else
      {
        w.write("<img src=\"/images/cs_help.png\" class=\"pop-over\" alt=\"\" title=\"\" ");
      }
      
      if (org.apache.commons.lang.StringUtils.isNotBlank(titleKey))
      {
        w.write("data-original-title=\"");
        w.write(HtmlUtils.htmlEscape(getMessage(titleKey,null)));
        w.write("\" ");
      }

      w.write("data-content=\"");
      // The content key is looked up even when blank.
      w.write(HtmlUtils.htmlEscape(getMessage(contentKey,null)));
      w.write("\" data-placement=\"");
      w.write(placement);
      w.write("\" data-toggle=\"popover\"");
      if(org.apache.commons.lang.StringUtils.isNotBlank(textKey))
      {
        w.write(" >");
        w.write(getMessage(textKey,null));
        w.write("</a>");
      }
      else
      {
        w.write("/>");
      }
    }
  }  
  
  /**
   * Returns "alt" only when the request's classic parameter is exactly "true" and "alt" is
   * non-empty; otherwise ref comes back unchanged, possibly null.
   */
  private String useAlternateInclude(Tag tag, HttpServletRequest req, String ref)
  {
    String defaultInclude;
    
    String classic = req.getParameter("classic");
    // check if we're classic and override the default include if there's an alternate
    if(classic != null && classic.equals("true"))
    {
      String reference = tag.getParam("alt");
      
      if((reference != null) && (reference.length() > 0))
      {
        defaultInclude = reference;
      }
      else
      {
        defaultInclude = ref;
      }
    }
    else
    {
      defaultInclude = ref;
    }
    return defaultInclude;
  }
  
  /**
   * Overlays single-valued parameters on a wrapped request. Added names win over the wrapped
   * request's values, and adding a name again replaces its value.
   */
  private static class MutableParametersRequest extends HttpServletRequestWrapper
  {
    private HashMap<String, String> params;

    public MutableParametersRequest(HttpServletRequest wrapped)
    {
      super(wrapped);
      params = new HashMap<>();
    }
    
    public MutableParametersRequest addParameter(String name, String value)
    {
      params.put(name, value);
      return this;
    }

    @Override
    public String getParameter(String name)
    {
      // A name mapped to null falls through to the wrapped request.
      return params.get(name) != null ? params.get(name) : super.getParameter(name);
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
      final HashMap<String, String[]> result = new HashMap<>();
      // Wrapped entries go in first so added parameters overwrite them.
      super.getParameterMap().forEach((k, v) -> result.put(k, v));
      params.forEach((k, v) -> result.put(k, new String[] { v }));
      return (result);
    }

    @Override
    public Enumeration<String> getParameterNames()
    {
      Set<String> paramKeys = new HashSet<>(params.keySet());
      // A set union, so a name present in both sources is listed once.
      paramKeys.addAll(Collections.list(super.getParameterNames()));
      return Collections.enumeration(paramKeys);
    }

    @Override
    public String[] getParameterValues(String name)
    {
      return params.get(name) != null ? new String[]
      {
        params.get(name)
      } : super.getParameterValues(name);
    }
  }

  private final static boolean IS_CCSVM = "CCSVM".equals(NSC.getOEMConfig().getProductID()) ||"symantec".equals(NSC.getOEMConfig().getProductID());
  private final static boolean IS_INTERNAL_CUSTOMER = isInternalCustomer();

  /**
   * Customer ids are trimmed, then compared exactly, case included.
   */
  private static boolean isInternalCustomer()
  {
    final FeatureSet fs = FeatureSet.getFeatureSet();
    final Set<String> internalCustomers = new HashSet<String>()
    {{
      add("Rapid7 LLC (DO NOT MERGE/REMOVE)");
      add("Rapid7 LLC");
    }};
    for(final String id: fs.getCustomerIds())
    {
      if(id != null && internalCustomers.contains(id.trim()))
      {
        return true;
      }
    }
    return false;
  }
}
