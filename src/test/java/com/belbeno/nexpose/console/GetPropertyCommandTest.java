package com.belbeno.nexpose.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The "get property" console command, matched and run as the console runs a typed command.
 */
class GetPropertyCommandTest
{
	private static final String PROPERTY = "getpropertycommandtest.value";

	private final GetPropertyCommand m_command = new GetPropertyCommand();

	@AfterEach
	void clearProperty()
	{
		System.clearProperty(PROPERTY);
	}

	private String run(String commandLine) throws Exception
	{
		Map<String, String> params = m_command.match(commandLine);
		assertTrue(params != null, "the command should accept: " + commandLine);
		return m_command.execute(params);
	}

	@Test
	void printsTheNamedPropertyOrAnEmptyValueWhenUnset() throws Exception
	{
		System.setProperty(PROPERTY, "on");
		assertEquals(PROPERTY + "=on\n", run("get property " + PROPERTY));

		System.clearProperty(PROPERTY);
		assertEquals(PROPERTY + "=\n", run("  GET   Property " + PROPERTY));
	}

	@Test
	void listsEverySystemPropertyWithoutAName() throws Exception
	{
		System.setProperty(PROPERTY, "listed");
		String output = run("get property");

		assertTrue(output.startsWith("System properties:\n"), output);
		assertTrue(output.contains("\n" + PROPERTY + "=listed\n"), output);
		assertTrue(output.contains("\njava.version=" + System.getProperty("java.version") + "\n"), output);
	}

	@Test
	void refusesOtherCommandLines()
	{
		assertNull(m_command.match("getproperty " + PROPERTY));
		assertNull(m_command.match("set property " + PROPERTY));
	}
}
