package com.belbeno.os;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Operating system services: users, file owners, processes run as another user, and facts about
 * the machine. The operations run the system's own commands.
 */
public final class OSUtils
{
    private static IOSProvider s_provider;

    /**
     * Returns the provider of the operating system that this process runs on.
     */
    public static synchronized IOSProvider getOSProvider() throws OSException
    {
        if (s_provider == null)
        {
            String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (name.startsWith("windows"))
                s_provider = new com.belbeno.os.win32.OSProvider();
            else if (name.startsWith("mac"))
                s_provider = new com.belbeno.os.macosx.OSProvider();
            else if (name.startsWith("linux"))
                s_provider = new com.belbeno.os.linux.OSProvider();
            else
                throw new OSException("The operating system " + name + " is not supported.");
        }
        return s_provider;
    }

    /**
     * Returns the operating system's name and version.
     */
    public static IOSVersion getOSVersion()
    {
        final String name = System.getProperty("os.name");
        final String version = System.getProperty("os.version");
        return new IOSVersion()
        {
            @Override
            public String getOSName()
            {
                return name;
            }

            @Override
            public String getVersion()
            {
                return version;
            }

            @Override
            public String toString()
            {
                return name + " " + version;
            }
        };
    }

    public static String getCurrentUserName()
    {
        return System.getProperty("user.name");
    }

    /**
     * Tells whether this process runs as the system's super user (root, or an administrator on
     * Windows).
     */
    public static boolean isSuperUser() throws OSException
    {
        if (getOSProvider() instanceof com.belbeno.os.win32.OSProvider)
            return run(null, "net", "session") == 0;

        return "root".equals(getCurrentUserName());
    }

    /**
     * Returns the owner of the file.
     */
    public static String getOwner(File file) throws IOException
    {
        return Files.getOwner(file.toPath()).getName();
    }

    /**
     * Gives the file (with all it holds, when recursive) to the user.
     */
    public static void changeOwner(File file, String user, boolean recursive) throws IOException, OSException
    {
        UserPrincipalLookupService lookup = file.toPath().getFileSystem().getUserPrincipalLookupService();
        UserPrincipal owner;
        try
        {
            owner = lookup.lookupPrincipalByName(user);
        }
        catch (IOException exception)
        {
            throw new OSException("The user " + user + " does not exist.");
        }

        if (!recursive || !file.isDirectory())
        {
            Files.setOwner(file.toPath(), owner);
            return;
        }
        try (Stream<Path> paths = Files.walk(file.toPath()))
        {
            for (Path path : (Iterable<Path>)paths::iterator)
                Files.setOwner(path, owner);
        }
    }

    /**
     * Adds a local user of the system, with the given home directory.
     */
    public static void addLocalUser(String user, String password, String description, File home) throws OSException
    {
        int code;
        if (getOSProvider() instanceof com.belbeno.os.win32.OSProvider)
            code = run(null, "net", "user", user, password, "/add", "/comment:" + description);
        else if (getOSProvider() instanceof com.belbeno.os.macosx.OSProvider)
            code = run(null, "sysadminctl", "-addUser", user, "-fullName", description, "-password", password, "-home",
                home.getAbsolutePath());
        else
            code = run(null, "useradd", "--system", "--home-dir", home.getAbsolutePath(), "--comment", description, user);

        if (code != 0)
            throw new OSException("Could not add the local user " + user + ".", code);
    }

    /**
     * Starts the command as the user in the directory, with this process's environment; its output
     * is read from the returned process.
     */
    public static Process execAsUser(String user, String password, String[] command, File directory) throws OSException, IOException
    {
        return builderAsUser(user, command, null, directory).start();
    }

