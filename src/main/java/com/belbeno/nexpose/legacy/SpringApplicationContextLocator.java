package com.belbeno.nexpose.legacy;

import org.springframework.context.ApplicationContext;

/**
 * Holds the console's root Spring application context for code that is not itself a bean. The web
 * configuration publishes the context as soon as it is created.
 */
public final class SpringApplicationContextLocator
{
    private static volatile ApplicationContext ms_applicationContext;

    private SpringApplicationContextLocator()
    {
    }

    /**
     * Publishes the root application context.
     */
    public static void setApplicationContext(ApplicationContext context)
    {
        ms_applicationContext = context;
    }

    /**
     * @return whether the root application context has been published.
     */
    public static boolean isApplicationContextAvailable()
    {
        return ms_applicationContext != null;
    }

    /**
     * @return the root application context.
     * @throws IllegalStateException if no context has been published yet.
     */
    public static ApplicationContext getApplicationContext()
    {
        ApplicationContext context = ms_applicationContext;
        if (context == null)
            throw new IllegalStateException("The application context is not available yet.");
        return context;
    }
}
