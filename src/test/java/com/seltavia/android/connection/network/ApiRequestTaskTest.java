package com.seltavia.android.connection.network;

import android.app.Application;

import com.android.volley.Request;
import com.seltavia.android.Backend;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.model.Catalog;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.model.Contact;
import com.seltavia.android.model.PagedResult;
import com.seltavia.android.network.api.comment.CommentApi;
import com.seltavia.android.util.ApiClient;
import com.seltavia.android.util.UrlBuilder;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** A first page and the next, fetched and parsed as BaseLinearFragment and BaseStaggeredFragment do. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTaskTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();
    Map<String, String> params = new HashMap<>();

    @SuppressWarnings("unchecked")
    <T> PagedResult<T> fetch(Class<T> type, String url) throws Exception {
        return (PagedResult<T>) Backend.call(cb -> new ApiRequestTask<T>(type, null, new UrlBuilder().buildUrl(url, params),
                result -> cb.onResult("page", result)).execute());
    }

    String commentedPost(Backend.User commenter, int count, String last) throws Exception {
        String slug = Backend.post("Road works", Backend.place());
        commenter.use();
        for (int i = 1; i <= count; i++) {
            String text = i < count ? "Comment " + i : last;
            Backend.call(cb -> new CommentApi(app).addComment(slug, text, cb));
        }
        return slug;
    }

    @Test
    public void campaignsNearby() throws Exception {
        new Backend.User(app);
        double[] place = Backend.place();
        for (int i = 1; i <= ApiUrls.pageSize + 1; i++) Backend.post("Post " + i, place);
        params.put("lat", String.valueOf(place[0]));
        params.put("long", String.valueOf(place[1]));

        PagedResult<ChatInfo> first = fetch(ChatInfo.class, ApiUrls.allCampaignsUrl);
        assertEquals(ApiUrls.pageSize, first.getItems().size());
        assertEquals("Post 26", first.getItems().get(0).getJid());
        PagedResult<ChatInfo> next = fetch(ChatInfo.class, first.getNextUrl());
        assertEquals("Post 1", next.getItems().get(0).getJid());
        assertEquals(1, next.getItems().size());
        assertNull(next.getNextUrl());
    }

    @Test
    public void commentsWithTheHighlightedOne() throws Exception {
        new Backend.User(app);
        String slug = commentedPost(new Backend.User(app), ApiUrls.pageSize + 1, "Comment 26");
        params.put("slug", slug);
        PagedResult<Contact> all = fetch(Contact.class, ApiUrls.commentUrl);
        params.put("cmt_slug", all.getItems().get(1).getCommentSlug());

        PagedResult<Contact> first = fetch(Contact.class, ApiUrls.commentUrl);
        assertEquals("Comment 26", first.getItems().get(0).getText());
        assertEquals(1, first.getItems().get(1).getHighlight());
        assertEquals(0, first.getItems().get(0).getHighlight());
        PagedResult<Contact> next = fetch(Contact.class, first.getNextUrl());
        assertEquals("Comment 1", next.getItems().get(0).getText());
        assertNull(next.getNextUrl());
    }

    @Test
    public void notificationsOfCommentsAndMentions() throws Exception {
        Backend.User owner = new Backend.User(app), mentioned = new Backend.User(app), commenter = new Backend.User(app);
        owner.use();
        String slug = commentedPost(commenter, ApiUrls.pageSize + 1, "See @[[" + mentioned.uname + "][Bo]]");

        owner.use();
        JSONObject action = (JSONObject) Backend.call(cb -> ApiClient.sendRequest(Request.Method.GET, ApiUrls.actionUrl, null, cb));
        assertEquals(26, action.getInt("noti_count"));
        PagedResult<Catalog> first = fetch(Catalog.class, ApiUrls.marqueeUrl);
        assertEquals(ApiUrls.pageSize, first.getItems().size());
        assertEquals("comment_post", first.getItems().get(0).getType());
        assertEquals(slug, first.getItems().get(0).getCampaignSlug());
        assertEquals(commenter.number.substring(1), first.getItems().get(0).getOwnerUserName());
        assertEquals(1, fetch(Catalog.class, first.getNextUrl()).getItems().size());
        action = (JSONObject) Backend.call(cb -> ApiClient.sendRequest(Request.Method.GET, ApiUrls.actionUrl, null, cb));
        assertEquals(0, action.getInt("noti_count"));

        mentioned.use();
        Catalog reply = fetch(Catalog.class, ApiUrls.marqueeUrl).getItems().get(0);
        assertEquals("comment_post_reply", reply.getType());
        assertEquals(owner.uname, reply.getThreadOwner());
        commenter.use();
        PagedResult<Catalog> activity = fetch(Catalog.class, ApiUrls.userActivityUrl);
        assertEquals("comment_post_reply", activity.getItems().get(0).getType());
        assertEquals(mentioned.number.substring(1), activity.getItems().get(0).getRecipients().get(0).getName());
        assertNotNull(activity.getNextUrl());
    }

    @Test
    public void anEntryLackingAFieldLeavesTheOthers() throws Exception {
        JSONObject page = new JSONObject("{campaigns: [{slug: 'a'}, {header: 'Flood', slug: 'b', created_date_epoch: 1,"
                + " updated_date_epoch: 1, campaign_performance: 0}], comments: [{owner: 'x'}, {owner: 'y', timestamp: 1, comment: 'Hi', cmt_slug: 'c'}]}");
        assertEquals("Flood", JsonParser.parse(ChatInfo.class, page).getItems().get(0).getJid());
        assertEquals("Hi", JsonParser.parse(Contact.class, page).getItems().get(0).getText());
    }
}
