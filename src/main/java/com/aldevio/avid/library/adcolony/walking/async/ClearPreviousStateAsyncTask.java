package com.aldevio.avid.library.adcolony.walking.async;

public final class ClearPreviousStateAsyncTask extends AvidAsyncTask {
    public ClearPreviousStateAsyncTask(AvidAsyncTask.TaskListener listener) {
        super(listener);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        this.stateProvider.setPreviousState(null);
        return null;
    }
}
