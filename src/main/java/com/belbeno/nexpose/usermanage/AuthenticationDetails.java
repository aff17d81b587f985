/*
 * Holds the silo ID, token and optional new password that accompany a login request.
 */
package com.belbeno.nexpose.usermanage;

import com.belbeno.multitenant.silo.SiloID;

public class AuthenticationDetails
{

  private SiloID m_siloID;
  private char[] m_newPassword;
  private String m_token;

  public AuthenticationDetails( String siloId, String token ){
    this(siloId, token, null);
  }
  public AuthenticationDetails( SiloID siloId, String token ){
    this(siloId, token, null);
  }

  public AuthenticationDetails( String siloId, String token, String newPassword ){
    // A null or empty silo string becomes a null SiloID instead of being passed to the SiloID
    // constructor.
    this( (siloId != null && ! siloId.isEmpty()) ? new SiloID(siloId): null, token, newPassword);
  }
  public AuthenticationDetails( SiloID siloId, String token, String newPassword )
  {
    m_siloID = siloId;
    m_newPassword = (newPassword == null) ? null : newPassword.toCharArray();
    m_token = token;
  }

  public SiloID getSiloID()
  {
    return m_siloID;
  }

  /**
   * Returns the stored array itself, so clearing it through this reference also clears the copy
   * held here.
   */
  public char[] getNewPassword(){
    return m_newPassword;
  }

  public String getToken()
  {
    return m_token;
  }
}
