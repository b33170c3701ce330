package com.seltavia.android.network.api.comment;

import android.app.Application;

import com.android.volley.Request;
import com.seltavia.android.Backend;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.network.api.area.AreaApi;
import com.seltavia.android.util.ApiClient;
import com.seltavia.android.view.activity.ReportPopupActivity.ReportType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommentApiTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();
    CommentApi api = new CommentApi(app);

    JSONArray comments(String slug) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("slug", slug);
        return ((JSONObject) Backend.call(cb -> ApiClient.sendRequest(Request.Method.GET, ApiUrls.commentUrl, params, cb))).getJSONArray("comments");
    }

    @Test
    public void commentIsPostedAndDeletedByItsOwnerOnly() throws Exception {
        Backend.User owner = new Backend.User(app);
        String slug = Backend.post("Pothole", Backend.place());
        Backend.User commenter = new Backend.User(app);
        String text = "Reported it, @[[" + owner.uname + "][Ann Lee]]";
        String cmtSlug = ((JSONObject) Backend.call(cb -> api.addComment(slug, text, cb))).getString("cmt_slug");
        assertEquals(text, comments(slug).getJSONObject(0).getString("comment"));
        assertEquals(commenter.uname, comments(slug).getJSONObject(0).getString("owner"));

        owner.use();
        assertNull(Backend.call(cb -> api.deleteComment(slug, cmtSlug, cb)));   // not theirs
        assertNull(Backend.call(cb -> api.addComment(slug, " ", cb)));
        assertEquals(1, comments(slug).length());
        commenter.use();
        assertTrue(((JSONObject) Backend.call(cb -> api.deleteComment(slug, cmtSlug, cb))).getBoolean("success"));
        assertEquals(0, comments(slug).length());
    }

    @Test
    public void commentIsReportedAndStruckByTheEnclosureAdmin() throws Exception {
        double[] place = Backend.place();
        Backend.User admin = new Backend.User(app);
        Backend.call(cb -> new AreaApi(app).submitGeo(Backend.enclosure("Square", place), cb));
        String slug = Backend.post("Concert tonight", place);
        new Backend.User(app);
        String cmtSlug = ((JSONObject) Backend.call(cb -> api.addComment(slug, "Buy cheap pills", cb))).getString("cmt_slug");

        new Backend.User(app);
        JSONObject reported = (JSONObject) Backend.call(cb -> api.strikeComment(slug, cmtSlug, ReportType.REPORT_SPAM, "spam", cb));
        assertEquals("Thank you, the comment has been reported.", reported.getString("msg"));
        assertNull(Backend.call(cb -> api.strikeCommentAdmin(slug, cmtSlug, ReportType.REPORT_SPAM, "", cb)));

        admin.use();
        JSONObject struck = (JSONObject) Backend.call(cb -> api.strikeCommentAdmin(slug, cmtSlug, ReportType.REPORT_SPAM, "", cb));
        assertEquals("The comment has been struck.", struck.getString("msg"));
        assertEquals(0, comments(slug).length());
    }
}
