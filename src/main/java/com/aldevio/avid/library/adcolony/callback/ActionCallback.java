package com.aldevio.avid.library.adcolony.callback;

public interface ActionCallback {
    void invoke();
}
