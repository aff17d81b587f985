package com.belbeno.nexpose.nsc.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.admin.AdministrationRepository;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The "show database activity" and "show database statistics" console commands, matched and run as the
 * console runs a typed command, over the administration repository that the console's context holds.
 */
class DatabaseCommandsTest
{
	private static String run(ConsoleCommand command, String commandLine) throws Exception
	{
		Map<String, String> params = command.match(commandLine);
		assertNotNull(params, commandLine);
		return command.execute(params);
	}

	/**
	 * The activity lists the sessions of the console's database; the statistics list the index
	 * statistics and relation sizes, among them those of the console's schema.
	 */
	@Test
	void showTheActivityAndStatisticsOfTheConsoleDatabase() throws Exception
	{
		GenericApplicationContext context = new GenericApplicationContext();
		try (ScratchSchema schema = new ScratchSchema("database_commands_test"))
		{
			context.getBeanFactory().registerSingleton("administrationRepository", new AdministrationRepository()
				.setDataSource(schema.getDataSource()).setQueries(schema.queries("administration.xml")));
			context.refresh();
			SpringApplicationContextLocator.setApplicationContext(context);

			String activity = run(new ShowDatabaseActivityCommand(), "show db act");
			assertTrue(activity.contains("Current database activity:"), activity);
			assertTrue(activity.contains(schema.column("SELECT current_database()").get(0)), activity);

			String statistics = run(new ShowDatabaseStatisticsCommand(), " show database statistics ");
			int indexes = statistics.indexOf("Database index statistics:");
			int additional = statistics.indexOf("Additional database index statistics:");
			int sizes = statistics.indexOf("Database relation sizes:");
			assertTrue(indexes >= 0 && additional > indexes && sizes > additional, statistics);
			assertTrue(statistics.substring(indexes, additional).contains("database_commands_test"), statistics);
			assertTrue(statistics.substring(sizes).contains("database_commands_test"), statistics);
		}
		finally
		{
			SpringApplicationContextLocator.setApplicationContext(null);
			context.close();
		}
	}

	/**
	 * Other lines are not these commands; before the console's context exists, each gives its message
	 * of failure instead of an exception.
	 */
	@Test
	void refuseOtherLinesAndReportAMissingContext() throws Exception
	{
		assertNull(new ShowDatabaseActivityCommand().match("show db"));
		assertNull(new ShowDatabaseActivityCommand().match("show database statistics"));
		assertNull(new ShowDatabaseStatisticsCommand().match("database stat"));

		assertEquals("An error occurred while collecting database activity information.",
			run(new ShowDatabaseActivityCommand(), "show database activity"));
		assertEquals("An error occurred while collecting database statistics information.",
			run(new ShowDatabaseStatisticsCommand(), "show db stat"));
	}
}
