/*
 * Keeps one AccessLogContext per thread so that access-logging filters running on the same request
 * thread can share authentication tokens, timing and the handler name. AccessLogFilter calls
 * newContext before the rest of its chain and clearContext afterwards. Code inside that chain,
 * such as AccessLogContextAuthenticationFilter, reaches the same object through getContext, which
 * creates and binds one on demand if none is bound.
 */
package com.belbeno.nexpose.nsc.web.filter.access;

import com.belbeno.nex.system.auth.UserManagerAuthenticationToken;

/**
 * A utility class for access logging.  This class provides an {@link AccessLogContext} which is
 * used by access logging filters to pass information between each other.
 */
public class AccessLogContextHolder
{
    /**
     * Thread-bound storage, so each request thread sees only the context set on it.
     */
    private static final ThreadLocal<AccessLogContext> contextHolder = new ThreadLocal<>();

    public static AccessLogContext newContext()
    {
        // Removes any leftover context first, so the new one starts with empty tokens, no handler
        // and a fresh start time.
        clearContext();
        AccessLogContext context = new AccessLogContext();
        contextHolder.set(context);
        return context;
    }

    public static void clearContext()
    {
        contextHolder.remove();
    }

    public static AccessLogContext getContext()
    {
        AccessLogContext context = contextHolder.get();
        // Lazily creates and binds a context when none exists, so callers never get null and later
        // calls on this thread return the same instance.
        if (context == null)
        {
            context = new AccessLogContext();
            contextHolder.set(context);
        }

        return context;
    }

    public static class AccessLogContext
    {
        private UserManagerAuthenticationToken m_preHandleToken;
        private UserManagerAuthenticationToken m_postHandleToken;
        /**
         * Taken when the context is constructed, so newContext marks the start of the timed
         * interval.
         */
        private Long m_startTime = System.currentTimeMillis();
        private Long m_endTime;
        private String m_handler;

        public AccessLogContext handledBy(final String handler)
        {
            m_handler = handler;
            return this;
        }

        AccessLogContext()
        {
            // do not allow external instantiation
        }

        void preHandleAuthenticated(UserManagerAuthenticationToken token)
        {
            m_preHandleToken = token;
        }

        void postHandlerAuthenticated(UserManagerAuthenticationToken token)
        {
            m_postHandleToken = token;
        }

        long finish()
        {
            m_endTime = System.currentTimeMillis();
            return elapsed();
        }

        Long started()
        {
            return m_startTime;
        }

        Long finished()
        {
            return m_endTime;
        }

        String handler()
        {
            return m_handler;
        }

        UserManagerAuthenticationToken preToken()
        {
            return m_preHandleToken;
        }

        UserManagerAuthenticationToken token()
        {
            return m_postHandleToken;
        }

        private long elapsed()
        {
            // Returns -1 until finish has set the end time; otherwise, for example, start 1000 and
            // end 1250 give 250 milliseconds.
            if (m_endTime == null)
            {
                return -1;
            }

            return m_endTime - m_startTime;
        }
    }
}
