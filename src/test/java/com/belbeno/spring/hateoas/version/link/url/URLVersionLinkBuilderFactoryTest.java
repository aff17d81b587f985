package com.belbeno.spring.hateoas.version.link.url;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.rbac.role.RoleID;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.user.RoleResourceController;
import com.belbeno.nexpose.nsc.api.user.UserResourceController;
import com.belbeno.spring.mvc.converter.TypeSafeIDConverterRegistrar;
import com.belbeno.spring.rest.web.RESTPageableHandlerMethodArgumentResolver;
import com.belbeno.spring.rest.web.RESTSortHandlerMethodArgumentResolver;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.hateoas.core.DummyInvocationUtils.LastInvocationAware;
import org.springframework.hateoas.core.DummyInvocationUtils.MethodInvocation;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Links to the controllers' methods in the version of the request, their path variables written by the
 * console's conversion service.
 */
public class URLVersionLinkBuilderFactoryTest
{
	@AfterEach
	void leaveTheRequest()
	{
		RequestContextHolder.resetRequestAttributes();
	}

	/**
	 * A link to a user or a role, whose identifiers only the console's conversion service writes, is
	 * the URL of the method in the version of the request.
	 */
	@Test
	void linksToMethodsWithTypeSafeIdentifiers() throws Exception
	{
		URLVersionLinkBuilderFactory<APIVersion> factory = linkBuilderFactory();

		assertEquals("https://console:3780/api/3/users/7",
			factory.linkTo(invocation(UserResourceController.class, "getUser", UserID.class, new UserID(7))).withSelfRel().getHref());
		assertEquals("https://console:3780/api/3/roles/2",
			factory.linkTo(invocation(RoleResourceController.class, "getRole", RoleID.class, new RoleID(2))).withSelfRel().getHref());
	}

	/**
	 * The call of the controller's method on the argument in version 3, as the factory's proxies record it.
	 */
	private static LastInvocationAware invocation(Class<?> controller, String name, Class<?> type, Object argument) throws Exception
	{
		Method method = controller.getMethod(name, type);
		MethodInvocation invocation = new MethodInvocation()
		{
			@Override
			public Object[] getArguments()
			{
				return new Object[] {argument};
			}

			@Override
			public Method getMethod()
			{
				return method;
			}

			@Override
			public Class<?> getTargetType()
			{
				return controller;
			}
		};
		return new LastInvocationAware()
		{
			@Override
			public Iterator<Object> getObjectParameters()
			{
				return Collections.<Object>singletonList("3").iterator();
			}

			@Override
			public MethodInvocation getLastInvocation()
			{
				return invocation;
			}
		};
	}

	/**
	 * The link builder factory of version 3 that the console's controllers use, over a request for
	 * https://console:3780/api/3/users, which it puts on the thread (a test resets it after).
	 */
	public static URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory()
	{
		HttpServletRequest request = request();
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		DefaultFormattingConversionService conversionService = new DefaultFormattingConversionService();
		new TypeSafeIDConverterRegistrar().registerConverters(conversionService);
		RESTSortHandlerMethodArgumentResolver sortResolver = new RESTSortHandlerMethodArgumentResolver();
		return new URLVersionLinkBuilderFactory<>(conversionService, new RESTPageableHandlerMethodArgumentResolver(sortResolver), sortResolver,
			() -> new ServletServerHttpRequest(request), ignored -> APIVersion.V3);
	}

	/**
	 * A request for https://console:3780/api/3/users.
	 */
	private static HttpServletRequest request()
	{
		return (HttpServletRequest) Proxy.newProxyInstance(URLVersionLinkBuilderFactoryTest.class.getClassLoader(),
			new Class<?>[] {HttpServletRequest.class}, (proxy, method, arguments) -> {
				switch (method.getName())
				{
					case "getScheme": return "https";
					case "getServerName": return "console";
					case "getServerPort": return 3780;
					case "getRequestURI": return "/api/3/users";
					case "getRequestURL": return new StringBuffer("https://console:3780/api/3/users");
					case "getContextPath":
					case "getServletPath": return "";
					case "getHeaders":
					case "getHeaderNames": return Collections.emptyEnumeration();
					case "isSecure": return true;
					default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
				}
			});
	}
}
