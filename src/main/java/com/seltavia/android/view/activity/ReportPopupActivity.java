/*
 * Shows a popup form for reporting either a campaign or a comment, and sends the chosen report
 * type and the optional trimmed text to the server. The "is_admin" extra picks the admin API call
 * or the regular one. The radio buttons update reportType through onRadioButtonClicked. The value
 * is read only when the submit button is tapped. When the reply is a JSONObject whose "success" is
 * true, the popup returns result code 2345 with the server's "msg" (if any) and closes. Any other
 * reply leaves it open.
 */
package com.seltavia.android.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.seltavia.android.R;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.model.Contact;
import com.seltavia.android.network.api.campaign.CampaignApi;
import com.seltavia.android.network.api.comment.CommentApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportPopupActivity extends BaseActivity {
    private String logTag = ReportPopupActivity.class.getSimpleName();
    RadioGroup reportTypeGroup;

    /**
     * These values are passed unchanged into the campaign and comment API calls, so the server
     * sees one of these four kinds.
     */
    public enum ReportType {
        REPORT_INCORRECT,
        REPORT_SPAM,
        REPORT_PROFANITY,
        REPORT_PRVACY_HARASSMENT
    }

    /**
     * Set to REPORT_INCORRECT in onCreate, so a submit with no radio tap still sends a valid type.
     */
    ReportType reportType;

    /**
     * Both API helpers are built during field initialisation, so they get the activity before
     * onCreate has run.
     */
    CampaignApi campaignApi = new CampaignApi(this);
    CommentApi commentApi = new CommentApi(this);

    Context context;
    EditText reviewText;
    FloatingActionButton submitButton;
    ChatInfo campaign;
    Contact comment;
    /**
     * Filled from getBooleanExtra with a default of false, so it is never null once onCreate has
     * run and unboxing it at the click is safe.
     */
    Boolean isAdmin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_popup);
        // Tapping outside the popup closes it without setting a result.
        setFinishOnTouchOutside(true);

        reportTypeGroup = (RadioGroup) findViewById(R.id.radioGroupReportType);
        reviewText = (EditText) findViewById(R.id.et_optional_review);
        submitButton = (FloatingActionButton) findViewById(R.id.fab);
        reportType = ReportType.REPORT_INCORRECT;
        // The campaign must arrive as a Parcelable and the comment as a Serializable. A missing
        // extra simply leaves that field null.
        campaign = getIntent().getParcelableExtra("Campaign");
        comment = (Contact) getIntent().getSerializableExtra("Comment");
        isAdmin = getIntent().getBooleanExtra("is_admin", false);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Sizes the window to 80% of the screen width and 60% of its height. For example, a
        // 1080x1920 display gives an 864x1152 popup, and the int cast drops any fraction.
        getWindow().setLayout((int) (width * .8), (int) (height * .6));
        context = this;
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The campaign is checked first, so a comment is reported only when no campaign
                // was passed. If neither was passed, tapping submit does nothing.
                if (campaign != null) {
                    if (isAdmin) {
                        // The review text is trimmed before sending and may be empty.
                        campaignApi.reportCampaignAdmin(campaign.getChatId(), reportType, reviewText.getText().toString().trim(), new UserCallback() {
                            @Override
                            public void onResult(String key, Object result) {
                                // Null or non-JSON replies are ignored, and the popup stays open
                                // so the user can submit again.
                                if (result != null && result instanceof JSONObject) {
                                    JSONObject jsonObject = (JSONObject) result;
                                    try {
                                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                            Intent returnIntent = new Intent();
                                            if (jsonObject.has("msg")) {
                                                Log.d(logTag, "jsonObject.getString(\"msg\"): " + jsonObject.getString("msg"));
                                                returnIntent.putExtra("msg", jsonObject.getString("msg"));
                                            }
                                            // The starting activity receives 2345 as the result
                                            // code, with "msg" only when the server sent one.
                                            setResult(2345, returnIntent);
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        // Regular-user campaign report, with the same reply handling as the admin
                        // branch.
                        campaignApi.reportCampaign(campaign.getChatId(), reportType, reviewText.getText().toString().trim(), new UserCallback() {
                            @Override
                            public void onResult(String key, Object result) {
                                if (result != null && result instanceof JSONObject) {
                                    JSONObject jsonObject = (JSONObject) result;
                                    try {
                                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                            Intent returnIntent = new Intent();
                                            if (jsonObject.has("msg")) {
                                                Log.d(logTag, "jsonObject.getString(\"msg\"): " + jsonObject.getString("msg"));
                                                returnIntent.putExtra("msg", jsonObject.getString("msg"));
                                            }
                                            setResult(2345, returnIntent);
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                } else if (comment != null) {
                    if (isAdmin) {
                        // A comment is identified to the server by its campaign slug plus its own
                        // comment slug.
                        commentApi.strikeCommentAdmin(comment.getCampaignSlug(), comment.getCommentSlug(), reportType, reviewText.getText().toString().trim(), new UserCallback() {
                            @Override
                            public void onResult(String key, Object result) {
                                Log.i(logTag, "123ADMIN commentAPI.reportComment() called.");
                                if (result != null && result instanceof JSONObject) {
                                    JSONObject jsonObject = (JSONObject) result;
                                    try {
                                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                            Intent returnIntent = new Intent();
                                            if (jsonObject.has("msg")) {
                                                Log.d(logTag, "jsonObject.getString(\"msg\"): " + jsonObject.getString("msg"));
                                                returnIntent.putExtra("msg", jsonObject.getString("msg"));
                                            }
                                            setResult(2345, returnIntent);
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        // Regular-user comment strike, with the same reply handling as the admin
                        // branch.
                        commentApi.strikeComment(comment.getCampaignSlug(), comment.getCommentSlug(), reportType, reviewText.getText().toString().trim(), new UserCallback() {
                            @Override
                            public void onResult(String key, Object result) {
                                Log.i(logTag, "123 commentAPI.reportComment() called.");
                                if (result != null && result instanceof JSONObject) {
                                    JSONObject jsonObject = (JSONObject) result;
                                    try {
                                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                            Intent returnIntent = new Intent();
                                            if (jsonObject.has("msg")) {
                                                Log.d(logTag, "jsonObject.getString(\"msg\"): " + jsonObject.getString("msg"));
                                                returnIntent.putExtra("msg", jsonObject.getString("msg"));
                                            }
                                            setResult(2345, returnIntent);
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }


                }

            }
        });
    }

    /**
     * Changes reportType only when the tapped button is now checked. Ids not in the switch leave
     * the previous choice in place.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.radioButtonIncorrect:
                if (checked)
                    reportType = ReportType.REPORT_INCORRECT;
                break;
            case R.id.radioButtonSpam:
                if (checked)
                    reportType = ReportType.REPORT_SPAM;
                break;
            case R.id.radioButtonProfanity:
                if (checked)
                    reportType = ReportType.REPORT_PROFANITY;
                break;
            case R.id.radioButtonPrivacyHarassment:
                if (checked)
                    reportType = ReportType.REPORT_PRVACY_HARASSMENT;
                break;
        }
    }
}