    /**
     * Starts the command as the user in the directory, with the given environment ("NAME=value"
     * entries; this process's when null) and output.
     */
    public static OSProcess execAsUser(String user, String password, String[] command, String[] environment, File directory,
                                       StdIOInfo stdIO) throws OSException, IOException
    {
        ProcessBuilder builder = builderAsUser(user, command, environment, directory);
        if (stdIO.getOutputFile() != null && stdIO.getOutputFile().equals(stdIO.getErrorFile()))
        {
            builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(stdIO.getOutputFile()));
        }
        else
        {
            builder.redirectOutput(stdIO.getOutputFile() == null ? ProcessBuilder.Redirect.INHERIT
                : ProcessBuilder.Redirect.appendTo(stdIO.getOutputFile()));
            builder.redirectError(stdIO.getErrorFile() == null ? ProcessBuilder.Redirect.INHERIT
                : ProcessBuilder.Redirect.appendTo(stdIO.getErrorFile()));
        }
        return new OSProcess(builder.start());
    }

    /**
     * Returns a builder of the command run as the user, on systems other than Windows when the user
     * is not this process's: through runuser (util-linux) when this process runs as root on Linux,
     * else through sudo.
     */
    private static ProcessBuilder builderAsUser(String user, String[] command, String[] environment, File directory) throws OSException
    {
        List<String> line = new ArrayList<>();
        if (getOSProvider() instanceof com.belbeno.os.win32.OSProvider || user == null || user.equals(getCurrentUserName()))
        {
            line.addAll(Arrays.asList(command));
        }
        else if (getOSProvider() instanceof com.belbeno.os.linux.OSProvider && isSuperUser())
        {
            line.addAll(Arrays.asList("runuser", "-u", user, "--"));
            line.addAll(Arrays.asList(command));
        }
        else
        {
            line.addAll(Arrays.asList("sudo", "-n", "-u", user, "--"));
            line.addAll(Arrays.asList(command));
        }

        ProcessBuilder builder = new ProcessBuilder(line).directory(directory);
        if (environment != null)
        {
            builder.environment().clear();
            for (String entry : environment)
            {
                int equals = entry.indexOf('=');
                if (equals > 0)
                    builder.environment().put(entry.substring(0, equals), entry.substring(equals + 1));
            }
        }
        return builder;
    }

    /**
     * Returns the bytes free for this process on the file system of the file.
     */
    public static long getBytesFree(File file)
    {
        return file.getUsableSpace();
    }

    public static int getNumberOfCPUs()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Returns the memory of the machine in bytes (0 when unknown).
     */
    public static long getTotalMemory()
    {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean)
            return ((com.sun.management.OperatingSystemMXBean)os).getTotalPhysicalMemorySize();
        return 0;
    }

    /**
     * Returns the clock speed of the processor in MHz, from /proc/cpuinfo (0 when unknown).
     */
    public static int getCPUMHz()
    {
        try
        {
            for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"), StandardCharsets.UTF_8))
            {
                if (line.startsWith("cpu MHz"))
                    return (int)Math.round(Double.parseDouble(line.substring(line.indexOf(':') + 1).trim()));
            }
        }
        catch (IOException | NumberFormatException exception)
        {
            // Not known on this system.
        }
        return 0;
    }

    /**
     * Runs a system command, with its output given to the consumer (dropped when null), and
     * returns its exit value.
     */
    public static int run(StringBuilder output, String... command) throws OSException
    {
        try
        {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (InputStream in = process.getInputStream())
            {
                byte[] bytes = readAll(in);
                if (output != null)
                    output.append(new String(bytes, StandardCharsets.UTF_8));
            }
            return process.waitFor();
        }
        catch (IOException exception)
        {
            throw new OSException("Could not run " + command[0] + ": " + exception.getMessage());
        }
        catch (InterruptedException exception)
        {
            Thread.currentThread().interrupt();
            throw new OSException("Interrupted while running " + command[0] + ".");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1)
            bytes.write(buffer, 0, read);
        return bytes.toByteArray();
    }

    private OSUtils()
    {
    }
}
