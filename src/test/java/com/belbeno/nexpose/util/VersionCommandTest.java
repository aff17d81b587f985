package com.belbeno.nexpose.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.engine.EngineStatistics;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The console's and the engine's "version" commands, matched and run as the console runs a typed command.
 */
class VersionCommandTest
{
	private static final String FORMAT = "%-7s %-28s %s\n";

	private static EngineStatistics engine(String name, String status)
	{
		EngineStatistics engine = new EngineStatistics();
		engine.setDefinedName(name);
		engine.setStatus(status);
		engine.setProductVersion("6.6.1");
		engine.setDynamicContentUpdateID("");
		return engine;
	}

	private static final EngineStatistics LOCAL = engine("Local scan engine", "Active");
	private static final EngineStatistics REMOTE_UP = engine("Branch engine", "Active");
	private static final EngineStatistics REMOTE_DOWN = engine("Lab engine", "Unknown");

	/** The console's product information; its engines are the local one and two remote ones, one of them offline. */
	private static IConsoleProductInfo console()
	{
		return (IConsoleProductInfo)Proxy.newProxyInstance(VersionCommandTest.class.getClassLoader(),
				new Class<?>[] { IConsoleProductInfo.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
						case "getProductName":
							return "Security Console";
						case "getProductVersion":
							return "6.6.1";
						case "getDynamicContentUpdateID":
							return "1402";
						case "getAttachedProductInfo":
							return (Boolean)args[0]
									? new ArrayList<>(Arrays.asList(LOCAL, REMOTE_UP))
									: new ArrayList<>(Arrays.asList(LOCAL, REMOTE_UP, REMOTE_DOWN));
						default:
							return null;
					}
				});
	}

	private static String run(VersionCommand command, String commandLine) throws Exception
	{
		Map<String, String> params = command.match(commandLine);
		assertNotNull(params, commandLine);
		return command.execute(params);
	}

	@Test
	void versionShowsTheConsoleAndItsConnectedEngines() throws Exception
	{
		String output = run(new ConsoleVersionCommand(console()), "version");

		assertTrue(output.startsWith("VERSION INFORMATION\n" + String.format(FORMAT, "Console", "Product Name:", "Security Console")), output);
		assertTrue(output.contains(String.format(FORMAT, "Console", "Last Auto Content Update ID:", "1402")), output);
		assertTrue(output.contains(String.format(FORMAT, "Console", "DN:", "Unknown")), output);
		assertTrue(output.contains(String.format("%-12s %-28s %s\n", "Local Engine", "Name:", "Branch engine")), output);
		assertTrue(output.contains(String.format("%-12s %-28s %s\n", "Local Engine", "Last Auto Content Update ID:",
				"No partial content update in use")), output);
		assertFalse(output.contains("Lab engine"), output);
	}

	@Test
	void enginesListsTheLocalEngineThenEveryRemoteEngineWithoutTheConsole() throws Exception
	{
		String output = run(new ConsoleVersionCommand(console()), "ver engines");

		assertFalse(output.contains("Console"), output);
		assertTrue(output.contains(String.format("%-13s %-28s %s\n", "Local Engine ", "Name:", "Local scan engine")), output);
		assertTrue(output.contains(String.format("%-13s %-28s %s\n", "Remote Engine", "Name:", "Branch engine")), output);
		assertTrue(output.contains(String.format("%-13s %-28s %s\n", "Remote Engine", "Status:", "Unknown")), output);
		assertTrue(output.indexOf("Lab engine") > output.indexOf("Branch engine"), output);
	}

	@Test
	void consoleAloneLeavesTheEnginesOut() throws Exception
	{
		String output = run(new ConsoleVersionCommand(console()), "version console");

		assertTrue(output.contains(String.format(FORMAT, "Console", "Version:", "6.6.1")), output);
		assertFalse(output.contains("Engine"), output);
		assertNull(new ConsoleVersionCommand(console()).match("version all"));
	}

	@Test
	void engineVersionShowsOnlyTheEngineBlock() throws Exception
	{
		EngineVersionCommand command = new EngineVersionCommand(LOCAL);
		String output = run(command, "ver");

		List<String> lines = Arrays.asList(output.split("\n"));
		assertEquals("VERSION INFORMATION", lines.get(0));
		assertEquals(String.format("%-6s %-28s %s", "Engine", "Version:", "6.6.1"), lines.get(2));
		assertEquals(13, lines.size(), output);
		assertNull(command.match("version console"));
	}
}
