package com.aldevio.avid.library.adcolony.walking.async;

import android.text.TextUtils;

import com.aldevio.avid.library.adcolony.registration.AvidAdSessionRegistry;
import com.aldevio.avid.library.adcolony.session.internal.InternalAvidAdSession;
import com.aldevio.avid.library.adcolony.utils.AvidJSONUtil;
import com.aldevio.avid.library.adcolony.utils.AvidStringUtil;

import java.util.HashSet;

import org.json.JSONObject;

public final class NativeStatePublishAsyncTask extends AbstractAvidPublishAsyncTask {
    public NativeStatePublishAsyncTask(AvidAsyncTask.TaskListener listener, AvidAdSessionRegistry avidAdSessionRegistry, HashSet<String> sessionIds, JSONObject state, double d) {
        super(listener, avidAdSessionRegistry, sessionIds, state, d);
    }

    @Override
    protected final void onPostExecute(String result) {
        if (!TextUtils.isEmpty(result)) {
            for (InternalAvidAdSession internalAvidAdSession : this.adSessionRegistry.getInternalAvidAdSessions()) {
                if (this.sessionIds.contains(internalAvidAdSession.getAvidAdSessionId())) {
                    internalAvidAdSession.publishNativeViewStateCommand(result, this.timestamp);
                }
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected final String doInBackground(Object[] params) {
        // Nothing to publish when the state has not changed since the last run
        if (AvidJSONUtil.equalStates(this.state, this.stateProvider.getPreviousState())) {
            return null;
        }
        this.stateProvider.setPreviousState(this.state);
        return AvidStringUtil.prepareForCommand(AvidJSONUtil.getTreeJSONObject(this.state, this.timestamp).toString());
    }
}
