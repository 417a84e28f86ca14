package com.aldevio.avid.library.adcolony.session.internal;

import android.webkit.WebView;

public class InternalAvidAdSession {
    private final String avidAdSessionId;
    private final WebView webView;

    public InternalAvidAdSession(String avidAdSessionId, WebView webView) {
        this.avidAdSessionId = avidAdSessionId;
        this.webView = webView;
    }

    public String getAvidAdSessionId() {
        return avidAdSessionId;
    }

    public void publishNativeViewStateCommand(String state, double timestamp) {
        callAvidBridge("setNativeViewState(" + state + ")");
    }

    public void publishEmptyNativeViewStateCommand(String state, double timestamp) {
        callAvidBridge("setNativeViewStateWithEmptyState(" + state + ")");
    }

    private void callAvidBridge(String command) {
        webView.evaluateJavascript("if(window.avidbridge!==undefined){avidbridge." + command + "}", null);
    }
}
