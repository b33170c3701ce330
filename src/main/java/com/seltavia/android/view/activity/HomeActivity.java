package com.seltavia.android.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.seltavia.android.R;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.view.fragment.FeedFragment;
import com.seltavia.android.view.fragment.user_interaction.NotificationLinearFragment;

/**
 * The home screen: the feed of posts near the user, with the button to add a post
 */
public class HomeActivity extends BaseActivity {

    FloatingActionButton addPostButton;

    private FeedFragment getFeedFragment() {
        return (FeedFragment) getSupportFragmentManager().findFragmentByTag("feed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        preferences = ServiceApplication.getPreferences();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.home_content, new FeedFragment(), "feed")
                    .commit();
        }

        addPostButton = (FloatingActionButton) findViewById(R.id.fab_add_campaign);
        addPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFeedFragment().openAddPost();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A post opened from the feed was deleted
        if (resultCode == 1234)
            getFeedFragment().reloadCampaigns();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_notifications) {
            // Show the notifications in place of the feed; back returns to it
            addPostButton.hide();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.home_content, new NotificationLinearFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        } else if (id == R.id.action_user_activity) {
            startActivity(new Intent(this, UserActivityActivity.class));
            return true;
        } else if (id == R.id.action_profile) {
            Intent intent = new Intent(this, UserProfileActivity.class);
            intent.putExtra("username", preferences.getString("uname", null));
            startActivity(intent);
            return true;
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        addPostButton.show();
    }
}
