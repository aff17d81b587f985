/*
 * Writes one access-log line per request and keeps an anonymized session ID for that line.
 * doFilterInternal binds a fresh per-thread AccessLogContext and runs the rest of the chain, where
 * AccessLogContextAuthenticationFilter records the tokens. It then stamps the end time, builds the
 * log fields from the context, request and response, and clears the context. As an application
 * event listener it stores the SessionAnonymizer result on a session when the session is created
 * or its ID changes. requestContext reads that attribute back and logs it in place of the raw
 * session ID.
 */
package com.belbeno.nexpose.nsc.web.filter.access;

import com.belbeno.contracts.Contracts;
import com.belbeno.logging.LogContext;
import com.belbeno.nex.system.auth.UserManagerAuthenticationToken;
import com.belbeno.nexpose.nsc.web.security.SessionAnonymizer;
import com.belbeno.spring.security.session.HttpSessionIDChangeEvent;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.session.SessionDestroyedEvent;
import org.springframework.security.web.session.HttpSessionCreatedEvent;
import org.springframework.security.web.session.HttpSessionDestroyedEvent;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.WebUtils;

import static com.belbeno.logging.LogContext.context;
import static com.belbeno.logging.LogMessageBuilder.log;

/**
 * This filter is responsible for logging each handled request to the access log.  It also keeps an
 * anonymized hash of the session ID on each session, which is logged in place of the session ID.
 */
public class AccessLogFilter extends OncePerRequestFilter implements ApplicationListener<ApplicationEvent>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AccessLogFilter.class);
    /**
     * Session attribute key, prefixed with the class name so it does not collide with other
     * session attributes.
     */
    private static final String SESSION_HASH_ATTRIBUTE_NAME = AccessLogFilter.class.getName() + ".SESSION_HASH";

    private final SessionAnonymizer m_sessionAnonymizer;

    public AccessLogFilter(final SessionAnonymizer anonymizer)
    {
        m_sessionAnonymizer = Contracts.nonNullValue(anonymizer, "session anonymizer");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException
    {
        // Replaces any context left on this thread; filters that record into the context must run
        // inside this filter's chain, or their data is discarded here.
        final AccessLogContextHolder.AccessLogContext context = AccessLogContextHolder.newContext();
        try
        {
            if (chain != null)
            {
                chain.doFilter(request, response);
            }

            // Only reached when the chain returns normally; if the chain throws, no access line is
            // written, but the finally block still unbinds the context.
            context.finish();
            LOGGER.info(log("Request handled.").withDuration(context.started(), context.finished()).with(requestContext(context, request, response)));
        }
        finally
        {
            // Unbinding keeps a pooled thread from carrying this request's tokens and timing into
            // the next request it serves.
            AccessLogContextHolder.clearContext();
        }
    }

    @Override
    public void onApplicationEvent(final ApplicationEvent event)
    {
        // The hash is computed when the session is created and recomputed when its ID changes, so
        // the logged value follows the current session ID.
        if (event instanceof HttpSessionCreatedEvent)
        {
            HttpSession session = ((HttpSessionCreatedEvent)event).getSession();
            session.setAttribute(SESSION_HASH_ATTRIBUTE_NAME, m_sessionAnonymizer.anonymize(session.getId()));
        }
        else if (event instanceof HttpSessionIDChangeEvent)
        {
            HttpSession session = ((HttpSessionIDChangeEvent)event).getSession();
            session.setAttribute(SESSION_HASH_ATTRIBUTE_NAME, m_sessionAnonymizer.anonymize(session.getId()));
        }
        else if (event instanceof SessionDestroyedEvent)
        {
            HttpSession session = ((HttpSessionDestroyedEvent)event).getSession();
            session.removeAttribute(SESSION_HASH_ATTRIBUTE_NAME);
        }
    }

    private static LogContext[] requestContext(final AccessLogContextHolder.AccessLogContext context, final HttpServletRequest request, final HttpServletResponse response)
    {
        UserManagerAuthenticationToken preToken = context.preToken();
        UserManagerAuthenticationToken postToken = context.token();
        // Tokens that differ before and after the chain mean authentication happened during this
        // request; Objects.equals treats two nulls as equal, so those count as no change.
        boolean sessionChange = !Objects.equals(preToken, postToken);
        String handler = context.handler();

        String authHeader = request.getHeader(HttpHeaders.AUTHORIZATION);
        String authType;
        // Chosen in order: a token change gives "XML API Session"; otherwise a missing
        // Authorization header gives "Anonymous" or "Cookie", depending on whether a token exists;
        // otherwise the header's scheme prefix picks Basic, Digest or Unknown. For example, a null
        // pre-token with a set post-token gives "XML API Session".
        if (sessionChange)
        {
            authType = "XML API Session";
        }
        else
        {
            if (authHeader == null)
            {
                authType = postToken == null ? "Anonymous" : "Cookie";
            }
            else
            {
                // The prefix match is case-sensitive and needs the trailing space, so a header
                // beginning "basic " falls through to Unknown.
                if (authHeader.startsWith("Basic "))
                {
                    authType = "Basic";
                }
                else if (authHeader.startsWith("Digest "))
                {
                    authType = "Digest";
                }
                else
                {
                    authType = "Unknown";
                }
            }
        }

        String referer = request.getHeader(HttpHeaders.REFERER);
        String userAgent = request.getHeader(HttpHeaders.USER_AGENT);
        return new LogContext[]{
                context("Method", request.getMethod()),
                context("URI", request.getRequestURI()),
                handler == null ? null : context("Handler", handler),
                context("Protocol", request.getProtocol()),
                context("IP", request.getRemoteAddr()),
                context("Port", request.getRemotePort()),
                context("Referer", referer == null ? "<none>" : referer),
                context("User-Agent", userAgent == null ? "<none>" : userAgent),
                context("Authentication", authType),
                context("Principal", postToken == null ? "<none>" : postToken.getPrincipal()),
                context("Session", WebUtils.getSessionAttribute(request, SESSION_HASH_ATTRIBUTE_NAME)),
                context("Silo ID", postToken == null ? "<none>" : postToken.getSiloID()),
                context("User ID", postToken == null ? "<none>" : postToken.getUserID()),
                context("Status", response.getStatus())
        };
    }
}
