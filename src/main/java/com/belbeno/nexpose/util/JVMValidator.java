package com.belbeno.nexpose.util;

import com.belbeno.support.Support;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JVMValidator
{
    private static Boolean ms_jreUpToDate = null;
    /**
     * For "_jvm1.7.0_51", group 1 is "1.7.0_51", and groups 2, 3 and 4 are 7, 0 and 51.
     */
    private static final Pattern JVM_DIR_NAME_PATTERN = Pattern.compile("_jvm(\\d+.(\\d+).(\\d+)_(\\d+))");

    /**
     * Validates the JVM's graphics environment by loading a font and creating graphics for a BufferedImage.
     * Exits with 0 on success and 1 on failure.
     */
    public static void main(String[] args)
    {
        // Any Throwable, including errors raised while loading graphics, becomes exit code 1.
        try
        {
            Support support = new Support();
            support.logOSInfo();
            System.out.println("Checking graphics environment...");

            // Load standard fonts manually
            Font font = new Font("sansserif", Font.PLAIN, 10);

            // Try creating a BufferedImage to render a graphic - may result in a warning, but should succeed.
            BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = image.createGraphics();

            System.out.println("OK");
            System.exit(0);
        }
        catch (Throwable e)
        {
            System.err.println("JVM validation failed: " + e.toString());
            System.exit(1);
        }
    }
    
    /**
     * Checks the running JRE against the latest JVM directory in the parent of the given root
     * and provides a true/false response. The result is cached after the first call.
     */
    public static boolean isJREUpToDate(File rootDir)
    {
        // The first result is cached for the whole JVM. Later calls ignore rootDir, even a null or
        // different one.
        if (ms_jreUpToDate != null)
        {
            return ms_jreUpToDate;
        }

        if (rootDir == null)
        {
            throw new IllegalArgumentException("The root directory cannot be null");
        }

        if (!rootDir.isDirectory())
        {
            throw new IllegalArgumentException("The root directory must be a directory");
        }

        // JVM directories are looked for next to rootDir, in its parent directory.
        String latestJREVersion = getLatestJREVersion(rootDir.getParentFile());

        // If no JVM directory is found, the JRE is treated as up to date. Otherwise java.version
        // must equal the newest directory's version string exactly.
        ms_jreUpToDate = (latestJREVersion == null) || (System.getProperty("java.version").equals(latestJREVersion));

        return ms_jreUpToDate;
    }

    /**
     * Returns the latest nexpose packaged JVM version in a directory.
     * Expects JVM dirs to have a naming convention of _jvm<JAVA_VERSION>,
     * such as _jvm1.7.0_51.
     */
    protected static String getLatestJREVersion(File root)
    {
        int maxMajorVersion = -1;
        int maxMinorVersion = -1;
        int maxIncrVersion = -1;
        String maxVersionDir = null;

        int major;
        int minor;
        int incr;

        for (File file : root.listFiles())
        {
            if (!file.isDirectory())
            {
                continue;
            }

            Matcher matcher = JVM_DIR_NAME_PATTERN.matcher(file.getName());

            // Names that do not match the pattern are skipped. The leading number, 1 in
            // "1.7.0_51", is never compared.
            if (matcher.matches())
            {
                major = Integer.parseInt(matcher.group(2));
                minor = Integer.parseInt(matcher.group(3));
                incr = Integer.parseInt(matcher.group(4));

                // Directories are compared on the second number, then the third, then the fourth.
                // On a full tie the first one listed is kept.
                if (major > maxMajorVersion)
                {
                    maxVersionDir = matcher.group(1);
                    maxMajorVersion = major;
                    maxMinorVersion = minor;
                    maxIncrVersion = incr;
                }
                else if (major == maxMajorVersion)
                {
                    if (minor > maxMinorVersion)
                    {
                        maxVersionDir = matcher.group(1);
                        maxMinorVersion = minor;
                        maxIncrVersion = incr;
                    }
                    else if (minor == maxMinorVersion)
                    {
                        if (incr > maxIncrVersion)
                        {
                            maxVersionDir = matcher.group(1);
                            maxIncrVersion = incr;
                        }
                    }
                }
            }
        }

        // Returns null when no directory matches.
        return maxVersionDir;
    }
}
