package com.belbeno.os.linux;

import com.belbeno.os.IOSProvider;
import com.belbeno.os.OSException;
import com.belbeno.os.OSUtils;

/**
 * The operations of Linux.
 */
public class OSProvider implements IOSProvider
{
    @Override
    public String getCurrentUserName()
    {
        return OSUtils.getCurrentUserName();
    }

    /**
     * Sets the permissions of the file (and of all it holds, when recursive) to the octal mode,
     * such as "700".
     */
    public static void setPerms(String path, String mode, boolean recursive) throws OSException
    {
        int code = recursive ? OSUtils.run(null, "chmod", "-R", mode, path) : OSUtils.run(null, "chmod", mode, path);
        if (code != 0)
            throw new OSException("Could not set the permissions of " + path + " to " + mode + ".", code);
    }
}
