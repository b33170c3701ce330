/*
 * Static helpers shared across the app: time formatting, silent activity relaunch, dialogs, JPEG
 * compression, connectivity and foreground checks, and WorkManager scheduling of
 * RemoteConnectionWorker. Several methods form chains over the SharedPreferences returned by
 * ServiceApplication.getPreferences(). handleDeepLink stores a referral code and timestamp, or a
 * shared-content suffix, from an incoming dynamic link. submitStoredReferral later sends that
 * stored pair through updateUserReferral and clears it once the server reports success.
 * updatePushToken likewise reads a stored push token, posts it via registerPushToken and removes
 * it on success. Network calls go through the shared VolleyManager request queue and report back
 * asynchronously through UserCallback.onResult.
 */
package com.seltavia.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Current Unix time in whole seconds, with the milliseconds truncated; this is the unit that
     * formatTimeAgo and formatDateTime expect.
     */
    public static long nowInSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Turns a Unix timestamp in seconds into a label based on its age relative to now. The buckets
     * are tested in order: exactly 1 second, under 59 seconds, under 59 minutes, under 1440
     * minutes (one day), up to 10080 minutes (one week), up to 525600 minutes (365 days), and
     * anything older. For example, an age of 7200 seconds is 120 minutes, so it reaches the hour
     * bucket and gives "2 hours ago". An age of 0 or a future timestamp gives a value below 59 and
     * lands in the seconds bucket.
     */
    public static String formatTimeAgo(long timestamp) {
        long currentTime = System.currentTimeMillis() / 1000;
        String formattedText;
        if (((currentTime - timestamp) == 1))
            formattedText = "just now";
        else if ((currentTime - timestamp) < 59)
            formattedText = (currentTime - timestamp) + " secs ago";
        else if ((currentTime - timestamp) / 60 < 59)
            formattedText = (currentTime - timestamp) / 60 + " mins ago";
        else if ((currentTime - timestamp) / 60 < 1440) {
            // The difference is cast to int before dividing. Ages from 59 minutes up to 7199
            // seconds therefore yield 0 or 1 and take the singular "an hour ago" text.
            int hours = (int) (currentTime - timestamp) / 3600;
            if (hours > 1)
                formattedText = hours + " hours ago";
            else
                formattedText = "an hour ago";
        } else if ((currentTime - timestamp) / 60 <= 10080) {
            // One day is 86400 seconds, so ages from 86400 to 172799 give "1 day ago" and 259200
            // gives "3 days ago". The upper bound of 10080 minutes tops out at 7 days.
            int days = (int) (currentTime - timestamp) / 86400;
            if (days > 1)
                formattedText = days + " days ago";
            else
                formattedText = days + " day ago";
        } else if ((currentTime - timestamp) / 60 <= 525600) {
            // Ages within a year show only the month and day, formatted in the default locale and
            // time zone. The seconds are multiplied by 1000 because Date takes milliseconds.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
            formattedText = dateFormat.format(new Date(timestamp * 1000));
        } else {
            // Older timestamps also include the year.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
            formattedText = dateFormat.format(new Date(timestamp * 1000));
        }
        return formattedText;
    }

    /**
     * Restarts a screen without visible animation by finishing the current activity and starting
     * the given intent. The no-animation flag is set on the intent, and transitions are overridden
     * with zero both before and after finish, so neither the closing nor the opening animation
     * plays.
     */
    public static void relaunchActivity(android.app.Activity activity, Intent intent) {
        activity.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }

    /**
     * Sends a locally stored push token to the server, but only when the boolean under
     * "push_token_is_updated" is true. On a success response both keys are removed, so the next
     * call reports "No local token to be updated". If the flag is set but no token is stored, the
     * callback is never invoked.
     */
    public static void updatePushToken(Context context, final SharedPreferences preferences, final UserCallback callback) {
        Boolean tokenNotSynched = preferences.getBoolean("push_token_is_updated", false);
        if (tokenNotSynched) {

            String token = preferences.getString("push_token", null);
            if (token != null) {
                AppUtils.registerPushToken(context, token, new UserCallback() {
                    @Override
                    public void onResult(String result, Object resultData) {
                        // registerPushToken hands over the response object, or null on a network
                        // error. Null, a missing success field and a false success field all count
                        // as failure here.
                        if (resultData != null && resultData instanceof JSONObject) {
                            try {
                                JSONObject response = (JSONObject) resultData;
                                if (response.has("success") && response.getBoolean("success")) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.remove("push_token_is_updated");
                                    editor.remove("push_token");
                                    // commit writes synchronously, so the keys are already gone
                                    // when the caller is notified.
                                    editor.commit();
                                    callback.onResult("FCM token updated", response);
                                } else {
                                    callback.onResult("FCM token update failed", null);
                                }
                            } catch(JSONException jsonError) {
                            }
                        } else {
                            callback.onResult("FCM token update failed", null);
                        }
                    }
                });
            }
        } else {
            callback.onResult("No local token to be updated", null);
        }
    }

    /**
     * Resolves a Firebase Dynamic Link from the launching intent. The context must be an Activity,
     * because it is cast both to read the intent and to scope the listeners to that activity's
     * lifecycle. The success listener saves referral data or shared content to preferences. The
     * completion listener separately reports the raw PendingDynamicLinkData, or null when the task
     * failed or found no link.
     */
    public static void handleDeepLink(final Context context, final UserCallback callback) {
        com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance()
                .getDynamicLink(((android.app.Activity) context).getIntent())
                .addOnSuccessListener((android.app.Activity) context, new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.dynamiclinks.PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(com.google.firebase.dynamiclinks.PendingDynamicLinkData pendingDynamicLinkData) {
                            // Get deep link from result (may be null if no link is found)
                            Uri deepLink = null;
                            if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
                                if (deepLink != null) {
                                    String refParameterValue = deepLink.getQueryParameter("ref");
                                    String timestampParameterValue = deepLink.getQueryParameter("timestamp");
                                    // The shared-content value drops as many leading characters as
                                    // ApiUrls.shareUrl has, so it assumes the link begins with
                                    // that URL.
                                    String nonReferralParameterValue = deepLink.toString().substring(ApiUrls.shareUrl.length());

                                    SharedPreferences preferences = ServiceApplication.getPreferences();

                                    // A link with both a non-empty ref and a non-empty timestamp
                                    // is treated as a referral and saved for submitStoredReferral.
                                    // Only otherwise is the path suffix saved as shared content.
                                    if (refParameterValue != null && !refParameterValue.equalsIgnoreCase("")
                                            && timestampParameterValue != null && !timestampParameterValue.equalsIgnoreCase("")
                                            ) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("recent_deep_link_ref_code", refParameterValue);
                                        editor.putString("recent_deep_link_ref_timestamp", timestampParameterValue);
                                        editor.commit();
                                    } else if (nonReferralParameterValue != null && !nonReferralParameterValue.equalsIgnoreCase("")) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("recent_deep_link_shared_content", nonReferralParameterValue);
                                        editor.commit();
                                    }
                                }
                            }
                    }
                })
                .addOnCompleteListener((android.app.Activity) context, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.dynamiclinks.PendingDynamicLinkData>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.dynamiclinks.PendingDynamicLinkData> task) {
                        // Reports to the caller whether or not the link carried referral data, so
                        // the caller can act on the link itself.
                        if (task != null && task.isSuccessful() && task.getResult() != null) {
                            callback.onResult("data", task.getResult());
                        } else {
                            callback.onResult("data is null", null);
                        }
                    }
                })
                .addOnFailureListener((android.app.Activity) context, new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /**
     * Shows an OK/Cancel dialog that the back button cannot dismiss, so the callback always fires
     * with one of the two choices. The result text is the same for both buttons; the result data
     * is true for OK and false for Cancel.
     */
    public static void showConfirmDialog(Context context, String message, final UserCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onResult("Cancel called", true);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onResult("Cancel called", false);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the referral code and timestamp saved by handleDeepLink to the server once. If
     * "recent_deep_link_ref_updated_flag" is already set, the stored pair and "is_new_user" are
     * simply discarded. Otherwise updateUserReferral is called, and on a success response the pair
     * is removed and the flag is set, so later calls go down the discard path.
     */
    public static void submitStoredReferral(SharedPreferences preferences) {
        String refParameterValue = ServiceApplication.getPreferences().getString("recent_deep_link_ref_code", null);
        String timestampParameterValue = ServiceApplication.getPreferences().getString("recent_deep_link_ref_timestamp", null);
        if (refParameterValue != null && !refParameterValue.equalsIgnoreCase("")
                && timestampParameterValue != null && !timestampParameterValue.equalsIgnoreCase("")
                ) {
            if (ServiceApplication.getPreferences().getBoolean("recent_deep_link_ref_updated_flag", false)) {
                SharedPreferences.Editor editor = ServiceApplication.getPreferences().edit();
                editor.remove("recent_deep_link_ref_code");
                editor.remove("recent_deep_link_ref_timestamp");
                editor.remove("is_new_user");
                editor.putBoolean("recent_deep_link_ref_updated_flag", true);
                editor.commit();
            } else {
                updateUserReferral(refParameterValue, timestampParameterValue, new UserCallback() {
                    @Override
                    public void onResult(String result, Object resultData) {
                        // updateUserReferral passes a JSONObject only when success is true, and
                        // null on a false success or a network error. In the null case nothing is
                        // cleared, and the stored pair stays for a later call.
                        if (resultData != null && resultData instanceof JSONObject) {
                            try {
                                JSONObject response = (JSONObject) resultData;
                                if (response.has("success") && response.getBoolean("success")) {
                                    SharedPreferences.Editor editor = ServiceApplication.getPreferences().edit();
                                    editor.remove("recent_deep_link_ref_code");
                                    editor.remove("recent_deep_link_ref_timestamp");
                                    editor.putBoolean("recent_deep_link_ref_updated_flag", true);
                                    editor.commit();
                                }
                            } catch (JSONException jsonError) {
                                jsonError.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends the referral code and timestamp as query parameters on a GET to the referrer URL; a
     * null or empty code adds no parameters. The callback receives the parsed JSON when success is
     * true, and null when success is false or the request fails. It is not called at all when the
     * body lacks a success field or is not valid JSON.
     */
    public static void updateUserReferral(String refCode, String refTimestamp, final UserCallback callback) {
        Map<String, String> parameters = null;
        if (refCode != null && !refCode.equalsIgnoreCase("")) {
            parameters = new HashMap<String, String>();
            parameters.put("user_ref", refCode);
            parameters.put("ref_timestamp", refTimestamp);
        }
        String requestUrl = new UrlBuilder().buildUrl(ApiUrls.referrerUrl, parameters);
        StringRequest stringRequest = new StringRequest(requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            if (responseJson.has("success")) {
                                if (responseJson.getBoolean("success")) {
                                    callback.onResult("user referral update", responseJson);
                                } else {
                                    callback.onResult("user referral update", null);
                                }
                            }
                        } catch (JSONException jsonError) {
                            jsonError.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult("user referral update error", null);
                    }
                });
        VolleyManager.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * True only when an active network exists and reports itself connected. A missing active
     * network counts as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Queues a single run of RemoteConnectionWorker, which WorkManager holds until a network
     * connection is available. It shares the "RemoteWorker" tag with the periodic request, so both
     * can be looked up or cancelled together.
     */
    public static void scheduleRemoteWorkerOnce() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest remoteSubmitRequest = new OneTimeWorkRequest.Builder(RemoteConnectionWorker.class)
                .setConstraints(constraints)
                .addTag("RemoteWorker")
                .build();
        WorkManager.getInstance().enqueue(remoteSubmitRequest);
    }

    public static void schedulePeriodicRemoteWorker() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Fifteen minutes is the minimum interval WorkManager accepts for periodic work. Plain
        // enqueue adds a new periodic request on each call rather than replacing an existing one.
        PeriodicWorkRequest remoteSubmitRequest = new PeriodicWorkRequest.Builder(RemoteConnectionWorker.class, 15 ,TimeUnit.MINUTES)
                .addTag("RemoteWorker")
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance().enqueue(remoteSubmitRequest);
    }

    /**
     * Encodes the bitmap as JPEG and, while the result exceeds maxSizeKb and quality is still
     * above 25, recurses with quality lowered by 25. Starting at 100, the attempts are 100, 75, 50
     * and 25, and the last result is returned whatever its size. Size is compared in whole
     * kilobytes, so 205823 bytes counts as 200 KB and passes a 200 KB limit.
     */
    public static byte[] compressBitmap(Bitmap sourceBitmap, int quality, int maxSizeKb) {
        //quality from 0 to 100
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        sourceBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        if (stream.size() / 1024 > maxSizeKb && quality > 25) {
            return compressBitmap(sourceBitmap, quality - 25, maxSizeKb);
        }
        return stream.toByteArray();
    }

    /**
     * Formats Unix seconds as an absolute 12-hour date and time with an AM/PM marker, in the
     * default locale and time zone.
     */
    public static String formatDateTime(long timestamp) {
        String pattern = "MMM dd, yyyy h:mm a";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(timestamp * 1000));
    }

    /**
     * Removes the key entirely rather than writing zero, and commits synchronously.
     */
    public static void clearNewPostsCounter() {
        SharedPreferences.Editor editor = ServiceApplication.getPreferences().edit();
        editor.remove("new_posts_counter");
        editor.commit();
    }

    public static void clearNewChatsCounter() {
        SharedPreferences.Editor editor = ServiceApplication.getPreferences().edit();
        editor.remove("new_chats_counter");
        editor.commit();
    }

    /**
     * Posts the token with type "google" as a JSON body to the push token endpoint. The callback
     * receives the server's JSON object, or null on any Volley error; checking the success field
     * is left to updatePushToken.
     */
    public static void registerPushToken(final Context context, String pushToken, final UserCallback callback) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("token", pushToken);
            jsonParams.put("type", "google");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        String requestUrl = new UrlBuilder().buildUrl(ApiUrls.pushTokenUrl, null);
        JsonObjectRequest remoteRequest = new JsonObjectRequest(
                Request.Method.POST,
                requestUrl,
                jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResult("push token remote update response", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult("push token remote update response", null);
                    }
                });
        VolleyManager.getInstance().getRequestQueue().add(remoteRequest);
    }

    /**
     * Finds this app's process among the running processes by package name and checks for
     * foreground importance. Returns false when the list is null or no process matches, including
     * any process whose name differs from the package name.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
