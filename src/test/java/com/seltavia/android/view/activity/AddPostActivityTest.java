package com.seltavia.android.view.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.seltavia.android.Backend;
import com.seltavia.android.Launch;
import com.seltavia.android.R;
import com.seltavia.android.app.AppState;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.util.ApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddPostActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    Application app = RuntimeEnvironment.getApplication();
    AddPostActivity adding;

    @Before
    public void open() throws Exception {
        AppState.setLatitude(null);
        AppState.setLongitude(null);
        new Backend.User(app);
        adding = Robolectric.buildActivity(AddPostActivity.class, new Intent(app, AddPostActivity.class)).setup().get();
    }

    boolean shown(int id) {
        return adding.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Picks a photo as a gallery app hands it back. */
    void pickPhoto() throws Exception {
        adding.findViewById(R.id.btn_add_photo).performClick();
        Intent picker = shadowOf(adding).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(adding.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(adding).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        Launch.run(1500);
    }

    /** Posts with the header; gives the texts shown (the snackbar's among them, which then goes), or null when the post was added. */
    List<String> submit(String header) throws Exception {
        ((EditText) adding.findViewById(R.id.et_post_header)).setText(header);
        adding.findViewById(R.id.fab_submit_post).performClick();
        Launch.run(1000);
        if (adding.isFinishing()) {
            assertEquals(1231, shadowOf(adding).getResultCode());
            return null;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = Launch.texts(adding);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return texts;
    }

    JSONObject latestOwnPost() throws Exception {
        JSONObject all = (JSONObject) Backend.call(cb -> ApiClient.sendRequest(Request.Method.GET, ApiUrls.selfAllUrl, null, cb));
        return all.getJSONArray("campaigns").getJSONObject(0);
    }

    @Test
    public void aPostWithAPhotoFromThePicker() throws Exception {
        AppState.setLatitude(48.85);
        AppState.setLongitude(2.35);
        pickPhoto();
        assertTrue(shown(R.id.network_img_view_post_photo));
        assertTrue(shown(R.id.btn_remove_photo));
        assertFalse(shown(R.id.btn_add_photo));
        assertEquals(null, submit("Street art"));
        JSONObject post = latestOwnPost();
        assertEquals("Street art", post.getString("header"));
        assertEquals(200, ((HttpURLConnection) new URL(post.getString("img_url")).openConnection()).getResponseCode());
    }

    @Test
    public void aPhotoRemovedAgainAndAPostWithoutOne() throws Exception {
        assertTrue(submit("").contains("Please enter a header."));
        assertTrue(submit("Quiet street").contains("Please check whether your location services are enabled."));
        ServiceApplication.getPreferences().edit().putLong("latitude_long", Double.doubleToLongBits(48.85))
                .putLong("longitude_long", Double.doubleToLongBits(2.35)).commit();

        pickPhoto();
        String image = adding.imageId;
        adding.findViewById(R.id.btn_remove_photo).performClick();
        Launch.run(1000);
        assertFalse(shown(R.id.network_img_view_post_photo));
        assertTrue(shown(R.id.btn_add_photo));
        assertEquals(404, ((HttpURLConnection) new URL(ApiUrls.imageUrl + "/" + image).openConnection()).getResponseCode());
        assertEquals(null, submit("Quiet street"));
        assertTrue(latestOwnPost().isNull("img_url"));
    }
}
