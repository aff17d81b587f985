package com.belbeno.spring.security.session;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;

import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Publishes the creation and destruction of HTTP sessions, and the changes of their IDs, as
 * application events of the web application context.
 */
public class HttpSessionEventsPublisher extends HttpSessionEventPublisher implements HttpSessionIdListener {

    @Override
    public void sessionIdChanged(HttpSessionEvent event, String oldSessionId) {
        WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(event.getSession().getServletContext());
        if (context != null) {
            context.publishEvent(new HttpSessionIDChangeEvent(event.getSession(), oldSessionId));
        }
    }
}
