package com.aldevio.avid.library.adcolony.walking.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.aldevio.avid.library.adcolony.registration.AvidAdSessionRegistry;

import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeStatePublishAsyncTaskTest {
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
        assertEquals(JSONObject.quote("{\"timestamp\":12,\"rootView\":{\"id\":\"root\"}}"), publish(state));
        assertNull(publish(new JSONObject().put("id", "root")));
    }
}
