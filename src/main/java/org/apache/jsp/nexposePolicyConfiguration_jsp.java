/*
 * Renders a policy settings form: a header box that the script turns into a tab strip, and a
 * container box whose body holds two hidden tables. One table has three radio buttons for the
 * install type, the other has two required text areas for 64-bit and 32-bit package URLs.
 * _jspService writes static markup and calls one helper per custom tag in page order. It then
 * writes JavaScript that sets the radio states, builds the tabs on load and posts the chosen
 * values back asynchronously. Message tags come from two handler pools that live from _jspInit to
 * _jspDestroy; the other tags get fresh handlers through the instance manager.
 */
package org.apache.jsp;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.SkipPageException;

/**
 * Servlet for the page; getDependants hands back _jspx_dependants, which nothing here assigns, so
 * it returns null.
 */
public final class nexposePolicyConfiguration_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Binds the EL function name orion:escapeJavaScript to the one-String-argument escapeJavaScript
   * of Commons Lang StringEscapeUtils; the three radio-state expressions in the script are
   * evaluated with this map.
   */
  private static org.apache.jasper.runtime.ProtectedFunctionMapper _jspx_fnmap_0;

  static {
    // Built once when the class loads; the Class array selects the single String parameter
    // overload.
    _jspx_fnmap_0= org.apache.jasper.runtime.ProtectedFunctionMapper.getMapForFunction("orion:escapeJavaScript", org.apache.commons.lang.StringEscapeUtils.class, "escapeJavaScript", new Class[] {java.lang.String.class});
  }

  /**
   * Shared factory that hands out and takes back the PageContext for each request, and supplies
   * the application context from which _jspInit reads the EL expression factory.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Pool for message handlers that set only a key; the install-type header and the four URL-row
   * messages draw from it.
   */
  private org.apache.jasper.runtime.TagHandlerPool _005fjspx_005ftagPool_005forion_005fmessage_005fkey;
  /**
   * Pool for message handlers that set key, var and escape; only the three radio-label messages
   * draw from it.
   */
  private org.apache.jasper.runtime.TagHandlerPool _005fjspx_005ftagPool_005forion_005fmessage_005fvar_005fkey_005fescape;

  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Each simple-tag helper passes its fresh handler to newInstance before setup and to
   * destroyInstance after doTag.
   */
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before any request; every tag helper dereferences the pools and instance manager set
   * here, so this must complete first.
   */
  public void _jspInit() {
    _005fjspx_005ftagPool_005forion_005fmessage_005fkey = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _005fjspx_005ftagPool_005forion_005fmessage_005fvar_005fkey_005fescape = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  /**
   * Hands pooled message handlers back when the servlet leaves service; it relies on _jspInit
   * having set both pool fields.
   */
  public void _jspDestroy() {
    _005fjspx_005ftagPool_005forion_005fmessage_005fkey.release();
    _005fjspx_005ftagPool_005forion_005fmessage_005fvar_005fkey_005fescape.release();
  }

  /**
   * Handles one request. It sets up the page context and writer, writes markup and tag output in
   * order, then the script block. Any failure other than SkipPageException goes to the page
   * exception handler, and the page context is released on every path.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {
    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html");
      // Arguments mean no error page URL, a session is required, an 8192-character buffer and
      // auto-flush on; the session flag is why getSession below yields the request's session.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // The top-level writer is kept apart so the catch block can still flush or clear it after a
      // tag has changed the current writer.
      _jspx_out = out;
      out.write("<!-- COPYRIGHT: Copyright (C) 2017 Example Vendor LLC. All rights reserved-->\n" +
      "\n" +
      "\n" +
      "\n" +
      "");
      // Header box with id swaptab, the element the script later passes to SwapTabStrip; a true
      // result would end the request here, but the helper always returns false.
      if (_jspx_meth_core_005fBox_005f0(_jspx_page_context))
        return;
      out.write("\n" +
      "\n" +
      "");
      // Container box with id swap_container holding both tab tables; the same id is used by the
      // script's resize fix and by the read-only toggle.
      if (_jspx_meth_core_005fBox_005f1(_jspx_page_context))
        return;
      out.write("\n" +
      "\n" +
      "<script type=\"text/javascript\">\n" +
      "\n" +
      "    document.getElementById(\"InstallOnce\").checked = ");
      // Each radio's checked state comes from an EL value run through escapeJavaScript and written
      // as a bare script expression. A value of true, for example, yields
      // document.getElementById("InstallOnce").checked = true; these statements reference the
      // radios, so they are written after the container box.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${orion:escapeJavaScript(InstallOnce)}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, _jspx_fnmap_0));
      out.write(";\n" +
      "    document.getElementById(\"InstallAlways\").checked = ");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${orion:escapeJavaScript(InstallAlways)}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, _jspx_fnmap_0));
      out.write(";\n" +
      "\tdocument.getElementById(\"UnInstall\").checked = ");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${orion:escapeJavaScript(UnInstall)}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, _jspx_fnmap_0));
      // The rest of the script builds a flat name/value array. Slots 0 and 1 hold InstallType and
      // the id of the first checked radio, tested in the order InstallOnce, InstallAlways,
      // UnInstall. Slots 2 to 5 hold the two URL names with their text-area values, and if no
      // radio is checked slot 1 stays unset. The array is posted with doAsyncFormAction, and the
      // success callback calls fnGoBack.
      out.write(";\n" +
      "    \n" +
      "\tfunction fnClick()\n" +
      "    {\n" +
      "        epoEnableApplyButton();\n" +
      "    };\n" +
      "\n" +
      "    function sendPOSTMessage()\n" +
      "    {\n" +
      "        var arr = new Array();\n" +
      "        arr[0] = \"InstallType\";\n" +
      "        arr[2] = \"AgentUrlMsi64\";\n" +
      "        arr[3] = document.getElementById(\"agent_url_msi_64\").value;\n" +
      "        arr[4] = \"AgentUrlMsi32\";\n" +
      "        arr[5] = document.getElementById(\"agent_url_msi_32\").value;\n" +
      "\t\t\n" +
      "        if (document.getElementById(\"InstallOnce\").checked == true)\n" +
      "        {\n" +
      "            arr[1] = \"InstallOnce\";\n" +
      "        }\n" +
      "        else if (document.getElementById(\"InstallAlways\").checked == true)\n" +
      "        {\n" +
      "            arr[1] = \"InstallAlways\";\n" +
      "        }\n" +
      "        else if (document.getElementById(\"UnInstall\").checked == true)\n" +
      "        {\n" +
      "            arr[1] = \"UnInstall\";\n" +
      "        }\n" +
      "        //alert(\"arr contents: {\" + arr +\"}\");\n" +
      "        OrionCore.doAsyncFormAction(\"/nexpose/savePolicy.do\", arr, fnApplyPolicySuccess);\n" +
      "\n" +
      "    }\n" +
      "    function epoApplyPolicySettings()\n" +
      "    {\n" +
      "        sendPOSTMessage();\n" +
      "        return false;\n" +
      "    }\n" +
      "\n" +
      "    function epoCancelPolicySettings()\n" +
      "    {\n" +
      "    }\n" +
      "\n" +
      "    function fnApplyPolicySuccess()\n" +
      "    {\n" +
      "        fnGoBack();\n" +
      "    }\n" +
      "\n" +
      "    var swapper;\n" +
      "    function _setTabStrip()\n" +
      "    {\n" +
      "        swapper = new majic.SwapTabStrip(\"swaptab\", {\n" +
      "            \"div_one\":{\n" +
      "\t\t\t\t\t\ttitle:\"Installation Options\"\n" +
      "\t\t\t\t\t  },\n" +
      "            \"div_two\":{\n" +
      "\t\t\t\t\t\ttitle:\"Installation Package URLs\"\n" +
      "\t\t\t\t\t  },\n" +
      "        });\n" +
      "    }\n" +
      "\n" +
      "    OrionCore.addLoadHandler(function() {\n" +
      "        _setTabStrip();\n" +
      "\n" +
      "        majic.firefoxOrionTableFix(\"swap_container\");\n" +
      "        OrionEvent.registerHandler(window, majic.firefoxOrionTableFix, {\"id\":\"swap_container\"}, \"resize\", true);\n" +
      "        OrionForm.setStateChangeHandler(_formWatcher);\n" +
      "\n" +
      "        if (\"");
      // Written between the quotes of a script string; only the exact text true disables the whole
      // swap_container, and any other value, including the empty string a missing attribute
      // yields, leaves the form editable.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${epoReadOnlyPolicyObject}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("\" == \"true\")\n" +
      "        {\n" +
      "            PolicyUI.Utils.toggleEnabled(false, \"swap_container\");\n" +
      "        }\n" +
      "    });\n" +
      "\n" +
      "    function _formWatcher(isDirty, isValid) {\n" +
      "        (isValid) ? epoEnableApplyButton() : epoDisableApplyButton();\n" +
      "    }\n" +
      "\n" +
      "</script>\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException means a tag asked to stop output, so the request ends without any error
      // handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // Once headers are committed, buffered output can no longer be discarded, so it is
        // flushed. Otherwise it is cleared so error output starts from nothing. An IOException at
        // this point is ignored so the original Throwable is still handled.
        if (out != null && out.getBufferSize() != 0)
          try {
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (java.io.IOException e) {}
        // Without a page context, when getPageContext itself failed, the error is wrapped in a
        // ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every exit, including early returns and swallowed SkipPageException, so the
      // context always goes back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Renders the 24-high, bodiless box with id swaptab. Being a simple tag, it gets a new handler
   * each call, registered before its attributes are set and destroyed after doTag. It always
   * returns false.
   */
  private boolean _jspx_meth_core_005fBox_005f0(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:box
    com.mcafee.orion.core.ui.tags.layout.Box _jspx_th_core_005fBox_005f2 = new com.mcafee.orion.core.ui.tags.layout.Box();
    _jsp_instancemanager.newInstance(_jspx_th_core_005fBox_005f2);
    _jspx_th_core_005fBox_005f2.setJspContext(_jspx_page_context);
    _jspx_th_core_005fBox_005f2.setHeight("24");
    _jspx_th_core_005fBox_005f2.setId("swaptab");
    _jspx_th_core_005fBox_005f2.doTag();
    _jsp_instancemanager.destroyInstance(_jspx_th_core_005fBox_005f2);
    return false;
  }

  /**
   * Renders the auto-height swap_container box and hands it the _jspx_body_0_8 fragment with
   * discriminator 0 and a null push-body count as its body; that fragment writes the tables and
   * nested inputs.
   */
  private boolean _jspx_meth_core_005fBox_005f1(final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:box
    com.mcafee.orion.core.ui.tags.layout.Box _jspx_th_core_005fBox_005f3 = new com.mcafee.orion.core.ui.tags.layout.Box();
    _jsp_instancemanager.newInstance(_jspx_th_core_005fBox_005f3);
    _jspx_th_core_005fBox_005f3.setJspContext(_jspx_page_context);
    _jspx_th_core_005fBox_005f3.setHeight("auto");
    _jspx_th_core_005fBox_005f3.setId("swap_container");
    _jspx_th_core_005fBox_005f3.setJspBody(new _jspx_body_0_8(0, _jspx_page_context, _jspx_th_core_005fBox_005f3, null));
    _jspx_th_core_005fBox_005f3.doTag();
    _jsp_instancemanager.destroyInstance(_jspx_th_core_005fBox_005f3);
    return false;
  }

  /**
   * Emits the script tag for /majic.js under context /core with the container box as parent; it is
   * the first thing the box body writes, ahead of both tables.
   */
  private boolean _jspx_meth_html_005fScript_005f0(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f4, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:script
    com.mcafee.orion.core.ui.tags.html.Script _jspx_th_html_005fScript_005f0 = new com.mcafee.orion.core.ui.tags.html.Script();
    _jsp_instancemanager.newInstance(_jspx_th_html_005fScript_005f0);
    _jspx_th_html_005fScript_005f0.setJspContext(_jspx_page_context);
    _jspx_th_html_005fScript_005f0.setParent((javax.servlet.jsp.tagext.JspTag) _jspx_th_core_005fBox_005f4);
    _jspx_th_html_005fScript_005f0.setContext("/core");
    _jspx_th_html_005fScript_005f0.setSrc("/majic.js");
    _jspx_th_html_005fScript_005f0.doTag();
    _jsp_instancemanager.destroyInstance(_jspx_th_html_005fScript_005f0);
    return false;
  }

  /**
   * Install-type header label, key only, so the handler comes from the key-only pool. The
   * doStartTag result is kept but not used, since the tag has no body. If doEndTag returns
   * SKIP_PAGE, the handler goes back to the pool before SkipPageException is thrown; otherwise it
   * goes back and the method returns false.
   */
  private boolean _jspx_meth_orion_005fmessage_005f0(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f5, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:message
    com.mcafee.orion.core.ui.tags.MessageTag _jspx_th_orion_005fmessage_005f0 = (com.mcafee.orion.core.ui.tags.MessageTag) _005fjspx_005ftagPool_005forion_005fmessage_005fkey.get(com.mcafee.orion.core.ui.tags.MessageTag.class);
    _jspx_th_orion_005fmessage_005f0.setPageContext(_jspx_page_context);
    _jspx_th_orion_005fmessage_005f0.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) _jspx_th_core_005fBox_005f5 ));
    _jspx_th_orion_005fmessage_005f0.setKey("nexpose.configuration.type");
    int _jspx_eval_orion_005fmessage_005f0 = _jspx_th_orion_005fmessage_005f0.doStartTag();
    if (_jspx_th_orion_005fmessage_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005forion_005fmessage_005fkey.reuse(_jspx_th_orion_005fmessage_005f0);
      throw new javax.servlet.jsp.SkipPageException();
    }
    _005fjspx_005ftagPool_005forion_005fmessage_005fkey.reuse(_jspx_th_orion_005fmessage_005f0);
    return false;
  }

  /**
   * Label for the first radio, from the key, var and escape pool; it names installOnce as its var,
   * the same name the next radio's text expression reads. This call must therefore stay ahead of
   * that radio.
   */
  private boolean _jspx_meth_orion_005fmessage_005f1(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f6, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:message
    com.mcafee.orion.core.ui.tags.MessageTag _jspx_th_orion_005fmessage_005f1 = (com.mcafee.orion.core.ui.tags.MessageTag) _005fjspx_005ftagPool_005forion_005fmessage_005fvar_005fkey_005fescape.get(com.mcafee.orion.core.ui.tags.MessageTag.class);
    _jspx_th_orion_005fmessage_005f1.setPageContext(_jspx_page_context);
    _jspx_th_orion_005fmessage_005f1.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) _jspx_th_core_005fBox_005f6 ));
    _jspx_th_orion_005fmessage_005f1.setKey("nexpose.installOnce");
    _jspx_th_orion_005fmessage_005f1.setVar("installOnce");
    _jspx_th_orion_005fmessage_005f1.setEscape("none");
    int _jspx_eval_orion_005fmessage_005f1 = _jspx_th_orion_005fmessage_005f1.doStartTag();
    if (_jspx_th_orion_005fmessage_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005forion_005fmessage_005fvar_005fkey_005fescape.reuse(_jspx_th_orion_005fmessage_005f1);
      throw new javax.servlet.jsp.SkipPageException();
    }
    _005fjspx_005ftagPool_005forion_005fmessage_005fvar_005fkey_005fescape.reuse(_jspx_th_orion_005fmessage_005f1);
    return false;
  }

  /**
   * First install-type radio. Id InstallOnce is what the script's checked assignment and
   * sendPOSTMessage look up, and its value attribute equals the string posted in slot 1. It shares
   * name InstallType with the other two radios, and clicking it runs fnClick, which enables the
   * apply button.
   */
  private boolean _jspx_meth_html_005fRadioButton_005f0(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f7, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:radiobutton
    com.mcafee.orion.core.ui.tags.input.RadioButton _jspx_th_html_005fRadioButton_005f0 = new com.mcafee.orion.core.ui.tags.input.RadioButton();
    _jsp_instancemanager.newInstance(_jspx_th_html_005fRadioButton_005f0);
    _jspx_th_html_005fRadioButton_005f0.setJspContext(_jspx_page_context);
    _jspx_th_html_005fRadioButton_005f0.setParent((javax.servlet.jsp.tagext.JspTag) _jspx_th_core_005fBox_005f7);
    _jspx_th_html_005fRadioButton_005f0.setId("InstallOnce");
    _jspx_th_html_005fRadioButton_005f0.setName("InstallType");
    // Reads the installOnce variable named by the preceding message tag; a missing variable
    // coerces to an empty label.
    _jspx_th_html_005fRadioButton_005f0.setText((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${installOnce}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
    _jspx_th_html_005fRadioButton_005f0.setDynamicAttribute((java.lang.String) null, "onclick", "fnClick()");
    _jspx_th_html_005fRadioButton_005f0.setDynamicAttribute((java.lang.String) null, "value", "InstallOnce");
    _jspx_th_html_005fRadioButton_005f0.doTag();
    _jsp_instancemanager.destroyInstance(_jspx_th_html_005fRadioButton_005f0);
    return false;
  }

  /**
   * Label for the second radio; same pool and pattern as the first, with var installAlways.
   */
  private boolean _jspx_meth_orion_005fmessage_005f2(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f8, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:message
    com.mcafee.orion.core.ui.tags.MessageTag _jspx_th_orion_005fmessage_005f2 = (com.mcafee.orion.core.ui.tags.MessageTag) _005fjspx_005ftagPool_005forion_005fmessage_005fvar_005fkey_005fescape.get(com.mcafee.orion.core.ui.tags.MessageTag.class);
    _jspx_th_orion_005fmessage_005f2.setPageContext(_jspx_page_context);
    _jspx_th_orion_005fmessage_005f2.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) _jspx_th_core_005fBox_005f8 ));
    _jspx_th_orion_005fmessage_005f2.setKey("nexpose.installAlways");
    _jspx_th_orion_005fmessage_005f2.setVar("installAlways");
    _jspx_th_orion_005fmessage_005f2.setEscape("none");
    int _jspx_eval_orion_005fmessage_005f2 = _jspx_th_orion_005fmessage_005f2.doStartTag();
    if (_jspx_th_orion_005fmessage_005f2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005forion_005fmessage_005fvar_005fkey_005fescape.reuse(_jspx_th_orion_005fmessage_005f2);
      throw new javax.servlet.jsp.SkipPageException();
    }
    _005fjspx_005ftagPool_005forion_005fmessage_005fvar_005fkey_005fescape.reuse(_jspx_th_orion_005fmessage_005f2);
    return false;
  }

  /**
   * Second radio, InstallAlways; same setup as the first, with its text read from installAlways.
   */
  private boolean _jspx_meth_html_005fRadioButton_005f1(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f9, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:radiobutton
    com.mcafee.orion.core.ui.tags.input.RadioButton _jspx_th_html_005fRadioButton_005f1 = new com.mcafee.orion.core.ui.tags.input.RadioButton();
    _jsp_instancemanager.newInstance(_jspx_th_html_005fRadioButton_005f1);
    _jspx_th_html_005fRadioButton_005f1.setJspContext(_jspx_page_context);
    _jspx_th_html_005fRadioButton_005f1.setParent((javax.servlet.jsp.tagext.JspTag) _jspx_th_core_005fBox_005f9);
    _jspx_th_html_005fRadioButton_005f1.setId("InstallAlways");
    _jspx_th_html_005fRadioButton_005f1.setName("InstallType");
    _jspx_th_html_005fRadioButton_005f1.setText((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${installAlways}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
    _jspx_th_html_005fRadioButton_005f1.setDynamicAttribute((java.lang.String) null, "onclick", "fnClick()");
    _jspx_th_html_005fRadioButton_005f1.setDynamicAttribute((java.lang.String) null, "value", "InstallAlways");
    _jspx_th_html_005fRadioButton_005f1.doTag();
    _jsp_instancemanager.destroyInstance(_jspx_th_html_005fRadioButton_005f1);
    return false;
  }

  /**
   * Label for the third radio; same pattern, with var unInstall.
   */
  private boolean _jspx_meth_orion_005fmessage_005f3(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f10, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:message
    com.mcafee.orion.core.ui.tags.MessageTag _jspx_th_orion_005fmessage_005f3 = (com.mcafee.orion.core.ui.tags.MessageTag) _005fjspx_005ftagPool_005forion_005fmessage_005fvar_005fkey_005fescape.get(com.mcafee.orion.core.ui.tags.MessageTag.class);
    _jspx_th_orion_005fmessage_005f3.setPageContext(_jspx_page_context);
    _jspx_th_orion_005fmessage_005f3.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) _jspx_th_core_005fBox_005f10 ));
    _jspx_th_orion_005fmessage_005f3.setKey("nexpose.unInstall");
    _jspx_th_orion_005fmessage_005f3.setVar("unInstall");
    _jspx_th_orion_005fmessage_005f3.setEscape("none");
    int _jspx_eval_orion_005fmessage_005f3 = _jspx_th_orion_005fmessage_005f3.doStartTag();
    if (_jspx_th_orion_005fmessage_005f3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005forion_005fmessage_005fvar_005fkey_005fescape.reuse(_jspx_th_orion_005fmessage_005f3);
      throw new javax.servlet.jsp.SkipPageException();
    }
    _005fjspx_005ftagPool_005forion_005fmessage_005fvar_005fkey_005fescape.reuse(_jspx_th_orion_005fmessage_005f3);
    return false;
  }

  /**
   * Third radio, UnInstall; sendPOSTMessage checks it last, so it only supplies slot 1 when
   * neither earlier radio is checked.
   */
  private boolean _jspx_meth_html_005fRadioButton_005f2(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f11, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:radiobutton
    com.mcafee.orion.core.ui.tags.input.RadioButton _jspx_th_html_005fRadioButton_005f2 = new com.mcafee.orion.core.ui.tags.input.RadioButton();
    _jsp_instancemanager.newInstance(_jspx_th_html_005fRadioButton_005f2);
    _jspx_th_html_005fRadioButton_005f2.setJspContext(_jspx_page_context);
    _jspx_th_html_005fRadioButton_005f2.setParent((javax.servlet.jsp.tagext.JspTag) _jspx_th_core_005fBox_005f11);
    _jspx_th_html_005fRadioButton_005f2.setId("UnInstall");
    _jspx_th_html_005fRadioButton_005f2.setName("InstallType");
    _jspx_th_html_005fRadioButton_005f2.setText((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${unInstall}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
    _jspx_th_html_005fRadioButton_005f2.setDynamicAttribute((java.lang.String) null, "onclick", "fnClick()");
    _jspx_th_html_005fRadioButton_005f2.setDynamicAttribute((java.lang.String) null, "value", "UnInstall");
    _jspx_th_html_005fRadioButton_005f2.doTag();
    _jsp_instancemanager.destroyInstance(_jspx_th_html_005fRadioButton_005f2);
    return false;
  }

  /**
   * Header label for the 64-bit URL row, from the key-only pool.
   */
  private boolean _jspx_meth_orion_005fmessage_005f4(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f12, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:message
    com.mcafee.orion.core.ui.tags.MessageTag _jspx_th_orion_005fmessage_005f4 = (com.mcafee.orion.core.ui.tags.MessageTag) _005fjspx_005ftagPool_005forion_005fmessage_005fkey.get(com.mcafee.orion.core.ui.tags.MessageTag.class);
    _jspx_th_orion_005fmessage_005f4.setPageContext(_jspx_page_context);
    _jspx_th_orion_005fmessage_005f4.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) _jspx_th_core_005fBox_005f12 ));
    _jspx_th_orion_005fmessage_005f4.setKey("nexpose.configuration.agent_url_msi_64");
    int _jspx_eval_orion_005fmessage_005f4 = _jspx_th_orion_005fmessage_005f4.doStartTag();
    if (_jspx_th_orion_005fmessage_005f4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005forion_005fmessage_005fkey.reuse(_jspx_th_orion_005fmessage_005f4);
      throw new javax.servlet.jsp.SkipPageException();
    }
    _005fjspx_005ftagPool_005forion_005fmessage_005fkey.reuse(_jspx_th_orion_005fmessage_005f4);
    return false;
  }

  /**
   * Required text area, four rows by eighty columns. Its id agent_url_msi_64 is the one
   * sendPOSTMessage reads for slot 3, and its starting text is the EL value of the same name,
   * empty when absent.
   */
  private boolean _jspx_meth_html_005fTextArea_005f0(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f13, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:textarea
    com.mcafee.orion.core.ui.tags.input.TextArea _jspx_th_html_005fTextArea_005f0 = new com.mcafee.orion.core.ui.tags.input.TextArea();
    _jsp_instancemanager.newInstance(_jspx_th_html_005fTextArea_005f0);
    _jspx_th_html_005fTextArea_005f0.setJspContext(_jspx_page_context);
    _jspx_th_html_005fTextArea_005f0.setParent((javax.servlet.jsp.tagext.JspTag) _jspx_th_core_005fBox_005f13);
    _jspx_th_html_005fTextArea_005f0.setRows("4");
    _jspx_th_html_005fTextArea_005f0.setCols("80");
    _jspx_th_html_005fTextArea_005f0.setId("agent_url_msi_64");
    _jspx_th_html_005fTextArea_005f0.setName("agent_url_msi_64");
    _jspx_th_html_005fTextArea_005f0.setValue((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${agent_url_msi_64}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
    _jspx_th_html_005fTextArea_005f0.setRequired(true);
    _jspx_th_html_005fTextArea_005f0.doTag();
    _jsp_instancemanager.destroyInstance(_jspx_th_html_005fTextArea_005f0);
    return false;
  }

  /**
   * Message written under the 64-bit text area, looked up by its key through the key-only pool.
   */
  private boolean _jspx_meth_orion_005fmessage_005f5(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f14, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:message
    com.mcafee.orion.core.ui.tags.MessageTag _jspx_th_orion_005fmessage_005f5 = (com.mcafee.orion.core.ui.tags.MessageTag) _005fjspx_005ftagPool_005forion_005fmessage_005fkey.get(com.mcafee.orion.core.ui.tags.MessageTag.class);
    _jspx_th_orion_005fmessage_005f5.setPageContext(_jspx_page_context);
    _jspx_th_orion_005fmessage_005f5.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) _jspx_th_core_005fBox_005f14 ));
    _jspx_th_orion_005fmessage_005f5.setKey("PyForensicsAgent-x64.msi");
    int _jspx_eval_orion_005fmessage_005f5 = _jspx_th_orion_005fmessage_005f5.doStartTag();
    if (_jspx_th_orion_005fmessage_005f5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005forion_005fmessage_005fkey.reuse(_jspx_th_orion_005fmessage_005f5);
      throw new javax.servlet.jsp.SkipPageException();
    }
    _005fjspx_005ftagPool_005forion_005fmessage_005fkey.reuse(_jspx_th_orion_005fmessage_005f5);
    return false;
  }

  /**
   * Header label for the 32-bit URL row, from the key-only pool.
   */
  private boolean _jspx_meth_orion_005fmessage_005f6(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f15, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:message
    com.mcafee.orion.core.ui.tags.MessageTag _jspx_th_orion_005fmessage_005f6 = (com.mcafee.orion.core.ui.tags.MessageTag) _005fjspx_005ftagPool_005forion_005fmessage_005fkey.get(com.mcafee.orion.core.ui.tags.MessageTag.class);
    _jspx_th_orion_005fmessage_005f6.setPageContext(_jspx_page_context);
    _jspx_th_orion_005fmessage_005f6.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) _jspx_th_core_005fBox_005f15 ));
    _jspx_th_orion_005fmessage_005f6.setKey("nexpose.configuration.agent_url_msi_32");
    int _jspx_eval_orion_005fmessage_005f6 = _jspx_th_orion_005fmessage_005f6.doStartTag();
    if (_jspx_th_orion_005fmessage_005f6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005forion_005fmessage_005fkey.reuse(_jspx_th_orion_005fmessage_005f6);
      throw new javax.servlet.jsp.SkipPageException();
    }
    _005fjspx_005ftagPool_005forion_005fmessage_005fkey.reuse(_jspx_th_orion_005fmessage_005f6);
    return false;
  }

  /**
   * Same as the 64-bit text area, but with id and name agent_url_msi_32, which sendPOSTMessage
   * reads for slot 5.
   */
  private boolean _jspx_meth_html_005fTextArea_005f1(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f16, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:textarea
    com.mcafee.orion.core.ui.tags.input.TextArea _jspx_th_html_005fTextArea_005f1 = new com.mcafee.orion.core.ui.tags.input.TextArea();
    _jsp_instancemanager.newInstance(_jspx_th_html_005fTextArea_005f1);
    _jspx_th_html_005fTextArea_005f1.setJspContext(_jspx_page_context);
    _jspx_th_html_005fTextArea_005f1.setParent((javax.servlet.jsp.tagext.JspTag) _jspx_th_core_005fBox_005f16);
    _jspx_th_html_005fTextArea_005f1.setRows("4");
    _jspx_th_html_005fTextArea_005f1.setCols("80");
    _jspx_th_html_005fTextArea_005f1.setId("agent_url_msi_32");
    _jspx_th_html_005fTextArea_005f1.setName("agent_url_msi_32");
    _jspx_th_html_005fTextArea_005f1.setValue((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${agent_url_msi_32}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
    _jspx_th_html_005fTextArea_005f1.setRequired(true);
    _jspx_th_html_005fTextArea_005f1.doTag();
    _jsp_instancemanager.destroyInstance(_jspx_th_html_005fTextArea_005f1);
    return false;
  }

  /**
   * Message written under the 32-bit text area, looked up by its key through the key-only pool.
   */
  private boolean _jspx_meth_orion_005fmessage_005f7(final javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f17, final javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  orion:message
    com.mcafee.orion.core.ui.tags.MessageTag _jspx_th_orion_005fmessage_005f7 = (com.mcafee.orion.core.ui.tags.MessageTag) _005fjspx_005ftagPool_005forion_005fmessage_005fkey.get(com.mcafee.orion.core.ui.tags.MessageTag.class);
    _jspx_th_orion_005fmessage_005f7.setPageContext(_jspx_page_context);
    _jspx_th_orion_005fmessage_005f7.setParent(new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) _jspx_th_core_005fBox_005f17 ));
    _jspx_th_orion_005fmessage_005f7.setKey("PyForensicsAgent-x86.msi");
    int _jspx_eval_orion_005fmessage_005f7 = _jspx_th_orion_005fmessage_005f7.doStartTag();
    if (_jspx_th_orion_005fmessage_005f7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005forion_005fmessage_005fkey.reuse(_jspx_th_orion_005fmessage_005f7);
      throw new javax.servlet.jsp.SkipPageException();
    }
    _005fjspx_005ftagPool_005forion_005fmessage_005fkey.reuse(_jspx_th_orion_005fmessage_005f7);
    return false;
  }

  /**
   * Body fragment of the swap_container box. invoke routes discriminator 0 to invokeBody, which
   * writes both tab tables and calls each nested tag helper with the box as parent.
   */
  private class _jspx_body_0_8 extends org.apache.jasper.runtime.JspFragmentHelper {
    /**
     * The enclosing box, passed to every nested helper so each tag's parent is the container.
     */
    private javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f18;
    private int[] _jspx_push_body_count_core_005fBox_005f18;

    public _jspx_body_0_8(int discriminator, final javax.servlet.jsp.JspContext jspContext, javax.servlet.jsp.tagext.JspTag _jspx_th_core_005fBox_005f18, int[] _jspx_push_body_count_core_005fBox_005f18) {
      super( discriminator, jspContext, _jspx_th_core_005fBox_005f18 );
      this._jspx_th_core_005fBox_005f18 = _jspx_th_core_005fBox_005f18;
      this._jspx_push_body_count_core_005fBox_005f18 = _jspx_push_body_count_core_005fBox_005f18;
    }

    /**
     * Writes div_one, holding the install-type header and three label/radio pairs, then div_two,
     * holding the two URL rows. Both tables start with display none and are listed as the two tabs
     * by the script's SwapTabStrip. A true result from any helper would stop the body early, but
     * none returns true, so it always reaches the final false.
     */
    public boolean invokeBody(final javax.servlet.jsp.JspWriter out) throws java.lang.Throwable {
      out.write("\n" +
      "\n" +
      "    ");
      if (_jspx_meth_html_005fScript_005f0(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("\n" +
      "    <table id=\"div_one\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" style=\"display: none; width: 100%;\">\n" +
      "\t\n" +
      "        <tr>\n" +
      "\t\t\n" +
      "            <td class=\"orionSummaryHeader\" valign=\"top\">");
      if (_jspx_meth_orion_005fmessage_005f0(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("</td>\n" +
      "\n" +
      "            <td class=\"orionSummaryColumn\" valign=\"top\" width=\"100%\">\n" +
      "                ");
      if (_jspx_meth_orion_005fmessage_005f1(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("\n" +
      "                ");
      if (_jspx_meth_html_005fRadioButton_005f0(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("<br/>\n" +
      "                ");
      if (_jspx_meth_orion_005fmessage_005f2(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("\n" +
      "                ");
      if (_jspx_meth_html_005fRadioButton_005f1(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("<br/>\n" +
      "                ");
      if (_jspx_meth_orion_005fmessage_005f3(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("\n" +
      "                ");
      if (_jspx_meth_html_005fRadioButton_005f2(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("<br/>\t\t\t\t\t\t   \n" +
      "            </td>\n" +
      "\t\t\t\n" +
      "        </tr>\n" +
      "\n" +
      "    </table>\n" +
      "\t\t\n" +
      "\t<table id=\"div_two\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" style=\"display: none; width: 100%;\">\n" +
      "\t\t\t\n" +
      "\t\t<tr>\n" +
      "\t\t\t<td class=\"orionSummaryHeader\" valign=\"top\">");
      if (_jspx_meth_orion_005fmessage_005f4(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("</td>\n" +
      "\t\t\t<td class=\"orionSummaryColumn\" valign=\"top\" width=\"100%\">\n" +
      "                ");
      if (_jspx_meth_html_005fTextArea_005f0(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("\n" +
      "                ");
      if (_jspx_meth_orion_005fmessage_005f5(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("\n" +
      "            </td>\n" +
      "\t\t</tr>\n" +
      "\t\t\n" +
      "\t\t<tr>\n" +
      "\t\t\t<td class=\"orionSummaryHeader\" valign=\"top\">");
      if (_jspx_meth_orion_005fmessage_005f6(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("</td>\n" +
      "\t\t\t<td class=\"orionSummaryColumn\" valign=\"top\"width=\"100%\">\n" +
      "                ");
      if (_jspx_meth_html_005fTextArea_005f1(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("\n" +
      "                ");
      if (_jspx_meth_orion_005fmessage_005f7(_jspx_th_core_005fBox_005f18, _jspx_page_context))
        return true;
      out.write("\n" +
      "            </td>\n" +
      "\t\t</tr>\n" +
      "\n" +
      "\t\n" +
      "    </table>\n" +
      "\t\n");
      return false;
    }

    /**
     * Runs the fragment, writing either into a body pushed over the given writer or, when the
     * writer is null, straight to the page writer.
     */
    public void invoke(final java.io.Writer writer)
        throws javax.servlet.jsp.JspException
    {
      javax.servlet.jsp.JspWriter out = null;
      if( writer != null ) {
        out = jspContext.pushBody(writer);
      } else {
        out = (javax.servlet.jsp.JspWriter)jspContext.getOut();
      }
      try {
        // The EL context's JspContext entry points at this fragment's context while the body runs,
        // then the previous entry is put back.
        final Object oldContext = jspContext.getELContext().getContext(JspContext.class);
        jspContext.getELContext().putContext(JspContext.class,jspContext);
        switch( this.discriminator ) {
          case 0:
            invokeBody( out );
            break;
        }
        jspContext.getELContext().putContext(JspContext.class,oldContext);
      }
      catch( final Throwable e ) {
        // SkipPageException passes through unchanged so _jspService can end the request quietly;
        // any other Throwable is wrapped in a JspException.
        if (e instanceof SkipPageException)
            throw (SkipPageException) e;
        throw new JspException( e );
      }
      finally {
        // A body pushed above is popped on every exit so the page writer is restored for the
        // caller.
        if( writer != null ) {
          jspContext.popBody();
        }
      }
    }
  }
}
