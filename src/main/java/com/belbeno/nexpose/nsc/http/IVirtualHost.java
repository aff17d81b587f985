/*
 * Describes one web host the server presents: its name and port, where its documents, temporary
 * files and per-tenant files live on disk, its start, home, login, error, maintenance and
 * password-reset pages, whether it accepts logins, its lockout limit and its user manager.
 */
package com.belbeno.nexpose.nsc.http;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.usermanage.IUserManager;

import java.io.File;
import java.io.IOException;

public interface IVirtualHost
{
  // Host configuration
  String getHostName();
  void setHostName(String virtualHostName);
  
  int getWebServerPort();
  
  // File I/O
  File getDocumentRoot();
  File getWebTempRoot();
  String getVirtualPath(File aFile)throws IOException;
  String getServerRoot();
  String getServerName();
  
  // Policy
  boolean isAcceptingLogins();
  
  // Paging
  String getDefaultStartPage();
  String getDefaultHomePage();
  String getDefaultLoginPage();
  String getDefaultErrorPage();
  String getMaintenanceModePage();
  String getResetPasswordPage();
  
  // Login
  int getLoginLockoutLimit();
  
  // User management
  IUserManager getUserManager();
  
  // Multi-tenancy support
  File getTenantRoot(SiloID tenantKey)throws IOException;

} // IVirtualHost
