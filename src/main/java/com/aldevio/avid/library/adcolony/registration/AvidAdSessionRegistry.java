package com.aldevio.avid.library.adcolony.registration;

import com.aldevio.avid.library.adcolony.session.internal.InternalAvidAdSession;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AvidAdSessionRegistry {
    private final Map<String, InternalAvidAdSession> sessions = new LinkedHashMap<>();

    public Collection<InternalAvidAdSession> getInternalAvidAdSessions() {
        return sessions.values();
    }

    public void registerAvidAdSession(InternalAvidAdSession session) {
        sessions.put(session.getAvidAdSessionId(), session);
    }
}
