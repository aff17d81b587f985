package com.belbeno.os.win32;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.belbeno.os.IOSProvider;
import com.belbeno.os.OSException;
import com.belbeno.os.OSUtils;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.WindowsRegistryService;

/**
 * The operations of Windows, done with its service control, user, access control and registry
 * commands (sc, net, icacls, reg).
 */
public class OSProvider implements IOSProvider
{
    /**
     * Where access rights are granted from a path: to it and all it holds, or to it and each of its
     * parent directories up to the root.
     */
    public enum TraverseType
    {
        RECURSIVE_FORWARD,
        BACKWARDS
    }

    private static final Pattern STATE = Pattern.compile("STATE\\s*:\\s*(\\d+)");
    private static final Pattern BINARY_PATH = Pattern.compile("BINARY_PATH_NAME\\s*:\\s*(.*)");

    @Override
    public String getCurrentUserName()
    {
        return OSUtils.getCurrentUserName();
    }

    /**
     * Grants the user full control of the path (the access mask names the rights, 2032127 being
     * full control), and of what the traverse type adds.
     */
    public void insertUserRights(File path, String user, int accessMask, TraverseType traverse) throws OSException
    {
        String rights = accessMask == 2032127 ? "F" : "M";
        List<File> targets = new ArrayList<>();
        targets.add(path);
        if (traverse == TraverseType.BACKWARDS)
        {
            for (File parent = path.getAbsoluteFile().getParentFile(); parent != null; parent = parent.getParentFile())
                targets.add(parent);
        }
        for (File target : targets)
        {
            int code = traverse == TraverseType.RECURSIVE_FORWARD
                ? OSUtils.run(null, "icacls", target.getPath(), "/grant", user + ":(OI)(CI)" + rights, "/T", "/C")
                : OSUtils.run(null, "icacls", target.getPath(), "/grant", user + ":" + rights, "/C");
            if (code != 0)
                throw new OSException("Could not grant " + user + " rights to " + target + ".", code);
        }
    }

    /**
     * Returns the service's state (1 stopped, 2 starting, 3 stopping, 4 running, ...).
     */
    public int getServiceStatus(String service) throws OSException
    {
        StringBuilder output = new StringBuilder();
        int code = OSUtils.run(output, "sc", "query", service);
        Matcher state = STATE.matcher(output);
        if (code != 0 || !state.find())
            throw new OSException("Could not query the service " + service + ".", code);
        return Integer.parseInt(state.group(1));
    }

    /**
     * Returns the command line that the service runs.
     */
    public String getServicePath(String service) throws OSException
    {
        StringBuilder output = new StringBuilder();
        int code = OSUtils.run(output, "sc", "qc", service);
        Matcher path = BINARY_PATH.matcher(output);
        if (code != 0 || !path.find())
            throw new OSException("Could not query the configuration of the service " + service + ".", code);
        return path.group(1).trim();
    }

    public void setServicePath(String service, String path) throws OSException
    {
        int code = OSUtils.run(null, "sc", "config", service, "binPath=", path);
        if (code != 0)
            throw new OSException("Could not change the command line of the service " + service + ".", code);
    }

    /**
     * Creates a service that runs the command line, as the account (LocalSystem when null).
     *
     * @param type The service type (16: a process of its own).
     * @param startType 2 automatic, 3 on demand, 4 disabled.
     * @param errorControl 0 ignore, 1 normal, 2 severe, 3 critical.
     */
    public void createService(String service, String displayName, int type, int startType, int errorControl, String path,
                              String account, String password) throws OSException
    {
        List<String> command = new ArrayList<>();
        String[] starts = {"boot", "system", "auto", "demand", "disabled"};
        String[] errors = {"ignore", "normal", "severe", "critical"};
        command.add("sc");
        command.add("create");
        command.add(service);
        command.add("binPath=");
        command.add(path);
        command.add("DisplayName=");
        command.add(displayName);
        command.add("type=");
        command.add(type == 16 ? "own" : "share");
        command.add("start=");
        command.add(starts[Math.max(0, Math.min(startType, starts.length - 1))]);
        command.add("error=");
        command.add(errors[Math.max(0, Math.min(errorControl, errors.length - 1))]);
        if (account != null)
        {
            command.add("obj=");
            command.add(account);
            command.add("password=");
            command.add(password == null ? "" : password);
        }
        int code = OSUtils.run(null, command.toArray(new String[0]));
        if (code != 0)
            throw new OSException("Could not create the service " + service + ".", code);
    }

    /**
     * Deletes the service; returns 1 when it was deleted, else the command's exit code.
     */
    public int deleteService(String service) throws OSException
    {
        int code = OSUtils.run(null, "sc", "delete", service);
        return code == 0 ? 1 : code;
    }

    /**
     * Deletes the local user; returns false when there was no such user.
     */
    public boolean deleteLocalUser(String user) throws OSException
    {
        return OSUtils.run(null, "net", "user", user, "/delete") == 0;
    }

    /**
     * Opens the registry of this machine.
     */
    public IWindowsRegistryService openRegistry()
    {
        return new WindowsRegistryService();
    }
}
