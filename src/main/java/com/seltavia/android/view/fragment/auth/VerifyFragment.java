/*
 * Confirms the one-time code sent during registration and turns the reply into stored credentials.
 * It reads the request time and phone number from the "Creds" preferences and runs a countdown for
 * whatever remains of a 120-second window, leaving for SplashActivity when the countdown ends.
 * While the fragment is resumed, an SMS receiver fills in a five-digit code from a matching
 * message and presses the verify button itself. A successful verifyCode reply saves the client key
 * and secret to preferences and AppState, then completeRegistration checks them with
 * verifyCredentials and routes to the profile screen, the splash screen or back to registration.
 */
package com.seltavia.android.view.fragment.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltavia.android.R;
import com.seltavia.android.app.AppState;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.api.register.RegisterApi;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.view.activity.RegisterActivity;
import com.seltavia.android.view.activity.SplashActivity;
import com.seltavia.android.view.activity.UserProfileActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyFragment extends Fragment {


    /**
     * Created in onCreateView and stopped either in onDestroyView or when completeRegistration
     * succeeds.
     */
    CountDownTimer countDownTimer;
    TextView countdownText;
    EditText codeInput;
    RegisterApi apiClient;
    private SharedPreferences prefs;
    FloatingActionButton verifyButton;
    /**
     * Read once from preferences and sent with every verification request; it is null when no
     * number was stored, and in that case the countdown starts at zero.
     */
    String userPhoneNumber;
    private SmsMessage incomingSms;
    private String smsBody;
    private ProgressBar progressBar;
    /**
     * True from the first tick until the timer finishes or is cancelled; verifyCode uses it to
     * decide whether a rejected code sends the user back to registration.
     */
    private boolean isCountingDown = false;

    /**
     * Each PDU in the broadcast is decoded. A code is taken only when the body contains a
     * five-digit run and also matches inPattern; the code field is then filled and the verify
     * click handler runs at once, so the network check and the request take their normal path.
     */
    BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                Object[] smsExtras = (Object[]) extras.get("pdus");

                if (smsExtras != null) {
                    for (Object smsExtra : smsExtras) {
                        incomingSms = createSmsFromPdu(smsExtra, extras);
                        String smsFrom = incomingSms.getDisplayOriginatingAddress();
                        smsBody = incomingSms.getDisplayMessageBody();

                        // Any five consecutive digits match, so a body containing "123456" yields
                        // "12345", the first match.
                        Pattern outPattern = Pattern.compile("\\d{5}");
                        Matcher outMatcher = outPattern.matcher(smsBody);

                        Pattern inPattern = Pattern.compile("SeltaVia", Pattern.CASE_INSENSITIVE);
                        Matcher inMatcher = inPattern.matcher(smsBody);

                        if (outMatcher.find() && inMatcher.find()) {
                            codeInput.setText(outMatcher.group(0));
                            verifyButton.performClick();
                        }
                    }
                    // Runs once after all PDUs, whether or not a code was found; on an ordered
                    // broadcast it stops delivery to later receivers.
                    abortBroadcast();
                }
            }
        }
    };

    /**
     * From API 23 the PDU is decoded with the "format" extra of the same broadcast; older releases
     * only offer the single-argument form.
     */
    private SmsMessage createSmsFromPdu(Object smsExtra, Bundle bundle) {
        SmsMessage incomingSms;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String format = bundle.getString("format");
            incomingSms = SmsMessage.createFromPdu((byte[]) smsExtra, format);
        } else {
            incomingSms = SmsMessage.createFromPdu((byte[]) smsExtra);
        }

        return incomingSms;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_verify, container, false);
        // Uses the same "Creds" file that RegisterFragment writes.
        apiClient = new RegisterApi(getActivity());
        prefs = getActivity().getSharedPreferences("Creds", Context.MODE_PRIVATE);

        verifyButton = (FloatingActionButton) view.findViewById(R.id.fab_verify);
        countdownText = (TextView) view.findViewById(R.id.tvCountDownTimer);
        codeInput = (EditText) view.findViewById(R.id.etVerificationCode);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_verifying_user);

        long remainingOtpTime = 0;
        // otp_countdown is in seconds. If it was saved 40 seconds ago, remainingOtpTime is 120000
        // - 40 * 1000 = 80000 ms; after 120 seconds or more, or with no stored time or number, it
        // stays 0.
        long savedOtpTime = prefs.getLong("otp_countdown", -1);
        userPhoneNumber = prefs.getString("user_phone_number", null);

        //Check if otp time has expired or not
        if ((savedOtpTime != -1) && ((AppUtils.nowInSeconds() - savedOtpTime) < 120) && userPhoneNumber != null)
            remainingOtpTime = 120000 - (AppUtils.nowInSeconds() - savedOtpTime) * 1000;


        // Use a countdown timer, to show the time left within which user can enter the verification code
        countDownTimer = new CountDownTimer(remainingOtpTime, 1000) {

            // Minutes and seconds are shown without zero padding: 65000 ms left displays "1 : 5".
            public void onTick(long millisUntilFinished) {
                isCountingDown = true; //TODO Make sure this variable is accessed always in the main thread.
                countdownText.setText((millisUntilFinished / 1000) / 60 + " : "
                        + (millisUntilFinished / 1000) % 60);
            }

            // With a remaining time of 0, start calls onFinish straight away, so an expired or
            // missing window leaves this screen for SplashActivity immediately.
            public void onFinish() {
                isCountingDown = false;
                Intent intent = new Intent(getActivity(), SplashActivity.class);
                getActivity().finish();
                startActivity(intent);
            }
        }.start();

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress and touch blocking go on before the network check and are undone in the
                // offline branch; otherwise the callback in verifyCode undoes them.
                progressBar.setVisibility(View.VISIBLE);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                if (isNetworkAvailable()) {
                    // The typed code is sent without a length check, and the field is cleared
                    // right after.
                    verifyCode(v, userPhoneNumber, codeInput.getText().toString());
                    codeInput.setText("");
                } else {
                    progressBar.setVisibility(View.GONE);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    Snackbar.make(v, "Please check your internet connection.", Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        });
        verifyButton.bringToFront();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops further ticks and keeps onFinish from navigating after the view is
        // destroyed.
        countDownTimer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so messages are only read while the screen is
        // in the foreground and every unregister follows a register.
        getActivity().unregisterReceiver(smsReceiver);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        getActivity().registerReceiver(smsReceiver, filter);
    }

    /**
     * Sends the phone number and code; as in registration, the callback drops the reply if the
     * fragment is detached and otherwise clears the progress bar and touch block before anything
     * else.
     */
    private void verifyCode(final View view, final String phoneNumber, final String verificationCode) {
        apiClient.requestVerification(phoneNumber, verificationCode, new UserCallback() {

            @Override
            public void onResult(String eventType, Object result) {

                if (getActivity() == null)
                    return;
                progressBar.setVisibility(View.GONE);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);


                if (result != null && result instanceof JSONObject) {
                    final JSONObject jsonObject = (JSONObject) result;
                    try {
                        if (jsonObject.has("success")) {
                            if (jsonObject.getBoolean("success")) {
                                // Login user
                                try {
                                    // The creds object and its client_key, client_secret,
                                    // first_name and last_name fields are required: if any is
                                    // missing, the inner JSONException is logged before anything
                                    // is saved or navigated.
                                    JSONObject credsJsonObject = jsonObject.getJSONObject("creds");
                                    String clientKey = credsJsonObject.getString("client_key");
                                    String clientSecret = credsJsonObject.getString("client_secret");

                                    String first_name = credsJsonObject.getString("first_name");
                                    String last_name = credsJsonObject.getString("last_name");
                                    // username is optional and replaces uname when present;
                                    // is_new_user is only ever written as true, so a false or
                                    // absent flag leaves any earlier stored value unchanged.
                                    if (credsJsonObject.has("username")) {
                                        String username = credsJsonObject.getString("username");
                                        if (null != username) {
                                            SharedPreferences.Editor edit = prefs.edit();
                                            edit.remove("uname");
                                            edit.putString("uname", username);
                                            if (jsonObject.has("is_new_user")) {
                                                if (jsonObject.getBoolean("is_new_user")) {
                                                    edit.putBoolean("is_new_user", true);
                                                }
                                            }
                                            edit.commit();
                                        }
                                    }
                                    // saveCredentials runs first, so preferences and AppState
                                    // already hold the new key and secret when
                                    // completeRegistration sends its check.
                                    saveCredentials(clientKey, clientSecret);
                                    completeRegistration(first_name, last_name);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // While the timer still runs, a rejected code keeps the user here
                                // so another code can be tried; once it has finished, the user is
                                // sent back to RegisterActivity.
                                Snackbar.make(view, "INVALID VERIFICATION CODE", Snackbar.LENGTH_LONG).show();

                                if (!isCountingDown) {
                                    Snackbar.make(view, "Can't connect to server!", Snackbar.LENGTH_LONG).show();
                                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                                    getActivity().finish();
                                    startActivity(intent);
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                } else if (result == null) {
                    // A null result means no usable reply; a non-null result that is not a
                    // JSONObject shows nothing.
                    Snackbar.make(view, "Can't connect to the server !", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The stored values are read back into AppState after commit, so AppState holds exactly what
     * was persisted; the first argument is stored as client_key and the second as client_secret.
     */
    private void saveCredentials(String sessionId, String authToken) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("client_key");
        edit.remove("client_secret");
        edit.putString("client_key", sessionId);
        edit.putString("client_secret", authToken);
        edit.commit();

        AppState.setSessionId(prefs.getString("client_key", null));
        AppState.setAuthToken(prefs.getString("client_secret", null));

    }

    /**
     * Undoes saveCredentials in both preferences and AppState; it runs when verifyCredentials
     * rejects the new credentials.
     */
    private void clearCredentials() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("client_key");
        edit.remove("client_secret");
        edit.commit();
        AppState.setSessionId(null);
        AppState.setAuthToken(null);
    }

    /**
     * With the time and number removed, a later VerifyFragment computes a remaining time of 0 and
     * leaves at once.
     */
    private void clearOtpState() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("otp_countdown");
        edit.remove("user_phone_number");
        edit.commit();
    }

    private void completeRegistration(final String firstName, final String lastName) {
        // Send a trial to verify the session
        // call an api and if not authorized, clear the key and the auth token and again start the registration process
        // else on onResult, jump to splash screen. Cancel the countdown. and let the remaining
        // task be clear registration details from prefs
        // set first name and last name in prefs

        SharedPreferences.Editor edit = prefs.edit();
        // The names are saved before the check, so they stay in preferences even if
        // verifyCredentials fails.
        edit.putString("first_name", firstName);
        edit.putString("last_name", lastName);
        edit.commit();

        // The callback acts only on a JSONObject reply that has a success key; anything else
        // leaves the user on this screen.
        apiClient.verifyCredentials(new UserCallback() {

            @Override
            public void onResult(String eventType, Object result) {

                if (getActivity() == null)
                    return;
                if (result != null && result instanceof JSONObject) {
                    final JSONObject jsonObject = (JSONObject) result;
                    try {
                        if (jsonObject.has("success")) {
                            if (jsonObject.getBoolean("success")) {

                                // On success the OTP keys are cleared and the timer is stopped,
                                // and isCountingDown is reset by hand because cancel does not call
                                // onFinish.
                                clearOtpState();

                                if (countDownTimer != null) {
                                    isCountingDown = false;
                                    countDownTimer.cancel();
                                }

                                // A missing name, or the text "null" that getString can return for
                                // a JSON null, marks the profile as incomplete, so
                                // UserProfileActivity opens with the stored username; otherwise
                                // SplashActivity opens.
                                if (firstName == null || lastName == null || firstName.equalsIgnoreCase("null") || lastName.equalsIgnoreCase("null")) {
                                    Intent i = new Intent(getContext(), UserProfileActivity.class);
                                    i.putExtra("username", prefs.getString("uname", null));
                                    i.putExtra("is_profile_complete", false);
                                    getActivity().finish();
                                    startActivity(i);
                                } else {
                                    Intent i = new Intent(getContext(), SplashActivity.class);
                                    getActivity().finish();
                                    startActivity(i);
                                }

                            } else {
                                clearCredentials();

                                Intent i = new Intent(getContext(), RegisterActivity.class);
                                getActivity().finish();
                                startActivity(i);
                            }
                        }
                    } catch (JSONException e) {
                        // Parse errors here are only logged; the user stays on this screen and the
                        // timer keeps running.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
