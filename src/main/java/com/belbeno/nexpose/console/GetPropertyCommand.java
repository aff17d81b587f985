/*
 * Console command that prints Java system properties as name=value lines. It prints either the one
 * property named in the command or, when no name is given, every property under a header. The
 * constructor supplies the pattern whose optional named group feeds execute.
 */
package com.belbeno.nexpose.console;

import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public class GetPropertyCommand extends ConsoleCommand
{
	public GetPropertyCommand()
	{
		super("^\\s*get\\s+property(?:\\s+(?<name>.+))?\\s*$",
				"get property [<name>]",
				"View the value assigned to a parameter associated with a property named in the command.");
	}

	@Override
	public synchronized String execute(Map<String, String> params) throws CommandExecutionException
	{
		String name;
		StringBuilder buffer = new StringBuilder();
		name = params.get("name");
		// The name group is optional in the pattern, so a bare "get property" yields no name and
		// lists every property.
		if (name == null)
		{
			buffer.append("System properties:\n");
			buffer.append("-----------------------------------------------------------------------\n");
			Properties props = System.getProperties();
			Enumeration<?> names = props.propertyNames();
			while (names.hasMoreElements())
			{
				String propName = (String)names.nextElement();
				buffer.append(getProperty(propName, props.getProperty(propName)) + "\n");
			}
		}
		else
		{
			String value = System.getProperty(name);
			buffer.append(getProperty(name, value) + "\n");
		}
		return buffer.toString();
	}

	private String getProperty(String name, Object value)
	{
		// An unset property prints with an empty value; for example, "get property foo" with foo
		// unset gives "foo=".
		String v = value == null ? "" : value.toString();
		return name + "=" + v;
	}
}
