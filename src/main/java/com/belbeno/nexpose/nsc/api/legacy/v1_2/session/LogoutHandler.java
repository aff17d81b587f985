/*
 * Handles a logout by invalidating the caller's HTTP session, then returning a LogoutResponse that
 * echoes the request's sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.session;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;

import javax.servlet.http.HttpSession;

public class LogoutHandler extends Handler<LogoutRequest, LogoutResponse>
{
	public LogoutHandler()
	{
		super(LogoutRequest.class, LogoutResponse.class);
	}

	@Override
	public LogoutResponse handle(LogoutRequest request, HttpSession session) throws Throwable
	{
		session.invalidate();

		return new LogoutResponse(request.getSyncID());
	}
}
