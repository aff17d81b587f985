package com.belbeno.nexpose.nsc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.auth.UserManagerAuthenticationToken;
import com.belbeno.nex.system.user.User;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The session information that the console's pages poll, for a signed-in user's request.
 */
class SessionControllerTest
{
	@AfterEach
	void clearRequest()
	{
		RequestContextHolder.resetRequestAttributes();
		SecurityContextHolder.clearContext();
	}

	/** A request of the signed-in user "jdoe" whose session was last used the given milliseconds ago. */
	private static HttpServletRequest request(Map<String, Object> sessionAttributes, long idleMillis, int maxInactiveSeconds)
	{
		long lastAccess = System.currentTimeMillis() - idleMillis;
		HttpSession session = (HttpSession)Proxy.newProxyInstance(SessionControllerTest.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
						case "getAttribute":
							return sessionAttributes.get(args[0]);
						case "setAttribute":
							return sessionAttributes.put((String)args[0], args[1]);
						case "getId":
							return "5E55104";
						case "getLastAccessedTime":
							return lastAccess;
						case "getMaxInactiveInterval":
							return maxInactiveSeconds;
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
		HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(SessionControllerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					if (method.getName().equals("getSession"))
						return session;
					throw new UnsupportedOperationException(method.getName());
				});

		User user = new User(3);
		user.setUserName("jdoe");
		SecurityContextHolder.getContext().setAuthentication(
				new UserManagerAuthenticationToken(null, user, new SiloID("north"), Collections.emptyList()));
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		return request;
	}

	@Test
	void infoGivesTheSiloSessionUserAndSecondsLeft()
	{
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("nexpose.silo.id", new SiloID("north"));
		Map<String, Object> info = new SessionController().info(request(attributes, 90_200, 1800));

		assertEquals(new SiloID("north").toString(), info.get("siloName"));
		assertEquals("5E55104", info.get("sessionID"));
		assertEquals("jdoe", info.get("userName"));
		assertEquals(1710L, info.get("timeout"));

		info = new SessionController().info(request(new HashMap<>(), 0, 600));
		assertFalse(info.containsKey("siloName"));
		assertEquals(600L, info.get("timeout"));
	}

	@Test
	void registrationPromptStaysDismissedForTheSession()
	{
		Map<String, Object> attributes = new HashMap<>();
		new SessionController().setRegistrationPromptDisplayed(request(attributes, 0, 600));

		assertEquals(false, attributes.get("showRegistrationMessage"));
	}
}
