/*
 * Backs a settings page for the four server properties that DataChannelAgentMessageListener sends
 * to agents. viewSettings and editSettings both load the four values from the properties service
 * into request attributes and forward to the same JSP, and they differ only in the editMode flag.
 * saveSettings reads four request parameters with matching names, writes each back, and then
 * redirects to the server settings home. The user and the properties service arrive through
 * setters and must be present before any action runs.
 */
package com.belbeno.nexpose.settings;

import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserAware;
import com.mcafee.orion.core.config.OrionServerPropertiesService;
import com.mcafee.orion.core.config.OrionServerPropertiesServiceException;
import com.mcafee.orion.core.db.ConnectionBean;
import com.mcafee.orion.core.servlet.Forward;
import com.mcafee.orion.core.servlet.PublicURL;
import com.mcafee.orion.core.servlet.Redirect;
import com.mcafee.orion.core.servlet.Response;
import com.mcafee.orion.core.util.resource.LocaleAware;
import com.mcafee.orion.core.util.resource.Resource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NexposeServerSetting implements UserAware, LocaleAware, ConnectionBean {

  private Connection connection = null;
  private Locale locale;
  private OrionUser user;
  private Resource resource;
  private OrionServerPropertiesService serverPropService = null;
  
  /**
   * Each key is used both as the stored property name and as the request attribute name.
   * saveSettings reads request parameters spelled the same as these values, so the JSP fields must
   * use these exact names.
   */
  private String NEXPOSE_SETTING_VALUE = "nexposeSampleSetting";
  private String NEXPOSE_SETTING_VALUE2 = "nexposeSampleSetting2";
  private String NEXPOSE_SETTING_VALUE3 = "nexposeSampleSetting3";
  private String NEXPOSE_SETTING_VALUE4 = "nexposeSampleSetting4";

  public Response viewSettings(
          HttpServletRequest request,
          HttpServletResponse response)
          throws ServletException, OrionServerPropertiesServiceException {
    // The JSP receives editMode false, so the values are shown read-only.
    request.setAttribute("editMode", false);
    String nexposeSampleSetting = serverPropService.getProperty(user, NEXPOSE_SETTING_VALUE);
    String nexposeSampleSetting2 = serverPropService.getProperty(user, NEXPOSE_SETTING_VALUE2);
    String nexposeSampleSetting3 = serverPropService.getProperty(user, NEXPOSE_SETTING_VALUE3);
    String nexposeSampleSetting4 = serverPropService.getProperty(user, NEXPOSE_SETTING_VALUE4);
    
    request.setAttribute(NEXPOSE_SETTING_VALUE, nexposeSampleSetting);
    request.setAttribute(NEXPOSE_SETTING_VALUE2, nexposeSampleSetting2);
    request.setAttribute(NEXPOSE_SETTING_VALUE3, nexposeSampleSetting3);
    request.setAttribute(NEXPOSE_SETTING_VALUE4, nexposeSampleSetting4);
    
    return new Forward("/nexpose", "/NexposeSetting.jsp");
  }

  /**
   * Same lookups and forward as viewSettings; only editMode is true here.
   */
  public Response editSettings(
          HttpServletRequest request,
          HttpServletResponse response)
          throws ServletException, SQLException, OrionServerPropertiesServiceException {
    request.setAttribute("editMode", true);
    String nexposeSampleSetting = serverPropService.getProperty(user, NEXPOSE_SETTING_VALUE);
    String nexposeSampleSetting2 = serverPropService.getProperty(user, NEXPOSE_SETTING_VALUE2);
    String nexposeSampleSetting3 = serverPropService.getProperty(user, NEXPOSE_SETTING_VALUE3);
    String nexposeSampleSetting4 = serverPropService.getProperty(user, NEXPOSE_SETTING_VALUE4);

    
    request.setAttribute(NEXPOSE_SETTING_VALUE, nexposeSampleSetting);
    request.setAttribute(NEXPOSE_SETTING_VALUE2, nexposeSampleSetting2);
    request.setAttribute(NEXPOSE_SETTING_VALUE3, nexposeSampleSetting3);
    request.setAttribute(NEXPOSE_SETTING_VALUE4, nexposeSampleSetting4);

    

    return new Forward("/nexpose", "/NexposeSetting.jsp");
  }

  public Response saveSettings(
          HttpServletRequest request,
          HttpServletResponse response)
          throws ServletException, OrionServerPropertiesServiceException {
    // A field missing from the request gives null, which is passed unchanged to setProperty.
    String nexposeSampleSetting = request.getParameter("nexposeSampleSetting");
    String nexposeSampleSetting2 = request.getParameter("nexposeSampleSetting2");
    String nexposeSampleSetting3 = request.getParameter("nexposeSampleSetting3");
    String nexposeSampleSetting4 = request.getParameter("nexposeSampleSetting4");
    
    // The writes are independent calls in a fixed order; if one throws, the ones after it are not
    // attempted.
    serverPropService.setProperty(user, NEXPOSE_SETTING_VALUE, nexposeSampleSetting);
    serverPropService.setProperty(user, NEXPOSE_SETTING_VALUE2, nexposeSampleSetting2);
    serverPropService.setProperty(user, NEXPOSE_SETTING_VALUE3, nexposeSampleSetting3);
    serverPropService.setProperty(user, NEXPOSE_SETTING_VALUE4, nexposeSampleSetting4);

    // After saving, the browser is sent to the server settings home, not back to this page.
    return new Redirect(PublicURL.SERVER_SETTING_HOME);
  }

  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  public Connection getConnection() {
    return connection;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * The user set here is passed to every property read and write in the three actions.
   */
  public void setUser(OrionUser user) {
    this.user = user;
  }

  public OrionUser getUser() {
    return user;
  }

  public Resource getResource() {
    return resource;
  }

  public void setResource(Resource resource) {
    this.resource = resource;
  }

  public OrionServerPropertiesService getServerPropService() {
    return serverPropService;
  }

  public void setServerPropService(OrionServerPropertiesService serverPropService) {
    this.serverPropService = serverPropService;
  }

}
