package com.localytics.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmTaskService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayServicesUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Bundle extras = new Bundle();

    @Before
    public void declareTheTaskService() {
        ServiceInfo service = new ServiceInfo();
        service.name = UploadTaskService.class.getName();
        service.packageName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        extras.putString("campaign", "7");
    }

    @Test
    public void withoutPlayServicesNothingIsScheduledOrCancelled() {
        PlayServicesUtils.scheduleBackgroundTask(app, UploadTaskService.class, "upload", 0, extras);
        PlayServicesUtils.cancelBackgroundTask(app, "upload", UploadTaskService.class);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void withPlayServicesTheOneoffTaskIsScheduledAndCancelled() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);

        PlayServicesUtils.scheduleBackgroundTask(app, UploadTaskService.class, "upload", 0, extras);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UploadTaskService.class.getName(), started.getComponent().getClassName());
        assertEquals("upload", started.getStringExtra("tag"));
        assertEquals("7", started.getStringExtra("campaign"));

        PlayServicesUtils.cancelBackgroundTask(app, "upload", UploadTaskService.class);
        assertEquals(UploadTaskService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}

class UploadTaskService extends GcmTaskService {
}
