package com.belbeno.nexpose.nsc.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.nsc.api.discoverability.APIRootController;
import com.belbeno.nexpose.nsc.controller.SessionController;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The "show mvc mappings" console command, matched and run as the console runs a typed command, over
 * the request mappings that Spring MVC finds on two of the console's controllers.
 */
class ShowMVCMappingsCommandTest
{
	private static String row(String controller, String methods, String path)
	{
		return String.format("| %-45s | %-25s | %-30s |  %-30s | %-175s |", controller, methods, "*/*", "*/*", path);
	}

	/**
	 * The mappings are grouped by controller, named on the first row of each, in the order of their
	 * paths; a line of more words is not the command.
	 */
	@Test
	void listsTheMappingsOfEachControllerTogether() throws Exception
	{
		try (GenericApplicationContext context = new GenericApplicationContext())
		{
			context.getBeanFactory().registerSingleton("sessionController", new SessionController());
			context.getBeanFactory().registerSingleton("apiRootController", new APIRootController());
			context.refresh();
			RequestMappingHandlerMapping mapping = new RequestMappingHandlerMapping();
			mapping.setApplicationContext(context);
			mapping.afterPropertiesSet();

			ShowMVCMappingsCommand command = new ShowMVCMappingsCommand(mapping);
			assertNull(command.match("show mvc mappings all"));
			List<String> lines = Arrays.asList(command.execute(command.match("show mvc mappings")).split(System.lineSeparator()));
			String border = lines.get(1);
			assertEquals(List.of("MVC request handler mappings:", border), List.of(lines.get(0), lines.get(3)));
			// The two mappings of one path tie, and keep the order in which Spring found them.
			String name = String.format("| %-45s |", "APIRootController");
			assertTrue(lines.get(4).startsWith(name), lines.get(4));
			assertEquals(Set.of(row("", "GET, HEAD", "/api"), row("", "OPTIONS", "/api")),
				Set.of(lines.get(4).replace(name, String.format("| %-45s |", "")), lines.get(5)));
			assertEquals(List.of(border, row("SessionController", "GET, HEAD", "/data/session/info"),
				row("", "GET, HEAD", "/data/session/product/registration"), row("", "GET, HEAD", "/data/session/touch"), border),
				lines.subList(6, lines.size()));
		}
	}
}
