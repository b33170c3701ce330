package com.seltavia.android.view.activity;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.seltavia.android.R;
import com.seltavia.android.api.image.ImageApi;
import com.seltavia.android.app.AppState;
import com.seltavia.android.background.PhotoUploader;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.util.ApiClient;
import com.seltavia.android.util.VolleyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adds a post: a header, a description and an optional photo, uploaded by PhotoUploader
 */
public class AddPostActivity extends AppCompatActivity {

    private static final int PICK_PHOTO = 1;

    EditText headerText, descriptionText;
    NetworkImageView photoView;
    Button addPhotoButton, removePhotoButton;
    ProgressBar progressBar;
    FloatingActionButton submitButton;
    View rootView;
    String imageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_post);

        rootView = findViewById(R.id.add_post_layout);
        headerText = (EditText) findViewById(R.id.et_post_header);
        descriptionText = (EditText) findViewById(R.id.et_post_description);
        photoView = (NetworkImageView) findViewById(R.id.network_img_view_post_photo);
        addPhotoButton = (Button) findViewById(R.id.btn_add_photo);
        removePhotoButton = (Button) findViewById(R.id.btn_remove_photo);
        progressBar = (ProgressBar) findViewById(R.id.pb_upload_photo);
        submitButton = (FloatingActionButton) findViewById(R.id.fab_submit_post);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPost();
            }
        });
    }

    public void pickPhoto(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO);
    }

    public void removePhoto(View view) {
        new ImageApi(this).deleteImage(imageId, new UserCallback() {
            @Override
            public void onResult(String key, Object result) {
                if (result != null && ((JSONObject) result).optBoolean("success")) {
                    imageId = null;
                    photoView.setImageUrl(null, VolleyManager.getInstance().getImageLoader());
                    photoView.setVisibility(View.GONE);
                    removePhotoButton.setVisibility(View.GONE);
                    addPhotoButton.setVisibility(View.VISIBLE);
                } else {
                    Snackbar.make(rootView, "Could not remove the photo. Please try again.", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uploadPhoto(data.getData());
        }
    }

    private void uploadPhoto(Uri uri) {
        // PhotoUploader sends a file: copy the picked photo into one
        File file = new File(getCacheDir(), "post_photo.jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Snackbar.make(rootView, "Could not read the photo.", Snackbar.LENGTH_LONG).show();
            return;
        }

        new PhotoUploader(this, file, ApiUrls.imageUrl, progressBar, new UserCallback() {
            @Override
            public void onResult(String key, final Object result) {
                // the uploader answers from its background thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPhoto((JSONObject) result);
                    }
                });
            }
        }).execute();
    }

    private void showPhoto(JSONObject uploaded) {
        if (uploaded == null) {
            Snackbar.make(rootView, "Could not upload the photo. Please try again.", Snackbar.LENGTH_LONG).show();
            return;
        }
        imageId = uploaded.optString("image_id");
        photoView.setImageUrl(uploaded.optString("img_url"), VolleyManager.getInstance().getImageLoader());
        photoView.setVisibility(View.VISIBLE);
        removePhotoButton.setVisibility(View.VISIBLE);
        addPhotoButton.setVisibility(View.GONE);
    }

    private void submitPost() {
        String header = headerText.getText().toString().trim();
        if (header.length() == 0) {
            Snackbar.make(rootView, "Please enter a header.", Snackbar.LENGTH_LONG).show();
            return;
        }

        // The post is placed at the current location: the service's fix, else the one last saved
        Location location = AppState.getLastLocation();
        if (location == null) {
            Snackbar.make(rootView, "Please check whether your location services are enabled.", Snackbar.LENGTH_LONG).show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("header", header);
        params.put("description", descriptionText.getText().toString().trim());
        params.put("lat", String.valueOf(location.getLatitude()));
        params.put("long", String.valueOf(location.getLongitude()));
        if (imageId != null) {
            params.put("image_id", imageId);
        }

        submitButton.setEnabled(false);
        ApiClient.sendRequest(Request.Method.POST, ApiUrls.campaignUrl, params, new UserCallback() {
            @Override
            public void onResult(String key, Object result) {
                submitButton.setEnabled(true);
                if (result != null && ((JSONObject) result).optBoolean("success")) {
                    // FeedFragment refreshes on this result
                    setResult(1231);
                    finish();
                } else {
                    Snackbar.make(rootView, "Could not add the post. Please try again.", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }
}
