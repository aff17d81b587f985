/*
 * Lists the UI themes, each tied to the stylesheet path that getFilePath returns.
 */
package com.belbeno.nexpose.admin;

import java.util.Arrays;
import java.util.List;

public enum ThemeType {
    DARK("/style/nexpose-dark.min.css"),
    LIGHT("/style/nexpose-light.min.css");

    private String m_cssFilePath;

    private ThemeType(String cssFilePath) {
        m_cssFilePath = cssFilePath;
    }

    /**
     * Matches the exact, case-sensitive constant name. "DARK" returns DARK, while "dark" or null
     * returns null.
     */
    public static ThemeType toEnum(String themeEnumString) {
        for (ThemeType theme : ThemeType.values()) {
            if (theme.name().equals(themeEnumString)) {
                return theme;
            }
        }
        return null;
    }
    
    /**
     * A constant added to the enum appears here only if it is also added to this list.
     */
    public static List<ThemeType> getAvailableTypes(){
        return Arrays.asList(ThemeType.DARK, ThemeType.LIGHT);
    }

    public String getFilePath() {
        return m_cssFilePath;
    }
}
