package com.aldevio.avid.library.adcolony.walking.async;

import android.os.AsyncTask;

import org.json.JSONObject;

public abstract class AvidAsyncTask extends AsyncTask<Object, Void, String> {
    protected final TaskListener stateProvider;

    public AvidAsyncTask(TaskListener stateProvider) {
        this.stateProvider = stateProvider;
    }

    public interface TaskListener {
        JSONObject getPreviousState();

        void setPreviousState(JSONObject state);
    }
}
