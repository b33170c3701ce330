package com.seltavia.android.view.fragment.user_interaction;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.R;
import com.seltavia.android.network.api.comment.CommentApi;
import com.seltavia.android.view.activity.CommentPopupActivityTest;
import com.seltavia.android.view.activity.HomeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationLinearFragmentTest {

    Application app = RuntimeEnvironment.getApplication();
    Backend.User ann, bob, cy;
    String slug, nice;

    /** Bob comments on Ann's post; Cy mentions both of them there. */
    @Before
    public void setUp() throws Exception {
        Backend.start();
        ann = CommentPopupActivityTest.user("Ann", "Lee");
        slug = Backend.post("Pothole", Backend.place());
        bob = CommentPopupActivityTest.user("Bob", "Ray");
        nice = comment("Nice");
        cy = CommentPopupActivityTest.user("Cy", "Dee");
        comment("@[[" + ann.uname + "][Ann Lee]] @[[" + bob.uname + "][Bob Ray]] agreed");
    }

    String comment(String text) throws Exception {
        return ((JSONObject) Backend.call(cb -> new CommentApi(app).addComment(slug, text, cb))).getString("cmt_slug");
    }

    /** The home screen's menu item, as a user picks it; gives the screen showing the entries. */
    Activity pick(int item) throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Launch.run(500);
        while (shadowOf(home).getNextStartedActivity() != null) ;   // what the feed opened
        shadowOf(home).clickMenuItem(item);
        Launch.run(1000);
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? home : Launch.follow(next, 1000);
    }

    /** Taps the entry that reads so; gives the comments screen it leads to, through the post's details. */
    Activity open(Activity screen, String entry) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvInteractionDescription)).getText().toString().equals(entry)) row.performClick();
        }
        return Launch.follow(shadowOf(screen).getNextStartedActivity(), 1000);
    }

    @Test
    public void notificationsReadAsCommentsAndRepliesAndOpenTheComment() throws Exception {
        ann.use();
        Activity home = pick(R.id.action_notifications);
        List<String> texts = Launch.texts(home);
        assertTrue(texts.toString(), texts.contains("Cy Dee replied to your comment on your post."));
        assertTrue(texts.contains("Bob Ray commented on your post."));

        Activity comments = open(home, "Bob Ray commented on your post.");
        assertTrue(CommentPopupActivityTest.row(comments, "Nice").isSelected());

        bob.use();
        assertTrue(Launch.texts(pick(R.id.action_notifications)).contains("Cy Dee replied to your comment on Ann Lee's post."));
    }

    @Test
    public void activitiesReadAsOnesOwnCommentsAndReplies() throws Exception {
        CommentPopupActivityTest.user("Dan", "Fry");
        assertTrue(Launch.texts(pick(R.id.action_user_activity)).contains("You may not have any recent activities."));

        cy.use();
        Activity activity = pick(R.id.action_user_activity);
        List<String> texts = Launch.texts(activity);
        assertTrue(texts.toString(), texts.contains("You replied to Ann Lee and 1 other on Ann Lee's post."));

        bob.use();
        activity = pick(R.id.action_user_activity);
        assertTrue(Launch.texts(activity).contains("You commented on Ann Lee's post."));
        assertTrue(CommentPopupActivityTest.row(open(activity, "You commented on Ann Lee's post."), "Nice").isSelected());

        ann.use();
        comment("@[[" + bob.uname + "][Bob Ray]] fixed");
        assertTrue(Launch.texts(pick(R.id.action_user_activity)).contains("You replied to Bob Ray on your post."));
    }
}
