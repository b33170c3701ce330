package com.seltavia.android.view.activity;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.R;
import com.seltavia.android.background.PhotoUploader;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.model.AreaNode;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.network.api.area.AreaApi;
import com.seltavia.android.util.ApiClient;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();
    DetailsActivity details;

    /** Opens the post as a card of the feed opens it. */
    void open(String slug) throws Exception {
        ChatInfo card = new ChatInfo();
        card.setChatId(slug);
        show(new Intent(app, DetailsActivity.class).putExtra("Campaign", (java.io.Serializable) card));
    }

    void show(Intent intent) throws Exception {
        details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        Launch.run(1000);
    }

    List<String> click(int id) throws Exception {
        assertTrue(shown(id));
        details.findViewById(id).performClick();
        return settle();
    }

    /** Lets the answer come in and a snackbar show (once one from before has gone). */
    List<String> settle() throws Exception {
        Launch.run(800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Launch.texts(details);
    }

    boolean shown(int id) {
        return details.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void answer(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Launch.run(800);
    }

    @Test
    public void postLoadsAndIsRatedOnce() throws Exception {
        new Backend.User(app);
        String slug = Backend.post("Pothole", Backend.place());
        new Backend.User(app);
        open(slug);
        assertTrue(Launch.texts(details).containsAll(List.of("Pothole", "About Pothole")));
        assertFalse(shown(R.id.imgBtnPreviewImage));
        assertTrue(((ImageView) details.findViewById(R.id.userThumbnailImage)).getDrawable() instanceof GradientDrawable);
        assertTrue(click(R.id.imgBtnApprove).contains("1"));
        assertTrue(click(R.id.imgBtnDisapprove).contains("You have already rated, this post, which cannot be updated."));

        new Backend.User(app);
        open(slug);
        click(R.id.imgBtnDisapprove);
        assertEquals("1", ((TextView) details.findViewById(R.id.count_approve)).getText().toString());
        assertEquals("1", ((TextView) details.findViewById(R.id.count_disapprove)).getText().toString());
    }

    @Test
    public void ownPostIsNotRatedAndIsDeletedAfterTheConfirm() throws Exception {
        new Backend.User(app);
        String slug = Backend.post("Garage sale", Backend.place());
        open(slug);
        assertFalse(shown(R.id.imgBtnReport));
        assertTrue(click(R.id.imgBtnApprove).contains("You cannot rate your own post."));
        click(R.id.imgBtnDelete);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(details.isFinishing());
        click(R.id.imgBtnDelete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        assertEquals(1234, shadowOf(details).getResultCode());
        assertFalse(((JSONObject) Backend.call(cb -> ApiClient.sendRequest(Request.Method.GET, ApiUrls.campaignUrl, Map.of("slug", slug), cb))).getBoolean("success"));
    }

    @Test
    public void reportOpensThePopupAfterTheConfirmAndItsMessageShows() throws Exception {
        new Backend.User(app);
        String slug = Backend.post("Free sofa", Backend.place());
        new Backend.User(app);
        open(slug);
        assertFalse(shown(R.id.imgBtnAdmStrike));
        click(R.id.imgBtnReport);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(null, shadowOf(details).getNextStartedActivity());
        click(R.id.imgBtnReport);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent report = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(ReportPopupActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(back(report).contains("Thank you, the post has been reported."));
    }

    /** Runs the popup the intent opens, sends it and gives its answer back to the post. */
    List<String> back(Intent popup) throws Exception {
        ReportPopupActivity report = Robolectric.buildActivity(ReportPopupActivity.class, popup).setup().get();
        report.findViewById(R.id.fab).performClick();
        Launch.run(800);
        assertTrue(report.isFinishing());
        shadowOf(details).receiveResult(popup, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        return settle();
    }

    @Test
    public void theAdminStrikesThePostAndTheButtonsOpenTheirScreens() throws Exception {
        double[] place = Backend.place();
        Backend.User admin = new Backend.User(app);
        String node = ((JSONObject) Backend.call(cb -> new AreaApi(app).submitGeo(Backend.enclosure("Harbour", place), cb))).getString("node_name");
        Backend.User owner = new Backend.User(app);
        String slug = Backend.post("Boat for hire", place), struck = Backend.post("Boat for sale", place);
        admin.use();
        open(struck);
        assertFalse(shown(R.id.imgBtnReport));
        click(R.id.imgBtnAdmStrike);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent strike = shadowOf(details).getNextStartedActivityForResult().intent;
        assertTrue(strike.getBooleanExtra("is_admin", false));
        assertTrue(back(strike).contains("The post has been struck."));

        open(slug);
        click(R.id.imgBtnComment);
        assertEquals(CommentPopupActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        click(R.id.imgBtnNode);
        assertEquals(node, ((AreaNode) shadowOf(details).getNextStartedActivity().getSerializableExtra("enclosure")).getNodeName());
        click(R.id.userThumbnailImage);
        assertEquals(owner.uname, shadowOf(details).getNextStartedActivity().getStringExtra("username"));
    }

    @Test
    public void shareBuildsTheLinkAndTheWalkThroughShowsItsSequence() throws Exception {
        new Backend.User(app);
        String slug = Backend.post("Book swap", Backend.place());
        new Backend.User(app);
        open(slug);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Launch.run(500);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("?link=" + ApiUrls.shareUrl + slug + "&"));

        details.onOptionsItemSelected(new RoboMenuItem(R.id.item_walk_through));
        List<String> texts = settle();
        assertEquals("If you like what is shared, give it a thumbs-up! Once rated, cannot be updated.", texts.get(texts.size() - 1));
    }

    @Test
    public void aShareLinkLoadsItsPostAndOfflineTheStoredOneShows() throws Exception {
        new Backend.User(app);
        String slug = Backend.post("Choir practice", Backend.place());
        show(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiUrls.shareUrl + slug)).setClass(app, DetailsActivity.class));
        assertTrue(Launch.texts(details).containsAll(List.of("Choir practice", "About Choir practice")));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(slug);
        assertTrue(Launch.texts(details).containsAll(List.of("Choir practice", "About Choir practice")));
        open("never-stored");
        assertFalse(shown(R.id.imgBtnApprove));
    }

    @Test
    public void aPhotoShowsInThePreview() throws Exception {
        new Backend.User(app);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String image = ((JSONObject) Backend.call(cb -> new PhotoUploader(app, photo, ApiUrls.imageUrl, null, cb).execute())).getString("image_id");
        Map<String, String> params = Map.of("header", "Sunset", "lat", "1", "long", "1", "image_id", image);
        String slug = ((JSONObject) Backend.call(cb -> ApiClient.sendRequest(Request.Method.POST, ApiUrls.campaignUrl, params, cb))).getString("slug");
        open(slug);
        click(R.id.imgBtnPreviewImage);
        assertTrue(shown(R.id.network_img_view));
        assertNotNull(((ImageView) details.findViewById(R.id.network_img_view)).getDrawable());
    }
}
