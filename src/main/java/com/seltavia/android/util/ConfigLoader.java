package com.seltavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.view.activity.UserProfileActivity;

/**
 * Carries out the pending actions the backend reports for the user (verify/action codes)
 */
public class ConfigLoader {

    /**
     * Carries out one pending action
     *
     * @param context - The calling screen
     * @param action - The pending action
     * @param preferences - The client's preferences
     * @param callback - Called with the action's name as key once it is done
     */
    public static void loadConfig(Context context, final ApiUrls.PendingAction action, SharedPreferences preferences, final UserCallback callback) {
        switch (action) {
            case PROFILE_NOT_COMPLETE:
                // The profile screen asks for the missing names and takes over from the caller, so no callback
                Intent intent = new Intent(context, UserProfileActivity.class);
                intent.putExtra("username", preferences.getString("uname", null));
                intent.putExtra("is_profile_complete", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                break;
            case REFRESH_PUSH_TOKEN:
                AppUtils.updatePushToken(context, preferences, new UserCallback() {
                    @Override
                    public void onResult(String key, Object result) {
                        callback.onResult(action.name(), result);
                    }
                });
                break;
        }
    }
}
