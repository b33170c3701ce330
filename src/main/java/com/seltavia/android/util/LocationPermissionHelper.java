package com.seltavia.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.seltavia.android.connection.network.UserCallback;

/**
 * Asks the user for the location permission; the callback runs once it is granted
 */
public class LocationPermissionHelper {

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private FragmentActivity activity;
    private UserCallback callback;

    public LocationPermissionHelper(FragmentActivity activity, UserCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(int requestCode) {
        // The request goes through a fragment without a view, so the answer comes back here and not to the activity
        RequestFragment fragment = new RequestFragment();
        fragment.requestCode = requestCode;
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "location_permission").commit();
    }

    public static class RequestFragment extends Fragment {
        int requestCode;
        UserCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null)
                requestPermissions(LOCATION_PERMISSIONS, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commit();
            if (callback != null && hasLocationPermission(getActivity()))
                callback.onResult("permission granted", requestCode);
        }
    }
}
