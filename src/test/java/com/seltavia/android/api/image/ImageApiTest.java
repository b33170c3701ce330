package com.seltavia.android.api.image;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;

import com.seltavia.android.Backend;
import com.seltavia.android.background.PhotoUploader;
import com.seltavia.android.config.ApiUrls;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageApiTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void photoIsUploadedWithItsLocationServedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Backend.User(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(-77.5946);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);

        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        JSONObject uploaded = (JSONObject) Backend.call(cb -> new PhotoUploader(app, photo, ApiUrls.imageUrl, null, cb).execute());

        float[] latLong = new float[2];
        assertTrue(new ExifInterface(photo.getPath()).getLatLong(latLong));
        assertEquals(12.9716, latLong[0], 1e-4);
        assertEquals(-77.5946, latLong[1], 1e-4);
        HttpURLConnection served = (HttpURLConnection) new URL(uploaded.getString("img_url")).openConnection();
        try (InputStream in = served.getInputStream()) {
            byte[] start = new byte[2];
            in.read(start);
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, start);   // a JPEG
        }

        ImageApi api = new ImageApi(app);
        assertTrue(((JSONObject) Backend.call(cb -> api.deleteImage(uploaded.getString("image_id"), cb))).getBoolean("success"));
        assertEquals(404, ((HttpURLConnection) new URL(uploaded.getString("img_url")).openConnection()).getResponseCode());
        assertFalse(((JSONObject) Backend.call(cb -> api.deleteImage(uploaded.getString("image_id"), cb))).getBoolean("success"));
    }
}
