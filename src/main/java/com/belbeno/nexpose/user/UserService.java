package com.belbeno.nexpose.user;

import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.admin.ThemeType;

import java.util.Locale;

/**
 * Looks up the console's users and their preferences.
 */
public class UserService
{
    /** The theme of a user who has not chosen one. */
    public static final ThemeType DEFAULT_THEME_TYPE = ThemeType.LIGHT;

    private UserRepository m_userRepository;
    private ILocaleProvider m_localeProvider;

    public void setUserRepository(UserRepository userRepository)
    {
        m_userRepository = userRepository;
    }

    public void setLocaleProvider(ILocaleProvider localeProvider)
    {
        m_localeProvider = localeProvider;
    }

    /**
     * @return the user with the name, or null when there is none.
     */
    public AppUser getUser(String userName)
    {
        return m_userRepository.getUser(userName);
    }

    /**
     * @return the locale of the user of the current request; the default locale when none is known.
     */
    public Locale getUserLocale()
    {
        Locale locale = (m_localeProvider == null) ? null : m_localeProvider.getLocale();
        return (locale == null) ? ILocaleProvider.DEFAULT_LOCALE : locale;
    }
}
