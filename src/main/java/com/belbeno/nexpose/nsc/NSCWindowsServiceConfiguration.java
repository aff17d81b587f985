package com.belbeno.nexpose.nsc;

import com.belbeno.log.LoggerConstants;
import com.belbeno.os.IOSProvider;
import com.belbeno.os.OSException;
import com.belbeno.os.OSUtils;
import com.belbeno.os.win32.OSProvider;

import java.io.File;
import java.io.IOException;

/**
 * @category helper checks for windows operating system specific to Console
 */
public class NSCWindowsServiceConfiguration
{

    private static final String WINDOWS_NSC_SERVICE_NAME = "nexposeconsole";

    private static final String WINDOWS_NSC_SERVICE_BINARY_FILE = "nexlaunch.exe";

    /**
     * Repair the windows service if it is exhibiting insecure behavior.
     *
     * @param NSCDir : the working NSC directory
     */
    public static void securityCheck(final File NSCDir)
    {
        try
        {
            // Only the Windows provider supports service path handling.
            final IOSProvider osType = OSUtils.getOSProvider();
            // Non-Windows providers fall through and nothing is checked or changed.
            if (osType instanceof OSProvider)
            {
                // adjust the servicePath on windows systems
                final OSProvider osProvider = (OSProvider) osType;
                final String servicePath =
                        osProvider.getServicePath(WINDOWS_NSC_SERVICE_NAME);
                LoggerConstants.DEFAULT_LOGGER.info("Service path: " + servicePath);

                // Both sides are made canonical, so relative segments in the working directory do
                // not break the comparison with the registered service path.
                final File canonicalNSCDir = NSCDir.getCanonicalFile();

                File binPath;
                binPath = new File(canonicalNSCDir, "bin");
                final File secureServicePath = new File(binPath, WINDOWS_NSC_SERVICE_BINARY_FILE);
                final String securePath = secureServicePath.getCanonicalPath();
                final String quotedPath = "\"" + securePath + "\"";
                // An exact unquoted match of the expected binary is rewritten to the quoted form.
                // A quoted match is left alone. Any other path is only logged and never rewritten.
                if (servicePath.equals(securePath))
                {
                    LoggerConstants.DEFAULT_LOGGER.info("Service path is insecure.");

                    // Quote the service path so it cannot be misread
                    osProvider.setServicePath(WINDOWS_NSC_SERVICE_NAME, quotedPath);
                    LoggerConstants.DEFAULT_LOGGER.info("Service path is now: " + quotedPath);

                }
                else if (!servicePath.equals(quotedPath))
                {
                    LoggerConstants.DEFAULT_LOGGER.info("Service path is inconsistent with working directory: " + NSCDir);
                }
            }

        }
        catch (OSException | IOException e)
        {
            // Errors are logged, not rethrown, so a failed check never stops the caller.
            LoggerConstants.DEFAULT_LOGGER.error("Service exception: " + e.getLocalizedMessage());
        }
    }

}
