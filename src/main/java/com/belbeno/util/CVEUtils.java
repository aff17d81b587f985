package com.belbeno.util;

import java.util.regex.Pattern;

/**
 * CVE name helpers.
 */
public final class CVEUtils
{
    /** "CVE-", a year of four digits, "-" and a sequence of four or more digits. */
    private static final Pattern CVE_NAME = Pattern.compile("CVE-\\d{4}-\\d{4,}");

    /**
     * Tells whether the name is a well-formed CVE name such as "CVE-2014-0160".
     */
    public static boolean isValidCVE(String name)
    {
        return name != null && CVE_NAME.matcher(name).matches();
    }

    private CVEUtils()
    {
    }
}
