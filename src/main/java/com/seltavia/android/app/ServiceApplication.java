package com.seltavia.android.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Application: gives the app context and the stored credentials/settings to every part of the app
 */
public class ServiceApplication extends Application {

    private static ServiceApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ServiceApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    // The "Creds" preferences the rest of the app reads and writes
    public static SharedPreferences getPreferences() {
        return instance.getSharedPreferences("Creds", Context.MODE_PRIVATE);
    }
}
