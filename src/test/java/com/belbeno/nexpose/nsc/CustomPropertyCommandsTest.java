package com.belbeno.nexpose.nsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.util.CustomEnvironmentLoader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console commands that set and delete custom environment properties: typed lines, written to
 * CustomEnvironment.properties and applied to the running console's system properties.
 */
class CustomPropertyCommandsTest
{
    private static final String KEY = "com.belbeno.test.proxy.password";

    @TempDir
    Path m_dir;

    @AfterEach
    void forget()
    {
        System.clearProperty(KEY);
    }

    private static String run(ConsoleCommand command, String line) throws CommandExecutionException
    {
        return command.execute(command.match(line));
    }

    @Test
    void setsAndDeletesAProperty() throws Exception
    {
        CustomEnvironmentLoader.getInstance().initialize(m_dir.toFile());

        assertEquals("Set custom property: [" + KEY + "=secret value]",
            run(new SetCustomPropertyCommand(), "  set custom property " + KEY + "=s3cret and more"));
        assertEquals("s3cret and more", System.getProperty(KEY));
        assertTrue(new String(Files.readAllBytes(m_dir.resolve("CustomEnvironment.properties")), StandardCharsets.ISO_8859_1)
            .contains(KEY + "=s3cret and more"));
        assertEquals("Set custom property: [com.belbeno.test.port=8080]",
            run(new SetCustomPropertyCommand(), "set custom property com.belbeno.test.port=8080"));
        System.clearProperty("com.belbeno.test.port");

        assertEquals("Deleted custom property: [" + KEY + "]", run(new DeleteCustomPropertyCommand(), "delete custom property " + KEY));
        assertNull(System.getProperty(KEY));
        assertFalse(new String(Files.readAllBytes(m_dir.resolve("CustomEnvironment.properties")), StandardCharsets.ISO_8859_1)
            .contains(KEY));
    }

    @Test
    void setsAPropertyTypedAsItsUsageShows() throws Exception
    {
        CustomEnvironmentLoader.getInstance().initialize(m_dir.toFile());

        assertEquals("Set custom property: [com.belbeno.test.port=8080]",
            run(new SetCustomPropertyCommand(), "set custom property com.belbeno.test.port = 8080"));
        assertEquals("8080", System.getProperty("com.belbeno.test.port"));
        System.clearProperty("com.belbeno.test.port");
    }

    @Test
    void refusesOtherPropertiesAndUnknownDeletes() throws Exception
    {
        CustomEnvironmentLoader.getInstance().initialize(m_dir.toFile());

        assertNull(new SetCustomPropertyCommand().match("set custom property a b=c"));
        assertThrows(IllegalArgumentException.class, () -> run(new SetCustomPropertyCommand(), "set custom property java.home=/tmp"));
        assertFalse(Files.exists(m_dir.resolve("CustomEnvironment.properties")));
        // nothing to delete: no file, then no such key
        assertThrows(CommandExecutionException.class, () -> run(new DeleteCustomPropertyCommand(), "delete custom property com.belbeno.none"));
        run(new SetCustomPropertyCommand(), "set custom property com.belbeno.test.port=1");
        System.clearProperty("com.belbeno.test.port");
        assertThrows(CommandExecutionException.class, () -> run(new DeleteCustomPropertyCommand(), "delete custom property com.belbeno.none"));
    }
}
