package com.aldevio.avid.library.adcolony.walking.async;

public final class ClearPreviousStateAsyncTask extends AvidAsyncTask {
    public ClearPreviousStateAsyncTask(AvidAsyncTask.TaskListener listener) {
        super(listener);
    }

    @Override
    protected final String doInBackground(Object[] params) {
        this.stateProvider.setPreviousState(null);
        return null;
    }
}
