package com.seltavia.android.util;

import android.app.Application;
import android.content.Intent;

import com.seltavia.android.Launch;
import com.seltavia.android.service.AppService;
import com.seltavia.android.service.ChatServer;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        ChatServer.reset();
    }

    @Test
    public void scheduledOnRebootAndWhenAppServiceStopsItBringsAppServiceBackUp() throws Exception {
        // the manifest's start-up provider, which Android creates as the app starts, sets WorkManager up
        Robolectric.setupContentProvider(InitializationProvider.class, "com.seltavia.android.androidx-startup");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Robolectric.buildService(AppService.class).create().destroy();
        Launch.run(500);
        assertEquals(2, WorkManager.getInstance(app).getWorkInfosByTag("RemoteWorker").get().size());

        ChatServer.account("Ada", "Lovelace");
        // WorkManager runs it once the network is there
        assertEquals(ListenableWorker.Result.success(), new RemoteConnectionWorker(app, new WorkerParameters(
                UUID.randomUUID(), Data.EMPTY, Collections.emptyList(), null, 0, null, null, null, null, null)).doWork());
        Intent start = shadowOf(app).getNextStartedService();
        AppService service = Robolectric.buildService(AppService.class, start).create().startCommand(0, 1).get();
        Launch.run(1500);

        assertTrue(service.getConnection().isAuthenticated());
    }
}
