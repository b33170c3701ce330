package com.seltavia.android.view.activity;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.R;
import com.seltavia.android.adapter.ItemListAdapter;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.ConnectionStateListener.ConnectionState;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.model.Contact;
import com.seltavia.android.network.api.area.AreaApi;
import com.seltavia.android.network.api.comment.CommentApi;
import com.seltavia.android.util.ApiClient;
import com.seltavia.android.util.span.MentionSpan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentPopupActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();

    /** A signed-up user with a name, as UserProfileActivity names one. */
    public static Backend.User user(String first, String last) throws Exception {
        Backend.User user = new Backend.User(RuntimeEnvironment.getApplication());
        Map<String, String> name = new HashMap<>();
        name.put("first_name", first);
        name.put("last_name", last);
        Backend.call(cb -> ApiClient.sendRequest(Request.Method.POST, ApiUrls.userNameUrl, name, cb));
        return user;
    }

    String comment(String slug, String text) throws Exception {
        return ((JSONObject) Backend.call(cb -> new CommentApi(app).addComment(slug, text, cb))).getString("cmt_slug");
    }

    JSONArray stored(String slug) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("slug", slug);
        return ((JSONObject) Backend.call(cb -> ApiClient.sendRequest(Request.Method.GET, ApiUrls.commentUrl, params, cb))).getJSONArray("comments");
    }

    /** The popup as DetailsActivity's comment button opens it: the post, and the comment a notification points at. */
    Activity open(String slug, String cmtSlug) throws Exception {
        ChatInfo campaign = new ChatInfo();
        campaign.setChatId(slug);
        Intent intent = new Intent(app, CommentPopupActivity.class).putExtra("Campaign", (Serializable) campaign);
        if (cmtSlug != null) {
            Contact comment = new Contact();
            comment.setCommentSlug(cmtSlug);
            intent.putExtra("Comment", (Serializable) comment).putExtra("load_comment", true);
        }
        Activity popup = Robolectric.buildActivity(CommentPopupActivity.class, intent).setup().get();
        Launch.run(1000);
        return popup;
    }

    /** The screen the popup relaunched itself as. */
    static Activity relaunched(Activity popup) throws Exception {
        assertTrue(popup.isFinishing());
        return Launch.follow(shadowOf(popup).getNextStartedActivity(), 1000);
    }

    public static View row(Activity popup, String text) {
        RecyclerView list = popup.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvComment)).getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.run(100);
    }

    @Test
    public void replyMentionsTheCommenterAndTheCommentIsPostedAndListed() throws Exception {
        Backend.User ann = user("Ann", "Lee");
        String slug = Backend.post("Pothole", Backend.place());
        comment(slug, "Reported it");
        user("Bob", "Ray");
        Activity popup = open(slug, null);
        assertTrue(Launch.texts(popup).containsAll(Arrays.asList("Ann Lee", "Reported it")));

        row(popup, "Reported it").findViewById(R.id.imgBtnReplyComment).performClick();
        EditText text = popup.findViewById(R.id.etCommentText);
        text.append("thanks");
        assertEquals("Ann Lee thanks", text.getText().toString());
        assertEquals(ann.uname, text.getText().getSpans(0, 7, MentionSpan.class)[0].getMention().getId());
        popup.findViewById(R.id.fab).performClick();
        Launch.run(500);

        assertEquals("@[[" + ann.uname + "][Ann Lee]] thanks", stored(slug).getJSONObject(0).getString("comment"));
        Activity reloaded = relaunched(popup);
        View mine = row(reloaded, "Ann Lee thanks");
        assertTrue(Launch.texts(reloaded).contains("Bob Ray"));
        assertEquals(1, ((Spanned) ((TextView) mine.findViewById(R.id.tvComment)).getText()).getSpans(0, 7, MentionSpan.class).length);

        text = reloaded.findViewById(R.id.etCommentText);
        text.append("also");
        row(reloaded, "Reported it").findViewById(R.id.imgBtnReplyComment).performClick();
        text.getText().delete(text.length() - 1, text.length());   // the mention ends the text
        reloaded.findViewById(R.id.fab).performClick();
        Launch.run(500);
        assertEquals("also @[[" + ann.uname + "][Ann Lee]]", stored(slug).getJSONObject(0).getString("comment"));
    }

    @Test
    public void commentFromANotificationIsHighlighted() throws Exception {
        user("Ann", "Lee");
        String slug = Backend.post("Pothole", Backend.place());
        String first = comment(slug, "First");
        comment(slug, "Second");
        Activity popup = open(slug, first);

        assertTrue(row(popup, "First").isSelected());
        assertFalse(row(popup, "Second").isSelected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(row(popup, "First").isSelected());
    }

    @Test
    public void ownCommentIsDeleted() throws Exception {
        user("Ann", "Lee");
        String slug = Backend.post("Pothole", Backend.place());
        comment(slug, "Oops");
        Activity popup = open(slug, null);
        View mine = row(popup, "Oops");
        assertEquals(View.GONE, mine.findViewById(R.id.imgBtnReplyComment).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.imgBtnReportComment).getVisibility());

        mine.findViewById(R.id.imgBtnDeleteComment).performClick();
        Launch.run(500);

        assertEquals(0, stored(slug).length());
        assertTrue(Launch.texts(relaunched(popup)).contains("Be the first, to post a comment."));
    }

    @Test
    public void anothersCommentIsReportedAndTheAdminStrikesIt() throws Exception {
        double[] place = Backend.place();
        Backend.User admin = user("Ann", "Lee");
        Backend.call(cb -> new AreaApi(app).submitGeo(Backend.enclosure("Square", place), cb));
        String slug = Backend.post("Concert tonight", place);
        user("Bob", "Ray");
        comment(slug, "Buy cheap pills");

        Backend.User cy = user("Cy", "Dee");
        Activity popup = open(slug, null);
        View spam = row(popup, "Buy cheap pills");
        assertEquals(View.GONE, spam.findViewById(R.id.imgBtnStrikeComment).getVisibility());
        spam.findViewById(R.id.imgBtnReportComment).performClick();
        confirm();
        assertEquals("Thank you, the comment has been reported.", report(popup, false));
        Contact mine = new Contact();
        mine.setOwner(cy.uname);
        RecyclerView list = popup.findViewById(R.id.recycler_view);
        ((ItemListAdapter<Contact>) list.getAdapter()).setItems(Arrays.asList(mine));
        list.getAdapter().onBindViewHolder(list.getChildViewHolder(spam), 0);
        assertEquals(View.GONE, spam.findViewById(R.id.imgBtnReportComment).getVisibility());

        admin.use();
        popup = open(slug, null);
        row(popup, "Buy cheap pills").findViewById(R.id.imgBtnStrikeComment).performClick();
        confirm();
        assertEquals("The comment has been struck.", report(popup, true));
        assertEquals(0, stored(slug).length());
    }

    /** Sends the report from the ReportPopupActivity the popup opened, and gives the message the popup shows on return. */
    static String report(Activity popup, boolean admin) throws Exception {
        Intent request = shadowOf(popup).getNextStartedActivityForResult().intent;
        assertEquals(admin, request.getBooleanExtra("is_admin", !admin));
        Activity report = Robolectric.buildActivity(ReportPopupActivity.class, request).setup().get();
        report.findViewById(R.id.radioButtonSpam).performClick();
        report.findViewById(R.id.fab).performClick();
        Launch.run(500);
        assertTrue(report.isFinishing());
        shadowOf(popup).receiveResult(request, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        Launch.run(200);
        assertEquals(View.GONE, popup.findViewById(R.id.bac_dim_layout_comment_popup).getVisibility());
        String msg = shadowOf(report).getResultIntent().getStringExtra("msg");
        assertTrue(Launch.texts(popup).contains(msg));
        return msg;
    }

    @Test
    public void emptyCommentOrOneWithoutAConnectionIsNotSent() throws Exception {
        user("Ann", "Lee");
        String slug = Backend.post("Pothole", Backend.place());
        CommentPopupActivity popup = (CommentPopupActivity) open(slug, null);
        ((EditText) popup.findViewById(R.id.etCommentText)).setText("   ");
        popup.findViewById(R.id.fab).performClick();
        Launch.run(300);
        assertFalse(popup.isFinishing());

        popup.onStateChanged(ConnectionState.NOT_CONNECTED);   // as the service reports it
        ((EditText) popup.findViewById(R.id.etCommentText)).setText("Hello");
        popup.findViewById(R.id.fab).performClick();
        Launch.run(300);
        assertTrue(Launch.texts(popup).contains("Please check your internet connection, and try again later."));
        assertEquals(0, stored(slug).length());
        assertNull(shadowOf(popup).getNextStartedActivity());
    }
}
