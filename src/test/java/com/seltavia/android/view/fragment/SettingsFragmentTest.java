package com.seltavia.android.view.fragment;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.util.SlugHandler;
import com.seltavia.android.view.activity.SettingsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.seltavia.android.view.activity.SplashActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** How many notifications a post bumped over pubsub brings up. */
    int notified() throws Exception {
        String slug = Backend.post("Bumped", Backend.place());
        notifications.cancelAll();
        Backend.call(cb -> new SlugHandler().handle(app, slug, cb));
        return shadowOf(notifications).size();
    }

    @Test
    public void postNotificationSwitchShowsItsStateAndIsHonoured() throws Exception {
        new Backend.User(app);
        Activity screen = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        assertTrue(shows(screen, "Notification for all posts is enabled."));
        assertEquals(1, notified());

        ListView list = screen.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(shows(screen, "Notification for all posts is disabled, except for the filtered ones."));
        assertFalse(Launch.texts(screen).contains("Notification for all posts is enabled."));
        assertEquals(0, notified());
    }
}
