package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.testdb.ScratchSchema;
import com.belbeno.nexpose.user.UserService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XML API 1.1 UserConfigRequest, over the user service with the shipped schema and users.xml.
 */
class UserConfigRequestHandlerTest
{
	/** An id that no user has is answered as such. */
	@Test
	void answersThatAnUnknownUserDoesNotExist() throws Exception
	{
		GenericApplicationContext context = new GenericApplicationContext();
		try (ScratchSchema schema = new ScratchSchema("user_config_request_test"))
		{
			ISiloIDProvider silo = () -> new SiloID("default");
			UserService service = new UserService();
			service.setUserRepository(new UserRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("users.xml"))
				.setSiloIDProvider(silo));
			context.getBeanFactory().registerSingleton("userService", service);
			context.getBeanFactory().registerSingleton("siloIDProvider", silo);
			context.refresh();
			SpringApplicationContextLocator.setApplicationContext(context);

			UserConfigRequestHandler handler = new UserConfigRequestHandler();
			AttributesImpl attributes = new AttributesImpl();
			attributes.addAttribute("", "", "id", "CDATA", "42");
			handler.startElement("", "", "UserConfigRequest", attributes);
			StringWriter out = new StringWriter();
			PrintWriter writer = new PrintWriter(out);
			handler.handleRequest(null, (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> "getWriter".equals(method.getName()) ? writer : null));
			writer.flush();
			assertTrue(out.toString().contains("<message>The userId specified does not exist: 42</message>"), out.toString());
		}
		finally
		{
			SpringApplicationContextLocator.setApplicationContext(null);
			context.close();
		}
	}
}
