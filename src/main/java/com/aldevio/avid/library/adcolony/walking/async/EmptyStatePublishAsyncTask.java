package com.aldevio.avid.library.adcolony.walking.async;

import com.aldevio.avid.library.adcolony.registration.AvidAdSessionRegistry;
import com.aldevio.avid.library.adcolony.session.internal.InternalAvidAdSession;
import com.aldevio.avid.library.adcolony.utils.AvidJSONUtil;
import com.aldevio.avid.library.adcolony.utils.AvidStringUtil;

import java.util.HashSet;

import org.json.JSONObject;

public final class EmptyStatePublishAsyncTask extends AbstractAvidPublishAsyncTask {
    public EmptyStatePublishAsyncTask(AvidAsyncTask.TaskListener listener, AvidAdSessionRegistry avidAdSessionRegistry, HashSet<String> sessionIds, JSONObject state, double d) {
        super(listener, avidAdSessionRegistry, sessionIds, state, d);
    }

    @Override
    protected final void onPostExecute(String result) {
        for (InternalAvidAdSession internalAvidAdSession : this.adSessionRegistry.getInternalAvidAdSessions()) {
            if (this.sessionIds.contains(internalAvidAdSession.getAvidAdSessionId())) {
                internalAvidAdSession.publishEmptyNativeViewStateCommand(result, this.timestamp);
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected final String doInBackground(Object[] params) {
        return AvidStringUtil.prepareForCommand(AvidJSONUtil.getTreeJSONObject(this.state, this.timestamp).toString());
    }
}
