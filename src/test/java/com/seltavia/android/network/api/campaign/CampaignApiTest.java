package com.seltavia.android.network.api.campaign;

import android.app.Application;

import com.android.volley.Request;
import com.seltavia.android.Backend;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.network.api.area.AreaApi;
import com.seltavia.android.util.ApiClient;
import com.seltavia.android.view.activity.ReportPopupActivity.ReportType;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CampaignApiTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();
    CampaignApi api = new CampaignApi(app);

    JSONObject rate(String slug, int rating) throws Exception {
        return (JSONObject) Backend.call(cb -> api.rateCampaign(slug, rating, cb));
    }

    JSONObject get(String url, String slug) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("slug", slug);
        return (JSONObject) Backend.call(cb -> ApiClient.sendRequest(Request.Method.GET, url, params, cb));
    }

    @Test
    public void postIsRatedOnceAndNotByItsOwner() throws Exception {
        new Backend.User(app);
        String slug = Backend.post("Street lamp out", Backend.place());
        assertFalse(rate(slug, 1).getBoolean("success"));

        new Backend.User(app);
        JSONObject rated = rate(slug, 0);
        assertEquals(0, rated.getInt("accepted_count"));
        assertEquals(1, rated.getInt("rejected_count"));
        assertEquals(-1, rated.getInt("campaign_performance"));
        assertEquals(0, rated.getInt("self_rating"));
        assertFalse(rate(slug, 1).getBoolean("success"));
        assertEquals(1, get(ApiUrls.campaignUrl, slug).getInt("rejected_count"));
    }

    @Test
    public void onlyTheOwnerDeletesAPost() throws Exception {
        Backend.User owner = new Backend.User(app);
        String slug = Backend.post("Lost keys", Backend.place());
        new Backend.User(app);
        assertFalse(((JSONObject) Backend.call(cb -> api.deleteCampaign(slug, cb))).getBoolean("success"));

        owner.use();
        assertTrue(((JSONObject) Backend.call(cb -> api.deleteCampaign(slug, cb))).getBoolean("success"));
        assertFalse(get(ApiUrls.campaignUrl, slug).getBoolean("success"));
    }

    @Test
    public void reportedByAUserAndStruckByTheEnclosureAdmin() throws Exception {
        double[] place = Backend.place();
        Backend.User admin = new Backend.User(app);
        Backend.call(cb -> new AreaApi(app).submitGeo(Backend.enclosure("Market", place), cb));
        new Backend.User(app);
        String slug = Backend.post("Broken bench", place);

        new Backend.User(app);
        JSONObject reported = (JSONObject) Backend.call(cb -> api.reportCampaign(slug, ReportType.REPORT_SPAM, "ads", cb));
        assertEquals("Thank you, the post has been reported.", reported.getString("msg"));
        assertFalse(((JSONObject) Backend.call(cb -> api.reportCampaignAdmin(slug, ReportType.REPORT_SPAM, "", cb))).getBoolean("success"));

        admin.use();
        assertEquals(1, get(ApiUrls.campaignUrl, slug).getInt("is_self_admin"));
        JSONObject struck = (JSONObject) Backend.call(cb -> api.reportCampaignAdmin(slug, ReportType.REPORT_PROFANITY, "", cb));
        assertEquals("The post has been struck.", struck.getString("msg"));
        assertFalse(get(ApiUrls.campaignUrl, slug).getBoolean("success"));
    }
}
