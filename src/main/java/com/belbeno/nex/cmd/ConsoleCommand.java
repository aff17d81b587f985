package com.belbeno.nex.cmd;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A typed console command. The command line is matched against the command's pattern; the named groups
 * of the pattern are handed to {@link #execute(Map)} as the formal parameters.
 */
public abstract class ConsoleCommand
{
	private static final Pattern GROUP_NAME = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

	private final Pattern m_pattern;
	private final String m_usage;
	private final String m_description;
	private final boolean m_visible;
	private final boolean m_sensitive;

	/**
	 * @param pattern The regular expression a command line must match; its named groups are the parameters.
	 * @param usage The usage shown in the help.
	 * @param description The description shown in the help.
	 */
	public ConsoleCommand(String pattern, String usage, String description)
	{
		this(pattern, usage, description, true, false);
	}

	/**
	 * @param visible Whether the command is listed in the help.
	 */
	public ConsoleCommand(String pattern, String usage, String description, boolean visible)
	{
		this(pattern, usage, description, visible, false);
	}

	/**
	 * @param sensitive Whether the command line holds secrets and must not be logged.
	 */
	public ConsoleCommand(String pattern, String usage, String description, boolean visible, boolean sensitive)
	{
		m_pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		m_usage = usage;
		m_description = description;
		m_visible = visible;
		m_sensitive = sensitive;
	}

	/**
	 * Matches a command line against this command.
	 *
	 * @param commandLine The command line.
	 * @return The named parameters of the command, or {@code null} when the line is not this command.
	 */
	public Map<String, String> match(String commandLine)
	{
		Matcher matcher = m_pattern.matcher(commandLine);
		if (!matcher.matches())
			return null;
		Map<String, String> params = new LinkedHashMap<>();
		Matcher names = GROUP_NAME.matcher(m_pattern.pattern());
		while (names.find())
			params.put(names.group(1), matcher.group(names.group(1)));
		return params;
	}

	/**
	 * Executes the command.
	 *
	 * @param params The named parameters captured from the command line.
	 * @return The output of the command.
	 * @throws CommandExecutionException If the command fails.
	 */
	public abstract String execute(Map<String, String> params) throws CommandExecutionException;

	public String getUsage()
	{
		return m_usage;
	}

	public String getDescription()
	{
		return m_description;
	}

	public boolean isVisible()
	{
		return m_visible;
	}

	public boolean isSensitive()
	{
		return m_sensitive;
	}
}
