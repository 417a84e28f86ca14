package com.aldevio.avid.library.adcolony.walking.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.aldevio.avid.library.adcolony.registration.AvidAdSessionRegistry;
import com.aldevio.avid.library.adcolony.session.internal.InternalAvidAdSession;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeStatePublishAsyncTaskTest {
    private static final String TREE = JSONObject.quote("{\"timestamp\":12,\"rootView\":{\"id\":\"root\"}}");
    private JSONObject previous;

    private final AvidAsyncTask.TaskListener provider = new AvidAsyncTask.TaskListener() {
        public JSONObject getPreviousState() { return previous; }
        public void setPreviousState(JSONObject state) { previous = state; }
    };

    private String publish(JSONObject state) throws Exception {
        return new NativeStatePublishAsyncTask(provider, new AvidAdSessionRegistry(), new HashSet<>(), state, 12.0).execute().get();
    }

    @Test
    public void publishesTheViewTreeOnlyWhenItChanged() throws Exception {
        JSONObject state = new JSONObject().put("id", "root");
        assertEquals(TREE, publish(state));
        assertNull(publish(new JSONObject().put("id", "root")));
    }

    @Test
    public void clearingForgetsThePreviousState() throws Exception {
        previous = new JSONObject().put("id", "root");
        new ClearPreviousStateAsyncTask(provider).execute().get();
        assertNull(previous);
    }

    @Test
    public void publishTasksSendTheirCommandToEveryRegisteredSessionTheyName() throws Exception {
        AvidAdSessionRegistry registry = new AvidAdSessionRegistry();
        WebView a = session(registry, "a"), b = session(registry, "b"), other = session(registry, "c");
        HashSet<String> ids = new HashSet<>(Arrays.asList("a", "b"));
        JSONObject state = new JSONObject().put("id", "root");

        new NativeStatePublishAsyncTask(provider, registry, ids, state, 12.0).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (WebView view : new WebView[] {a, b}) {
            assertEquals("if(window.avidbridge!==undefined){avidbridge.setNativeViewState(" + TREE + ")}",
                    shadowOf(view).getLastEvaluatedJavascript());
        }

        new EmptyStatePublishAsyncTask(provider, registry, ids, state, 12.0).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (WebView view : new WebView[] {a, b}) {
            assertEquals("if(window.avidbridge!==undefined){avidbridge.setNativeViewStateWithEmptyState(" + TREE + ")}",
                    shadowOf(view).getLastEvaluatedJavascript());
        }
        assertNull(shadowOf(other).getLastEvaluatedJavascript());
    }

    private static WebView session(AvidAdSessionRegistry registry, String id) {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        registry.registerAvidAdSession(new InternalAvidAdSession(id, view));
        return view;
    }
}
