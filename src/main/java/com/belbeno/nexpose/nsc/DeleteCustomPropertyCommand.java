/*
 * Console command that deletes one custom environment property by name and then reloads the custom
 * environment. An IOException from either step is reported as a CommandExecutionException naming
 * the key.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.util.CustomEnvironmentLoader;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public class DeleteCustomPropertyCommand extends ConsoleCommand {
    public DeleteCustomPropertyCommand(){
        // Whitespace between the words may be empty and the key may be empty. For example,
        // "deletecustompropertyfoo" captures "foo", and "delete custom property" captures an empty
        // key, which passes the null check below.
        super("^\\s*delete\\s*custom\\s*property\\s*(?<key>[^\\s]*)$",
                "delete custom property <property-name>",
                "Deletes the current setting for a custom environment property with the given name.");
    }

    @Override
    public String execute(Map<String, String> args) throws CommandExecutionException {

        Objects.requireNonNull(args);
        String key = args.get("key");
        Objects.requireNonNull(key);

        try{
            CustomEnvironmentLoader.getInstance().deleteCustomProperty(key);
            // The reload runs only after a successful delete. If the delete throws, the
            // environment is not reloaded.
            CustomEnvironmentLoader.getInstance().loadCustomEnvironment();
        } catch (IOException e) {
            throw new CommandExecutionException(String.format("Failed to delete custom property: [%s]", key), e);
        }
        return String.format("Deleted custom property: [%s]", key);
    }
}
