package com.aldevio.avid.library.adcolony.walking.async;

import com.aldevio.avid.library.adcolony.registration.AvidAdSessionRegistry;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class AbstractAvidPublishAsyncTask extends AvidAsyncTask {
    protected final AvidAdSessionRegistry adSessionRegistry;
    protected final HashSet<String> sessionIds;
    protected final JSONObject state;
    protected final double timestamp;

    public AbstractAvidPublishAsyncTask(AvidAsyncTask.TaskListener listener, AvidAdSessionRegistry adSessionRegistry, HashSet<String> sessionIds, JSONObject state, double timestamp) {
        super(listener);
        this.adSessionRegistry = adSessionRegistry;
        this.sessionIds = sessionIds;
        this.state = state;
        this.timestamp = timestamp;
    }
}
