package com.belbeno.nexpose.nsc;

import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.util.CustomEnvironmentLoader;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public class SetCustomPropertyCommand extends ConsoleCommand
{

	public SetCustomPropertyCommand()
	{
		// The key runs up to the first whitespace and may be separated from '=' by whitespace. The value is
		// everything after '=' and any whitespace following it, including inner spaces. Either may be empty.
		super(	"^\\s*set\\s*custom\\s*property\\s*(?<key>[^\\s]*)\\s*=\\s*(?<value>.*)$", 
				"set custom property <property-name> = <property-value>",
				"Sets the value of a custom environment property.");
	}

	@Override
	public String execute(Map<String, String> params) throws CommandExecutionException
	{
		Objects.requireNonNull(params);
		String customPropertyKey = params.get("key");
		String customPropertyValue = params.get("value");
		Objects.requireNonNull(customPropertyKey);
		Objects.requireNonNull(customPropertyValue);
		
		try
		{
			// The property is stored first and the whole environment is then reloaded. An
			// IOException from either step becomes a CommandExecutionException.
			CustomEnvironmentLoader.getInstance().setCustomProperty(customPropertyKey, customPropertyValue);
			CustomEnvironmentLoader.getInstance().loadCustomEnvironment();
		}
		catch (IOException ex)
		{
			throw new CommandExecutionException("Failed to set custom property", ex);
		}
		
		String message = String.format("Set custom property: [%s=%s]", customPropertyKey, customPropertyValue);
		// The value is masked in the returned message when the key contains "password" in any
		// letter case.
		if (customPropertyKey.toLowerCase().contains("password"))
		{
			message = String.format("Set custom property: [%s=secret value]", customPropertyKey);
		}
		
		return message;
	}
}
