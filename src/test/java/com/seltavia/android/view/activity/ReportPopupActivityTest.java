package com.seltavia.android.view.activity;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.R;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.model.Contact;
import com.seltavia.android.network.api.area.AreaApi;
import com.seltavia.android.network.api.comment.CommentApi;
import com.seltavia.android.view.activity.ReportPopupActivity.ReportType;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportPopupActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();
    ReportPopupActivity popup;

    ReportPopupActivity open(String extra, Serializable item, boolean admin) {
        Intent intent = new Intent(app, ReportPopupActivity.class).putExtra(extra, item).putExtra("is_admin", admin);
        return popup = Robolectric.buildActivity(ReportPopupActivity.class, intent).setup().get();
    }

    /** Sends the report with the review; gives the message handed back, null while the popup stays open. */
    String send(String review) throws Exception {
        ((EditText) popup.findViewById(R.id.et_optional_review)).setText(review);
        popup.findViewById(R.id.fab).performClick();
        Launch.run(1000);
        if (!popup.isFinishing()) return null;
        assertEquals(2345, shadowOf(popup).getResultCode());
        return shadowOf(popup).getResultIntent().getStringExtra("msg");
    }

    @Test
    public void aPostIsReportedWithTheTypeChosenAndTheReview() throws Exception {
        new Backend.User(app);
        ChatInfo post = new ChatInfo();
        post.setChatId(Backend.post("Cheap watches", Backend.place()));
        open("Campaign", post, false);
        assertEquals(null, send(""));            // one's own post: the backend refuses, the popup stays

        new Backend.User(app);
        open("Campaign", post, false);
        assertEquals(ReportType.REPORT_INCORRECT, popup.reportType);
        int[] buttons = {R.id.radioButtonSpam, R.id.radioButtonProfanity, R.id.radioButtonPrivacyHarassment, R.id.radioButtonIncorrect};
        ReportType[] types = {ReportType.REPORT_SPAM, ReportType.REPORT_PROFANITY, ReportType.REPORT_PRVACY_HARASSMENT, ReportType.REPORT_INCORRECT};
        for (int i = 0; i < buttons.length; i++) {
            popup.findViewById(buttons[i]).performClick();
            assertEquals(types[i], popup.reportType);
        }
        popup.findViewById(R.id.radioButtonSpam).performClick();
        assertEquals("Thank you, the post has been reported.", send("Selling fakes"));
    }

    @Test
    public void aCommentIsReportedByAUserAndStruckByTheAdmin() throws Exception {
        double[] place = Backend.place();
        Backend.User admin = new Backend.User(app);
        Backend.call(cb -> new AreaApi(app).submitGeo(Backend.enclosure("Square", place), cb));
        String slug = Backend.post("Square cleanup", place);
        new Backend.User(app);
        Contact first = comment(slug, "Rude words"), second = comment(slug, "More rude words");

        new Backend.User(app);
        open("Comment", first, true);
        assertEquals(null, send(""));            // not the enclosure's admin
        open("Comment", first, false);
        assertEquals("Thank you, the comment has been reported.", send("Insults"));
        admin.use();
        open("Comment", second, true);
        popup.findViewById(R.id.radioButtonProfanity).performClick();
        assertEquals("The comment has been struck.", send(""));
    }

    Contact comment(String slug, String text) throws Exception {
        Contact comment = new Contact();
        comment.setCampaignSlug(slug);
        comment.setCommentSlug(((JSONObject) Backend.call(cb -> new CommentApi(app).addComment(slug, text, cb))).getString("cmt_slug"));
        return comment;
    }
}
