/*
 * Base for the per-request-type handlers that Api12Handler loads at startup; it keys each one by
 * the request type it reports and calls it with the session the request named.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2;

import javax.servlet.http.HttpSession;

public abstract class Handler<RQ extends Request, RS extends Response> {

  private Class<RQ> m_requestType;
  private Class<RS> m_responseType;

  /**
   * Both types must be non-null; the request type becomes the handler's key in the lookup map.
   */
  public Handler(Class<RQ> requestType, Class<RS> responseType) {
    if (requestType == null) {
      throw new IllegalArgumentException("The request class type cannot be null");
    }

    if (responseType == null) {
      throw new IllegalArgumentException("The response class type cannot be null");
    }

    m_requestType = requestType;
    m_responseType = responseType;
  }

  public Class<RQ> getRequestType() {
    return m_requestType;
  }

  public Class<RS> getResponseType() {
    return m_responseType;
  }

  public abstract RS handle(RQ request, HttpSession httpSession) throws Throwable;

}
