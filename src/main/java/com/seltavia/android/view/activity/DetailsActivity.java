/*
 * Shows one post, found by its slug, and lets the viewer rate, delete, comment on, report, strike
 * or share it. The slug comes either from a serialized ChatInfo extra or from the link that opened
 * the screen. onCreate binds the views, hides the role-dependent buttons and wires the click
 * listeners. It then calls loadCampaign when online, or reads the CampaignRepository copy when
 * offline, and both paths end in populateViews. The campaign field is the shared state:
 * loadCampaign and rateCampaign write into it, the view helpers read it, and the popups receive it
 * as an extra. Popup results return through onActivityResult, which may relaunch this activity
 * with a refresh flag.
 */
package com.seltavia.android.view.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.seltavia.android.R;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.data.CampaignRepository;
import com.seltavia.android.model.AreaNode;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.model.Contact;
import com.seltavia.android.model.Product;
import com.seltavia.android.network.api.campaign.CampaignApi;
import com.seltavia.android.service.AppService;
import com.seltavia.android.service.event.ServiceEvent;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.util.ApiClient;
import com.seltavia.android.util.CircularNetworkImageView;
import com.seltavia.android.util.VolleyManager;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity, whose service-state hook is overridden below so that an AUTHENTICATED
 * state relaunches this screen.
 */
public class DetailsActivity extends BaseActivity {

    private final String logTag = "DetailsActivity";
    CampaignRepository campaignStore;
    /**
     * Name read in onCreate from the "Creds" preferences, defaulting to "test". populateViews
     * compares it, ignoring case, with the post's tag to decide whether the viewer owns the post.
     */
    String username;
    TextView headerText, descriptionText, dateTimeText, approveCountText, disapproveCountText, uniqueViewsText;
    CircularNetworkImageView userThumbnail;
    AreaNode enclosure;
    private ProgressBar progressBar;
    private SharedPreferences prefs;
    Context context;
    ImageButton nodeButton, disapproveButton, approveButton, deleteButton, commentButton, reportButton, admStrikeButton, previewImageButton;
    /**
     * The post shown on screen. It starts as an empty ChatInfo and is replaced in onCreate by the
     * intent extra or the repository copy. loadCampaign sets it to null when the request returns
     * no JSON object, so readers that may run after a failed load check it for null first.
     */
    ChatInfo campaign = new ChatInfo();
    Contact comment;
    /**
     * alreadyRatedListener and ownPostListener only show a Snackbar. populateViews and
     * updateRatingButtons put them on the rating buttons in place of approveClickListener and
     * disapproveClickListener, which blocks any further rating request.
     */
    View.OnClickListener alreadyRatedListener, ownPostListener, approveClickListener, disapproveClickListener;
    /**
     * Last JSON body received by loadCampaign; it is kept after parsing.
     */
    JSONObject response;
    NetworkImageView previewImageView;
    ConstraintLayout aggregatedLayout, dimLayout;
    ImageView uniqueViewsIcon, adminPostIcon;
    CampaignApi campaignApi;
    /**
     * Post identifier used to load, delete and build the share link. It is set once in onCreate,
     * from the extra's chat id or from the opening link.
     */
    String slug;
    /**
     * Author record rebuilt on each successful load. onActivityResult uses its image URL to probe
     * the image cache.
     */
    Product owner;
    /**
     * Both flags are read once from the intent in onCreate. loadComment opens the comment popup
     * after the views are filled. refresh is sent to the server as a request parameter.
     */
    Boolean loadComment = false, refresh = false;
    View decorView;

