package com.seltavia.android.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.seltavia.android.R;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.model.Product;
import com.seltavia.android.util.ApiClient;
import com.seltavia.android.view.fragment.subclass.UserProfileFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a user's name, and the own posts on the user's own profile; for the user's own incomplete profile, asks for the first and last name
 */
public class UserProfileActivity extends AppCompatActivity {

    SharedPreferences preferences;
    String username;
    Product user;

    View rootView;
    TextView nameText;
    EditText firstNameEdit, lastNameEdit;

    private void fetchUserInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uname", username);
        ApiClient.sendRequest(Request.Method.GET, ApiUrls.userUrl, params, new UserCallback() {
            @Override
            public void onResult(String key, Object response) {
                if (response != null && response instanceof JSONObject) {
                    JSONObject jo = (JSONObject) response;
                    try {
                        user = new Product();
                        user.setName(username);
                        user.setFirstName(jo.getString("first_name"));
                        user.setLastName(jo.getString("last_name"));
                        nameText.setText(user.getFirstName() + " " + user.getLastName());
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }
                } else {
                    Snackbar.make(rootView, "Can't connect to the server !", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        preferences = ServiceApplication.getPreferences();
        username = getIntent().getStringExtra("username");

        rootView = findViewById(R.id.user_profile_root);
        nameText = (TextView) findViewById(R.id.tv_user_name);
        firstNameEdit = (EditText) findViewById(R.id.et_first_name);
        lastNameEdit = (EditText) findViewById(R.id.et_last_name);

        if (!getIntent().getBooleanExtra("is_profile_complete", true)) {
            findViewById(R.id.layout_complete_profile).setVisibility(View.VISIBLE);
            return;
        }

        fetchUserInfo();
        // Another user can be chatted with; only the user's own posts can be listed
        if (username != null && !username.equalsIgnoreCase(preferences.getString("uname", null))) {
            findViewById(R.id.btn_open_chat).setVisibility(View.VISIBLE);
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.user_posts_container, new UserProfileFragment())
                    .commit();
        }
    }

    public void submitName(View view) {
        final String firstName = firstNameEdit.getText().toString().trim();
        final String lastName = lastNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            Snackbar.make(rootView, "Please enter your first and last name.", Snackbar.LENGTH_LONG).show();
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        ApiClient.sendRequest(Request.Method.POST, ApiUrls.userNameUrl, params, new UserCallback() {
            @Override
            public void onResult(String key, Object response) {
                try {
                    if (response != null && response instanceof JSONObject && ((JSONObject) response).getBoolean("success")) {
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putString("first_name", firstName);
                        edit.putString("last_name", lastName);
                        edit.commit();

                        Intent i = new Intent(UserProfileActivity.this, SplashActivity.class);
                        finish();
                        startActivity(i);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Snackbar.make(rootView, "Can't connect to server!", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    public void openChat(View view) {
        Intent intent = new Intent(this, ChatActivity.class);
        Bundle bundle = new Bundle();
        if (user == null) {
            user = new Product();
            user.setName(username);
        }
        bundle.putSerializable("Detail", user);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
