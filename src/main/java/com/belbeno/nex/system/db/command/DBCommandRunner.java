package com.belbeno.nex.system.db.command;

import com.belbeno.nex.system.db.schema.Schema;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Runs the SQL commands of a script, one after the other, on a statement. The commands end at
 * semicolons outside quotes, dollar quotes and comments; the whitespace between their words is
 * folded into single spaces, so that a pattern can match a whole command on one line. A subclass
 * can rewrite each command before it runs ({@link #transformCommand(String)}), or run it its own way
 * ({@link #executeCommand(String)}).
 */
public class DBCommandRunner
{
	/** The statement that runs the commands. */
	protected final Statement m_statement;

	/** The schema that the script builds or changes. */
	protected final Schema m_schema;

	private final Reader m_sqlIn;

	/**
	 * @param sqlIn The script.
	 * @param statement The statement that runs the commands.
	 * @param schema The schema that the script builds or changes.
	 */
	public DBCommandRunner(Reader sqlIn, Statement statement, Schema schema)
	{
		m_sqlIn = sqlIn;
		m_statement = statement;
		m_schema = schema;
	}

	/**
	 * Runs every command of the script.
	 */
	public void runCommands() throws SQLException, IOException
	{
		runCommands(null);
	}

	/**
	 * Runs the commands of the script that match a pattern as a whole.
	 *
	 * @param pattern The pattern, or null for every command.
	 */
	public void runCommands(Pattern pattern) throws SQLException, IOException
	{
		for (String command : readCommands(m_sqlIn))
		{
			if (pattern == null || pattern.matcher(command).matches())
				executeCommand(transformCommand(command));
		}
	}

	/**
	 * @return The command to run in place of one of the script, or null to skip it; the command
	 *         itself here.
	 */
	protected String transformCommand(String command)
	{
		return command;
	}

	/**
	 * Runs a command on the statement; a null command is skipped.
	 */
	protected void executeCommand(String command) throws SQLException
	{
		if (command != null)
			m_statement.execute(command);
	}

	/**
	 * @return The commands of a script, without their semicolons and comments.
	 */
	static List<String> readCommands(Reader in) throws IOException
	{
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[8192];
		for (int read = in.read(buffer); read >= 0; read = in.read(buffer))
			text.append(buffer, 0, read);

		List<String> commands = new ArrayList<>();
		StringBuilder command = new StringBuilder();
		int length = text.length();
		int i = 0;
		while (i < length)
		{
			char c = text.charAt(i);
			if (c == '-' && i + 1 < length && text.charAt(i + 1) == '-')
			{
				while (i < length && text.charAt(i) != '\n')
					i++;
				appendSpace(command);
			}
			else if (c == '/' && i + 1 < length && text.charAt(i + 1) == '*')
			{
				int end = text.indexOf("*/", i + 2);
				i = end < 0 ? length : end + 2;
				appendSpace(command);
			}
			else if (c == '\'' || c == '"')
			{
				int end = i + 1;
				while (end < length && text.charAt(end) != c)
					end++;
				end = Math.min(end + 1, length);
				command.append(text, i, end);
				i = end;
			}
			else if (c == '$' && dollarTag(text, i) != null)
			{
				String tag = dollarTag(text, i);
				int end = text.indexOf(tag, i + tag.length());
				end = end < 0 ? length : end + tag.length();
				command.append(text, i, end);
				i = end;
			}
			else if (c == ';')
			{
				addCommand(commands, command);
				i++;
			}
			else if (Character.isWhitespace(c))
			{
				appendSpace(command);
				i++;
			}
			else
			{
				command.append(c);
				i++;
			}
		}
		addCommand(commands, command);
		return commands;
	}

	/**
	 * @return The dollar quote ("$$" or "$tag$") that starts at an index, or null.
	 */
	private static String dollarTag(CharSequence text, int start)
	{
		int i = start + 1;
		while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'))
			i++;
		if (i < text.length() && text.charAt(i) == '$' && (i == start + 1 || !Character.isDigit(text.charAt(start + 1))))
			return text.subSequence(start, i + 1).toString();
		return null;
	}

	private static void appendSpace(StringBuilder command)
	{
		if (command.length() > 0 && command.charAt(command.length() - 1) != ' ')
			command.append(' ');
	}

	private static void addCommand(List<String> commands, StringBuilder command)
	{
		String trimmed = command.toString().trim();
		if (!trimmed.isEmpty())
			commands.add(trimmed);
		command.setLength(0);
	}
}