    /**
     * Opens the system chooser for a plain-text share. The body is a fixed invitation followed by
     * the short dynamic link that shareLink produced.
     */
    private void shareCampaign(String dynamicLink) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareBody = "Hi, I found something for you on the Brightlane app. You must check it out! " + dynamicLink;
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(shareIntent, "Stare with"));
    }

    /**
     * Asks for confirmation before deleting. Only "Yes" reaches deleteCampaign with the current
     * slug; "No" cancels the dialog, and because the dialog is cancelable a tap outside also
     * dismisses it without deleting.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder;
        // Uses the context field set in onCreate, so this must run after onCreate, which is how
        // the delete button's listener reaches it.
        builder = new AlertDialog.Builder(context);
        builder.setMessage("Are you sure, you want to delete this post?");
        builder.setCancelable(true);

        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteCampaign(slug);
                    }
                });

        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the viewer's own rating, held in sortOrder. A value of -1 means not rated and leaves
     * alpha and listeners as they are; 0 highlights thumbs-down and 1 highlights thumbs-up. In
     * both rated cases, both buttons get alreadyRatedListener so a second rating is refused on the
     * device. Any other value changes nothing. The counts are refreshed in every case.
     */
    private void updateRatingButtons() {
        if(campaign.getSortOrder() != -1) {
            if(campaign.getSortOrder() == 0) {
                disapproveButton.setAlpha(1.0f);
                // Example: with sortOrder 0, disapprove stays at full alpha 1.0 and approve is
                // dimmed to 0.5; with 1 the alphas are swapped.
                approveButton.setAlpha(0.5f);
                approveButton.setOnClickListener(alreadyRatedListener);
                disapproveButton.setOnClickListener(alreadyRatedListener);
            }
            else if(campaign.getSortOrder() == 1) {
                approveButton.setAlpha(1.0f);
                disapproveButton.setAlpha(0.5f);
                approveButton.setOnClickListener(alreadyRatedListener);
                disapproveButton.setOnClickListener(alreadyRatedListener);
            }
        }
        updateViewCounts();
    }

    /**
     * Shows the spinner and makes the window ignore touches, so no second tap can send another
     * rating while one is in flight. Only the rateCampaign callback hides the spinner and clears
     * the flag, so every call here must be followed by a rateCampaign request.
     */
    private void showProgress() {

        progressBar.setVisibility(View.VISIBLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Copies the campaign onto the views after a load or an offline read. The description starts
     * as "Test" and is replaced only when campaign is non-null, so after a failed load the
     * placeholder text is what remains.
     */
    private void populateViews() {
        String description = "Test";
        if(campaign != null) {
            description = campaign.getDisplayName();
            String dateTime = AppUtils.formatDateTime(campaign.getUpdatedTime());
            dateTimeText.setText(dateTime);
            // The post is the viewer's own when its tag, stored through setFirstName, equals the
            // saved username ignoring case. In that case the delete button shows, both rating
            // buttons are dimmed to 0.15 and reject taps through ownPostListener, and the
            // unique-view count appears when it is positive.
            if(campaign.getFirstName() != null && username.equalsIgnoreCase(campaign.getFirstName())) {
                deleteButton.setVisibility(View.VISIBLE);
                approveButton.setVisibility(View.VISIBLE);
                disapproveButton.setVisibility(View.VISIBLE);
                approveButton.setAlpha(0.15f);
                disapproveButton.setAlpha(0.15f);
                approveButton.setOnClickListener(ownPostListener);
                disapproveButton.setOnClickListener(ownPostListener);
                if(campaign.getVersion() > 0) {
                    uniqueViewsIcon.setVisibility(View.VISIBLE);
                    uniqueViewsText.setVisibility(View.VISIBLE);
                    uniqueViewsText.setText(String.valueOf(campaign.getVersion()));
                }
            }
            else {
                approveButton.setVisibility(View.VISIBLE);
                disapproveButton.setVisibility(View.VISIBLE);
                // For other viewers, the admin strike button replaces the report button when
                // archived (set from is_self_admin) is true and muted (set from is_admin_activity)
                // is false. Every other combination shows report.
                if (campaign.isArchived() && !campaign.isMuted()) {
                    admStrikeButton.setVisibility(View.VISIBLE);
                } else {
                    reportButton.setVisibility(View.VISIBLE);
                }
            }
            // Runs after the owner setup above, so a sortOrder of 0 or 1 replaces the 0.15 alphas
            // with 1.0/0.5 and puts alreadyRatedListener in place of ownPostListener.
            updateRatingButtons();
            // The enclosure button needs an origin node and a reach value, stored through
            // setThumbnail, that is anything other than "PUBLIC" in any letter case.
            if(campaign.getAddress() != null && campaign.getThumbnail() != null && !campaign.getThumbnail().equalsIgnoreCase("PUBLIC")) {
                nodeButton.setVisibility(View.VISIBLE);
            }
            // The full image URL from img_url is stored through setDescription. When it is set,
            // the image loads through the shared Volley ImageLoader and the preview toggle is
            // shown; otherwise the toggle is removed from the layout.
            if(campaign.getDescription() != null) {
                previewImageButton.setVisibility(View.VISIBLE);
                previewImageView.setImageUrl(campaign.getDescription(), VolleyManager.getInstance().getImageLoader());
            }
            else
                previewImageButton.setVisibility(View.GONE);
            // muted is set only from a non-zero is_admin_activity, which marks the post with the
            // admin icon.
            if(campaign.isMuted() == true) {
                adminPostIcon.setVisibility(View.VISIBLE);
            }
        }
        if(campaign != null) headerText.setText(campaign.getJid());
        descriptionText.setText(description);
        // Opening straight to a comment simulates a tap on the comment button. This runs after the
        // fields are filled, so the popup receives the loaded campaign.
        if(loadComment) {
            commentButton.performClick();
        }
    }

    /**
     * Shows the approve count (performanceIndex, from accepted_count) and the disapprove count
     * (rating, from rejected_count) only when each is above zero. Nothing here hides a count view,
     * so a count of zero leaves that view as it was.
     */
    private void updateViewCounts() {
        if(campaign.getPerformanceIndex() > 0) {
            approveCountText.setVisibility(View.VISIBLE);
            approveCountText.setText(String.valueOf(campaign.getPerformanceIndex()));
        }
        if(campaign.getRating() > 0) {
            disapproveCountText.setVisibility(View.VISIBLE);
            disapproveCountText.setText(String.valueOf(campaign.getRating()));
        }
    }

    /**
     * Builds a showcase tour that adds a step only for each button visible at call time, in the
     * order approve, disapprove, report, comment, thumbnail, enclosure and delete. Each step is
     * dismissed by a touch and uses the 500 ms delay from the shared config. The sequence key
     * records that the tour was shown.
     */
    private void showWalkthrough() {
        ShowcaseConfig sequenceConfig = new ShowcaseConfig();
        sequenceConfig.setDelay(500L);

        // The same key string is reset in onOptionsItemSelected; the two must match for the menu
        // item to replay the tour.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "details_activity_walkthrough_01");
        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView target, int position) {

            }
        });
        sequence.setConfig(sequenceConfig);
        if(approveButton.getVisibility() == View.VISIBLE) {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(approveButton)
                    .setDismissOnTouch(true)
                    .setContentText("If you like what is shared, give it a thumbs-up! Once rated, cannot be updated.")
                    .withRectangleShape()
                    .renderOverNavigationBar()
                    .build());
        }
        if(disapproveButton.getVisibility() == View.VISIBLE) {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(disapproveButton)
                    .setDismissOnTouch(true)
                    .setContentText("If you don't like what is shared, give it a thumbs-down! Again, you cannot update your rating.")
                    .withRectangleShape()
                    .renderOverNavigationBar()
                    .build());
        }
        if(reportButton.getVisibility() == View.VISIBLE) {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(reportButton)
                    .setDismissOnTouch(true)
                    .setContentText("If the content is objectionable, report it to keep the community clean.")
                    .withRectangleShape()
                    .build());
        }
        if(commentButton.getVisibility() == View.VISIBLE) {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(commentButton)
                    .setDismissOnTouch(true)
                    .setContentText("Use this to comment on the post, or to read comments from others.")
                    .withRectangleShape()
                    .renderOverNavigationBar()
                    .build());
        }
        if(userThumbnail.getVisibility() == View.VISIBLE) {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(userThumbnail)
                    .setDismissOnTouch(true)
                    .setContentText("Tap on the image to go to the user's profile.")
                    .withRectangleShape()
                    .renderOverNavigationBar()
                    .build());
        }
        if(nodeButton.getVisibility() == View.VISIBLE) {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(nodeButton)
                    .setDismissOnTouch(true)
                    .setContentText("To check other posts from the enclosure, tap here.")
                    .withRectangleShape()
                    .renderOverNavigationBar()
                    .build());
        }
        if(deleteButton.getVisibility() == View.VISIBLE) {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(deleteButton)
                    .setDismissOnTouch(true)
                    .setContentText("To delete your own post, tap here.")
                    .withRectangleShape()
                    .renderOverNavigationBar()
                    .build());
        }
        sequence.start();
    }

    /**
     * When the service reports AUTHENTICATED, the screen is relaunched with its current intent so
     * the post is fetched again. Other states only reach the base handler.
     */
    @Override
    public void onServiceStateChanged(ServiceEvent event) {
        super.onServiceStateChanged(event);
        if(event.getPayload().getState() == AppService.ConnectionState.AUTHENTICATED) {
            AppUtils.relaunchActivity(DetailsActivity.this, getIntent());
        }
    }

    /**
     * Fetches the post by slug with a GET to the campaign URL, copies the JSON fields into
     * campaign, saves it to the repository, and then always calls populateViews. updated_time is
     * added only when the held campaign has been read before, meaning its lastReadTime is
     * non-zero. refresh is added only when the intent asked for it. A null or non-JSON result sets
     * campaign to null, so populateViews skips every post field.
     */
    public void loadCampaign(String slug) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("slug", slug);
        // Example: a campaign freshly passed in as an extra with lastReadTime 0 sends only the
        // slug, plus refresh=true when that flag is set.
        if (campaign != null && campaign.getLastReadTime() != 0L) {
            params.put("updated_time", String.valueOf(campaign.getUpdatedTime()));
        }
        if (refresh) {
            params.put("refresh", String.valueOf(refresh));
        }
        ApiClient.sendRequest(Request.Method.GET, ApiUrls.campaignUrl, params,
                new UserCallback() {
                    @Override
                    public void onResult(String key, Object data) {
                        if (data != null && data instanceof JSONObject) {
                            response = ((JSONObject) data);
                            // The read time is stamped before parsing, so even an unsuccessful or
                            // malformed response counts as read for the next request's
                            // updated_time check.
                            campaign.setLastReadTime(AppUtils.nowInSeconds());
                            try {
                                // JSON keys go into ChatInfo setters with unrelated names: header
                                // goes to setJid, description to setDisplayName, tag to
                                // setFirstName, reach to setThumbnail, slug to setChatId, and the
                                // accepted and rejected counts to setPerformanceIndex and
                                // setRating. populateViews reads them back through the matching
                                // getters. Each getString, getLong or getInt throws JSONException
                                // for a missing key, which jumps to the catch and leaves the later
                                // fields unset.
                                if (response.getBoolean("success")) {
                                    campaign.setJid(response.getString("header"));
                                    campaign.setDisplayName(response.getString("description"));
                                    campaign.setFirstName(response.getString("tag"));
                                    if (response.has("owner")) {
                                        campaign.setLastName(response.getString("owner"));
                                    }
                                    campaign.setEmail(response.getString("is_archived"));
                                    campaign.setPhone(response.getString("is_broadcast"));
                                    campaign.setAddress(response.getString("origin_location_node"));
                                    campaign.setJoinTime(response.getLong("created_date_epoch"));
                                    campaign.setUpdatedTime(response.getLong("updated_date_epoch"));
                                    campaign.setLastSeen(response.getLong("campaign_start_date"));
                                    campaign.setLastMessageTime(response.getLong("campaign_end_date"));
                                    campaign.setChatId(response.getString("slug"));
                                    campaign.setUnreadCount(response.getInt("campaign_performance"));
                                    campaign.setPerformanceIndex(response.getInt("accepted_count"));
                                    campaign.setRating(response.getInt("rejected_count"));
                                    campaign.setImageUrl(response.getString("type"));
                                    campaign.setThumbnail(response.getString("reach"));
                                    campaign.setGroupName(response.getString("geohash"));

                                    // self_rating given as the text "null" becomes -1 (not rated).
                                    // Otherwise getInt parses it, and an absent key also falls to
                                    // getInt, which throws into the catch.
                                    if (response.has("self_rating") && (response.getString("self_rating") == null || response.getString("self_rating").equalsIgnoreCase("null"))) {
                                        campaign.setSortOrder(-1);
                                    } else {
                                        campaign.setSortOrder(response.getInt("self_rating"));
                                    }
                                    // Image URLs are copied only when present, not the text "null"
                                    // and not empty. The unique-view count is copied only when it
                                    // is non-zero. In every other case the values already on
                                    // campaign, possibly from the extra, stay as they were.
                                    if (response.has("img_url") && !response.getString("img_url").equalsIgnoreCase("null") && !response.getString("img_url").equalsIgnoreCase("")) {
                                        campaign.setDescription(response.getString("img_url"));
                                    }
                                    if (response.has("img_url_thumbnail") && !response.getString("img_url_thumbnail").equalsIgnoreCase("null") && !response.getString("img_url_thumbnail").equalsIgnoreCase("")) {
                                        campaign.setNote(response.getString("img_url_thumbnail"));
                                    }
                                    if (response.has("unique_views") && !response.getString("unique_views").equalsIgnoreCase("null") && response.getInt("unique_views") != 0) {
                                        campaign.setVersion(response.getInt("unique_views"));
                                    }
                                    // These two flags are only ever set to true here. Zero, "null"
                                    // or an absent key leaves muted and archived as the incoming
                                    // campaign had them.
                                    if (response.has("is_admin_activity") && !response.getString("is_admin_activity").equalsIgnoreCase("null") && response.getInt("is_admin_activity") != 0) {
                                        campaign.setMuted(true);
                                    }
                                    if (response.has("is_self_admin") && !response.getString("is_self_admin").equalsIgnoreCase("null") && response.getInt("is_self_admin") != 0) {
                                        campaign.setArchived(true);
                                    }
                                    // optString with a null default leaves the username null when
                                    // owner is absent. The thumbnail falls back to the default
                                    // icon when img_src_url is missing or holds the text "null".
                                    owner = new Product();
                                    owner.setUsername(response.optString("owner", null));
                                    if (response.has("img_src_url")) {
                                        owner.setImageUrl(response.getString("img_src_url"));
                                    }
                                    if (owner.getImageUrl() != null && !owner.getImageUrl().equals("null")) {
                                        userThumbnail.setImageUrl(owner.getImageUrl(), VolleyManager.getInstance().getImageLoader());
                                    }
                                    else {
                                        userThumbnail.setImageResource(R.drawable.default_user_icon);
                                    }

                                    // The repository copy is written only after a successful
                                    // parse. This is what onCreate reads back when offline.
                                    campaignStore.saveCampaign(campaign);
                                }
                                else {
                                    // success=false means the post does not exist. When the
                                    // Snackbar is dismissed, this screen finishes and HomeActivity
                                    // opens.
                                    Snackbar.make(findViewById(R.id.campaign_details), "The post does not exist.", Snackbar.LENGTH_LONG)
                                            .addCallback(new Snackbar.Callback() {
                                                @Override
                                                public void onDismissed(Snackbar snackbar, int event) {
                                                    super.onDismissed(snackbar, event);
                                                    Intent intent = new Intent(context, HomeActivity.class);
                                                    finish();
                                                    startActivity(intent);
                                                }
                                            }).show();
                                }
                            }
                            catch (JSONException e) {
                                // On a parse error the message is shown, yet populateViews still
                                // runs below with whatever fields were set before the failing key.
                                Snackbar.make(findViewById(R.id.campaign_details), "Could not load the post. Please try again.", Snackbar.LENGTH_LONG).show();
                            }
                        }
                        else {
                            campaign = null;
                        }
                        populateViews();
                    }
                });
    }

    /**
     * Sends a rating (1 approve, 0 disapprove) through CampaignApi. Whatever the outcome, the
     * callback first hides the spinner and clears the touch block that showProgress set. On
     * success it stores the new performance value, both counts and self_rating, then calls
     * updateRatingButtons, which locks both buttons once self_rating is 0 or 1.
     */
    public void rateCampaign(String slug, int rating, Context context) {
        campaignApi.rateCampaign(slug, rating, new UserCallback() {
            @Override
            public void onResult(String key, Object data) {
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                if (data != null && data instanceof JSONObject) {
                    JSONObject result = ((JSONObject)data);
                    try {
                        // A JSON result without a success key shows nothing, and so does a result
                        // that is neither null nor JSON.
                        if (result.has("success")) {
                            if (result.getBoolean("success")) {
                                campaign.setUnreadCount(result.getInt("campaign_performance"));
                                campaign.setPerformanceIndex(result.getInt("accepted_count"));
                                campaign.setRating(result.getInt("rejected_count"));
                                // Unlike in loadCampaign, an absent self_rating key falls to
                                // getInt and throws; the exception is only printed, and the
                                // buttons are not refreshed.
                                if (result.has("self_rating") && (result.getString("self_rating").equalsIgnoreCase("null"))) {
                                    campaign.setSortOrder(-1);
                                }
                                else {
                                    campaign.setSortOrder(result.getInt("self_rating"));
                                }
                                updateRatingButtons();
                            } else {
                                Snackbar.make(findViewById(R.id.campaign_details), "Could not rate this post. Please try again.", Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if(data == null) {
                    Snackbar.make(findViewById(R.id.campaign_details), "Could not connect to the server!", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * On a successful delete, sets result code 1234 with the launching intent and finishes, so the
     * caller that started this activity for a result can react. success=false shows a retry
     * message, null data shows a connection message, and a missing success key shows nothing.
     */
    public void deleteCampaign(String slug) {
        campaignApi.deleteCampaign(slug, new UserCallback() {
            @Override
            public void onResult(String key, Object data) {
                if (data != null && data instanceof JSONObject) {
                    JSONObject result = ((JSONObject)data);
                    try {
                        if (result.has("success")) {
                            if (result.getBoolean("success")) {
                                setResult(1234, getIntent());
                                finish();
                            } else {
                                Snackbar.make(findViewById(R.id.campaign_details), "Could not delete the campaign. Please try again.", Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if(data == null) {
                    Snackbar.make(findViewById(R.id.campaign_details), "Could not connect to the server!", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Enters full screen for the image preview. It swaps the force-not-fullscreen window flag for
     * FLAG_FULLSCREEN, hides the action bar, and ORs in the low-profile, hide-navigation and
     * immersive-sticky bits on SDK levels that define each one.
     */
    public void hideSystemUi()
    {
        Window window = getWindow();
        if (window != null)
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // This local decorView hides the field of the same name; both refer to the window's
            // decor view.
            View decorView = window.getDecorView();
            if (decorView != null)
            {
                // Starts from the current flags so that system UI bits this method does not manage
                // survive the update.
                int uiOptions = decorView.getSystemUiVisibility();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                getSupportActionBar().hide();
                decorView.setSystemUiVisibility(uiOptions);
            }
        }
    }

    /**
     * Reverses hideSystemUi: it restores the force-not-fullscreen window flag, shows the action
     * bar, and clears with AND-NOT each bit that hideSystemUi may have set. Those three bits end
     * up cleared even if they were set before full screen began.
     */
    public void showSystemUi()
    {
        Window window = getWindow();
        if (window != null)
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            View decorView = window.getDecorView();
            if (decorView != null)
            {
                int uiOptions = decorView.getSystemUiVisibility();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    uiOptions &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                getSupportActionBar().show();
                decorView.setSystemUiVisibility(uiOptions);
            }
        }
    }

    /**
     * Builds a long Firebase dynamic link on the dynamic_links_domain string, pointing at the
     * share URL plus the slug. The social preview uses the header as title and the thumbnail URL
     * (note) as image, and ApiUrls.version is set as the minimum Android app version. Firebase is
     * then asked to shorten the link. Only a successful shortening reaches shareCampaign; a failed
     * task shows a Snackbar from the complete listener, while the failure listener does nothing.
     */
    public void shareLink() {
        String link = getString(R.string.dynamic_links_domain);
        try {
            // "UTF-8" is a charset every Java platform must support, so the
            // UnsupportedEncodingException branch that returns silently is not reached in
            // practice.
            String deepLink = URLDecoder.decode(ApiUrls.shareUrl + slug, "UTF-8");
            // With a null campaign the title is null, and the description stays a fixed prompt.
            DynamicLink.SocialMetaTagParameters.Builder shareBuilder = new DynamicLink.SocialMetaTagParameters.Builder()
                    .setDescription("To know more, follow the link.").setTitle(campaign != null ? campaign.getJid() : null);
            // An image is attached only when the thumbnail URL is non-null and non-empty;
            // otherwise the preview carries no image.
            if (campaign != null && campaign.getNote() != null && !campaign.getNote().equalsIgnoreCase("")) {
                shareBuilder.setImageUrl(Uri.parse(campaign.getNote()));
            }
            DynamicLink.SocialMetaTagParameters shareCheckin = shareBuilder.build();
            final DynamicLink dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse(deepLink))
                    .setDynamicLinkDomain(link)
                    .setSocialMetaTagParameters(shareCheckin)
                    .setAndroidParameters(
                            new DynamicLink.AndroidParameters.Builder()
                                    .setMinimumVersion(ApiUrls.version)
                                    .build()
                    )
                    .buildDynamicLink();

            // The long link's URI string is URL-decoded again before it is passed to setLongLink
            // for the shortening request.
            String dynamicLinkUri = dynamicLink.getUri().toString();
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLongLink(Uri.parse(URLDecoder.decode(dynamicLinkUri, "UTF-8")))
                    .buildShortDynamicLink()

                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                        }
                    })

                    .addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
                        @Override
                        public void onComplete(Task<ShortDynamicLink> task) {
                            if (task.isSuccessful()) {
                                // Short link created
                                Uri shortLink = task.getResult().getShortLink();
                                shareCampaign(shortLink.toString());
                            } else {
                                Snackbar.make(findViewById(R.id.campaign_details), "Something went wrong. Please try again.", Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            return;
        }
    }

    /**
     * Every return hides the dim overlay that was shown when a popup opened. From the report or
     * strike popup (request 2345), a non-empty msg extra is shown as a Snackbar. From the comments
     * popup (1888), the activity relaunches when the owner's image is missing from the Volley
     * memory cache. Other codes, such as the profile's 1, only hide the overlay.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dimLayout.setVisibility(View.GONE);
        if(requestCode == 2345) {
            if(data != null && data.getStringExtra("msg") != null && !data.getStringExtra("msg").equalsIgnoreCase("")) {
                Snackbar.make(findViewById(R.id.campaign_details), data.getStringExtra("msg"), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        }
        else if(requestCode == 1888) {
            // Back from comments: reload when the owner's thumbnail is no longer cached
            if(owner != null) {
                ImageLoader.ImageCache imgCache = VolleyManager.getInstance().getImageCache();
                // The lookup key is the size and scale prefix followed by the owner's image URL.
                // It must match the key the ImageLoader stored for the thumbnail, or the lookup
                // always misses and every return from comments relaunches the screen.
                Bitmap bitmap = imgCache.getBitmap("#W140#H140#S3" + owner.getImageUrl());
                if (bitmap == null) {
                    Intent intent = getIntent();
                    // load_comment is removed so the relaunch does not reopen the comment popup,
                    // and refresh=true is added so the next loadCampaign sends the refresh
                    // parameter.
                    intent.removeExtra("load_comment");
                    intent.putExtra("refresh", true);
                    AppUtils.relaunchActivity(DetailsActivity.this, intent);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back always leads to HomeActivity. After the default handling, this activity finishes and a
     * new HomeActivity starts, which also covers screens opened from a link with nothing behind
     * them.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(context, HomeActivity.class);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // The decor view is cached in the field at creation. hideSystemUi and showSystemUi fetch
        // their own reference.
        decorView = getWindow().getDecorView();

        campaignApi = new CampaignApi(this);

        // context must be set before the repository lookup and before any listener or dialog that
        // reads it.
        context = this;
        campaignStore = CampaignRepository.getInstance(context);
        headerText = (TextView) findViewById(R.id.tv_header);
        descriptionText = (TextView) findViewById(R.id.tv_description);
        dateTimeText = (TextView) findViewById(R.id.tv_dateTime);
        userThumbnail = (CircularNetworkImageView) findViewById(R.id.userThumbnailImage);
        userThumbnail.setImageResource(R.drawable.default_user_icon);
        dimLayout = (ConstraintLayout) findViewById(R.id.bac_dim_layout);
        progressBar = (ProgressBar)findViewById(R.id.pb_retrieving_campaign);
        // The private "Creds" preferences hold the username, plus the client_key and client_secret
        // values that gate the two rating listeners.
        prefs = getSharedPreferences("Creds", MODE_PRIVATE);
        username = prefs.getString("uname", "test");
        approveCountText = (TextView) findViewById(R.id.count_approve);
        disapproveCountText = (TextView) findViewById(R.id.count_disapprove);
        nodeButton = (ImageButton) findViewById(R.id.imgBtnNode);
        disapproveButton = (ImageButton) findViewById(R.id.imgBtnDisapprove);
        approveButton = (ImageButton) findViewById(R.id.imgBtnApprove);
        deleteButton = (ImageButton) findViewById(R.id.imgBtnDelete);
        commentButton = (ImageButton) findViewById(R.id.imgBtnComment);
        reportButton = (ImageButton) findViewById(R.id.imgBtnReport);
        admStrikeButton = (ImageButton) findViewById(R.id.imgBtnAdmStrike);
        previewImageView = (NetworkImageView) findViewById(R.id.network_img_view);
        previewImageButton = (ImageButton) findViewById(R.id.imgBtnPreviewImage);
        aggregatedLayout = (ConstraintLayout) findViewById(R.id.aggregated_layout);
        uniqueViewsIcon = (ImageView) findViewById(R.id.imageview_unique_views);
        uniqueViewsText = (TextView) findViewById(R.id.tv_unique_views);
        adminPostIcon = (ImageView) findViewById(R.id.img_view_is_admin_post);

        // Role-dependent views start hidden and populateViews reveals the ones that apply. The
        // rating, delete and report buttons use INVISIBLE, which keeps their layout space; strike,
        // enclosure and the views icon use GONE, which removes it.
        deleteButton.setVisibility(View.INVISIBLE);
        approveButton.setVisibility(View.INVISIBLE);
        disapproveButton.setVisibility(View.INVISIBLE);
        reportButton.setVisibility(View.INVISIBLE);
        admStrikeButton.setVisibility(View.GONE);
        nodeButton.setVisibility(View.GONE);
        uniqueViewsIcon.setVisibility(View.GONE);

        alreadyRatedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar.make(findViewById(R.id.campaign_details), "You have already rated, this post, which cannot be updated.", Snackbar.LENGTH_LONG).show();
            }
        };
        ownPostListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar.make(findViewById(R.id.campaign_details), "You cannot rate your own post.", Snackbar.LENGTH_LONG).show();
            }
        };
        // Rates +1 only when a client_key is stored; without one the tap does nothing. The slug
        // passed is campaign.getChatId(), which the response's slug field fills.
        approveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String clientKey = prefs.getString("client_key", null);
                if (clientKey != null) {
                    showProgress();
                    rateCampaign(campaign.getChatId(), 1, DetailsActivity.this.getApplicationContext());
                }
            }
        };
        approveButton.setOnClickListener(approveClickListener);
        // The thumbs-down path checks client_secret rather than client_key before rating 0 and
        // showing the spinner.
        disapproveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String clientSecret = prefs.getString("client_secret", null);
                if (clientSecret != null) {
                    showProgress();
                    rateCampaign(campaign.getChatId(), 0, DetailsActivity.this.getApplicationContext());
                }
            }
        };
        disapproveButton.setOnClickListener(disapproveClickListener);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        // Opens the comment popup with the campaign, the optional comment and a load_comment flag,
        // using request code 1888 so onActivityResult can decide whether to reload. The dim
        // overlay stays up until the popup returns.
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CommentPopupActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("Campaign", campaign);
                bundle.putSerializable("Comment", comment);
                if(loadComment) {
                    bundle.putBoolean("load_comment", true);
                }
                intent.putExtras(bundle);
                startActivityForResult(intent, 1888);
                dimLayout.setVisibility(View.VISIBLE);
            }
        });
        // Report needs a confirm dialog whose callback passes Boolean true. The popup then opens
        // with request code 2345, whose msg extra is shown on return.
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showConfirmDialog(context, "Are you sure you want to report this?", new UserCallback() {
                    @Override
                    public void onResult(String key, Object data) {
                        if(data != null && data instanceof Boolean) {
                            if((boolean) data) {
                                dimLayout.setVisibility(View.VISIBLE);
                                Intent intent = new Intent(context, ReportPopupActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("Campaign", campaign);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 2345);
                            }
                        }
                    }
                });
            }
        });
        // Admin strike uses the same popup and request code as report. The popup is told apart by
        // the extra is_admin=true, and the campaign is put as a Parcelable here.
        admStrikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showConfirmDialog(context, "As an admin, are you sure you want to strike this post?", new UserCallback() {
                    @Override
                    public void onResult(String key, Object data) {
                        if(data != null && data instanceof Boolean) {
                            if((boolean) data) {
                                dimLayout.setVisibility(View.VISIBLE);
                                Intent intent = new Intent(context, ReportPopupActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("Campaign", campaign);
                                bundle.putBoolean("is_admin", true);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 2345);
                            }
                        }
                    }
                });

            }
        });
        // Extras are read only after every listener exists. load_comment and refresh are then
        // removed from the intent, so a later relaunch with getIntent() does not carry them unless
        // they are added again, as onActivityResult does for refresh.
        campaign = (ChatInfo) getIntent().getSerializableExtra("Campaign");
        comment = (Contact) getIntent().getSerializableExtra("Comment");
        loadComment = getIntent().getBooleanExtra("load_comment", false);
        refresh = getIntent().getBooleanExtra("refresh", false);
        getIntent().removeExtra("load_comment");
        getIntent().removeExtra("refresh");
        if(campaign != null) {
            headerText.setText(campaign.getJid());
            String dateTime = AppUtils.formatDateTime(campaign.getUpdatedTime());
            dateTimeText.setText(dateTime);
            slug = campaign.getChatId();
        }
        else {
            // Without a Campaign extra the screen must have been opened by a link: its data string
            // must start with ApiUrls.shareUrl, and the slug is the rest. Example: shareUrl
            // followed by "abc" yields slug "abc".
            campaign = new ChatInfo();
            // Opened from a link: the slug follows the share link prefix
            slug = getIntent().getDataString().substring(ApiUrls.shareUrl.length());
        }
        // Online, the server copy is fetched and populateViews runs from its callback. Offline,
        // the repository copy is shown directly, and populateViews checks campaign for null.
        if(AppUtils.isNetworkConnected(context)) {
            loadCampaign(slug);
        }
        else {
            campaign = campaignStore.getCampaign(slug);
            populateViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_details, menu);
        return true;
    }

    /**
     * Handles share and walkthrough replay. Every item also goes on to the superclass handler,
     * whose return value is passed back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            shareLink();
        }
        else if(id == R.id.item_walk_through) {
            // Clears the single-use record for the tour key, so showWalkthrough shows it again
            // even after it has been seen.
            MaterialShowcaseView.resetSingleUse(this, "details_activity_walkthrough_01");
            showWalkthrough();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens EnclosureActivity with a new AreaNode named after the post's origin node. The View
     * argument only fits the click-handler signature and is not read.
     */
    public void openNodeDetail(View view) {
        enclosure = new AreaNode();
        enclosure.setNodeName(campaign.getAddress());

        Intent intent = new Intent(this, EnclosureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("enclosure", enclosure);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens the author's profile by the tag username, but only when online and when the tag is
     * known. Each failure shows its own Snackbar anchored to the tapped view. Request code 1 has
     * no branch in onActivityResult beyond hiding the overlay.
     */
    public void openProfile(View view) {
        if(AppUtils.isNetworkConnected(this)) {
            if(campaign != null && campaign.getFirstName() != null) {
                Intent intent = new Intent(this, UserProfileActivity.class);
                intent.putExtra("username", campaign.getFirstName());
                startActivityForResult(intent, 1);
            }
            else {
                Snackbar.make(view, "User does not exist.", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
        else {
            Snackbar.make(view, "Please check your internet connection and try again.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Switches between the full-screen image preview and the details layout. Showing the preview
     * hides the aggregated layout and calls hideSystemUi; hiding it restores both. The preview's
     * current visibility is the only state, so each tap flips the screen to the other mode.
     */
    public void toggleView(View view) {
        if(previewImageView.getVisibility() == View.VISIBLE) {
            previewImageView.setVisibility(View.INVISIBLE);
            aggregatedLayout.setVisibility(View.VISIBLE);
            showSystemUi();
        }
        else {
            previewImageView.setVisibility(View.VISIBLE);
            aggregatedLayout.setVisibility(View.INVISIBLE);
            hideSystemUi();
        }
    }
}
