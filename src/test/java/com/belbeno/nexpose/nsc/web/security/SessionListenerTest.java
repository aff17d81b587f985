package com.belbeno.nexpose.nsc.web.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;
import com.belbeno.nexpose.events.domain.UserEvent;
import com.belbeno.usermanage.PrincipalUser;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.springframework.security.web.session.HttpSessionCreatedEvent;
import org.springframework.security.web.session.HttpSessionDestroyedEvent;

import com.google.common.eventbus.EventBus;

/**
 * The console's rules for the sessions of its users: a user who is disabled or removed loses every
 * open session at once, other users keep theirs, and a session that ends closes what it held.
 */
class SessionListenerTest
{
    private final List<String> m_invalidated = new ArrayList<>();

    private HttpSession session(String id, Map<String, Object> attributes)
    {
        return (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
            (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getId":
                        return id;
                    case "invalidate":
                        return m_invalidated.add(id) ? null : null;
                    case "getAttributeNames":
                        return Collections.enumeration(attributes.keySet());
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "hashCode":
                        return id.hashCode();
                    case "equals":
                        return proxy == args[0];
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    private static AppUser user(String login, boolean disabled)
    {
        AppUser user = new AppUser();
        user.setLoginName(login);
        user.setDisabled(disabled);
        return user;
    }

    @Test
    void disablingOrRemovingAUserEndsItsSessions()
    {
        SessionAnonymizer anonymizer = new SessionAnonymizer();
        AnonymizingSessionRegistry registry = new AnonymizingSessionRegistry(anonymizer);
        EventBus events = new EventBus();
        SessionListener listener = new SessionListener(registry, events);
        for (String id : List.of("S1", "S2", "S3"))
            registry.onApplicationEvent(new HttpSessionCreatedEvent(session(id, Map.of())));
        registry.registerNewSession("S1", new PrincipalUser("jdoe", "Builtin Users", "jdoe@example.com", false));
        registry.registerNewSession("S2", new PrincipalUser("jdoe"));
        registry.registerNewSession("S3", new PrincipalUser("asmith"));

        // an update that leaves the user enabled ends nothing
        events.post(new UserEvent(SiloID.DEFAULT_SILO_ID, null, user("jdoe", false), NexposeDomainSiloEventAction.UPDATED));
        assertTrue(m_invalidated.isEmpty());

        events.post(new UserEvent(SiloID.DEFAULT_SILO_ID, null, user("jdoe", true), NexposeDomainSiloEventAction.UPDATED));
        m_invalidated.sort(null);
        assertEquals(List.of("S1", "S2"), m_invalidated);

        listener.userRemoved("asmith");
        assertEquals(List.of("S1", "S2", "S3"), m_invalidated);

        // an ended session leaves the registry and its anonymized name is forgotten
        String anonymized = anonymizer.anonymize("S3");
        assertEquals(anonymized, anonymizer.anonymize("S3"));
        registry.onApplicationEvent(new HttpSessionDestroyedEvent(session("S3", Map.of())));
        assertNull(registry.getSession("S3"));
        assertNull(registry.getSessionInformation("S3"));
        assertNotEquals(anonymized, anonymizer.anonymize("S3"));
    }

    @Test
    void anEndingSessionClosesWhatItHolds()
    {
        List<String> closed = new ArrayList<>();
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("export", (AutoCloseable) () -> closed.add("export"));
        attributes.put("broken", (AutoCloseable) () -> { throw new IllegalStateException("already closed"); });
        attributes.put("report", (AutoCloseable) () -> closed.add("report"));
        attributes.put("nexpose.user.id", 3);

        new SessionListener(new AnonymizingSessionRegistry(new SessionAnonymizer()), new EventBus())
            .onApplicationEvent(new HttpSessionDestroyedEvent(session("S9", attributes)));

        closed.sort(null);
        assertEquals(List.of("export", "report"), closed);
    }
}
