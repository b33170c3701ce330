/*
 * Collects a country calling code and phone number, validates them, and asks the server to
 * register that number. A country spinner, built from the CountryCodes array by selectCountry,
 * fills the ISD field and is preselected from the network country reported by TelephonyManager.
 * The submit handler checks for empty fields, accepted terms, a connected network and a valid
 * number, in that order, then blocks touches and calls sendVerificationCode. On a successful reply
 * the returned username and password, the request time and the phone number are written to the
 * "Creds" preferences and RegisterActivity is restarted. VerifyFragment reads the time and number
 * back from those same keys.
 */
package com.seltavia.android.view.fragment.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.seltavia.android.R;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.api.register.RegisterApi;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.view.activity.RegisterActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {

    String tag = "RegisterFragment";


    private ProgressBar progressBar;

    RegisterApi apiClient;
    FloatingActionButton submitButton;
    SharedPreferences prefs;
    TextView isdCodeInput, phoneNumberInput;
    Spinner countrySpinner;
    CheckBox termsCheckBox;
    /**
     * Set on each submit that passes the empty, terms and network checks, as the ISD text followed
     * directly by the local number with no separator; for example "44" and "7700900123" give
     * "447700900123", the value sent to the server and stored as user_phone_number.
     */
    String fullPhoneNumber;

    /**
     * Parallel arrays rebuilt by every selectCountry call: index 0 is the "Select Country"/"--"
     * placeholder and index i+1 holds row i of the CountryCodes array, so a spinner position maps
     * directly to an ISO code.
     */
    String[] countryNames, countryIsoCodes;

    /**
     * Spinner position of the last row whose ISO code matched in selectCountry; it keeps its
     * previous value when nothing matches, and 0 is the placeholder.
     */
    int selectedCountryIndex = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_register, container, false);

        apiClient = new RegisterApi(getActivity());
        submitButton = (FloatingActionButton) view.findViewById(R.id.fab_register);
        // VerifyFragment opens the same "Creds" file and relies on the keys written in
        // sendVerificationCode.
        prefs = getActivity().getSharedPreferences("Creds", Context.MODE_PRIVATE);

        countrySpinner = (Spinner) view.findViewById(R.id.spinnerCountry);
        phoneNumberInput = (TextView) view.findViewById(R.id.phone_number);
        phoneNumberInput.requestFocus();
        isdCodeInput = (TextView) view.findViewById(R.id.country_isd_code);
        termsCheckBox = (CheckBox) view.findViewById(R.id.cb_accept_terms);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_registering_user);


        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        // The network country ISO is usually lower case, for example "gb", and selectCountry
        // upper-cases it; with no registered network it can be empty, which matches no row, leaves
        // the ISD field blank and keeps the placeholder selected.
        String networkCountryIsoCode = tm.getNetworkCountryIso();
        // The inner call fills countryNames, countryIsoCodes, the ISD field and
        // selectedCountryIndex and returns the upper-cased code, which the outer call processes
        // again with the same outcome.
        selectCountry(selectCountry(networkCountryIsoCode));
        // The adapter has to be created after selectCountry because it takes countryNames as built
        // there.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, countryNames);
        countrySpinner.setAdapter(spinnerArrayAdapter);
        countrySpinner.setSelection(selectedCountryIndex);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                                       long id) {

                // Position 0 maps to "--", which matches no row, so choosing the placeholder
                // blanks the ISD field; selections made in code can also fire this listener.
                selectCountry(countryIsoCodes[pos]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        isdCodeInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the ISD field clears it and resets the spinner to the placeholder so a
                // code can be typed by hand; returning false lets the touch continue to the normal
                // focus and cursor handling.
                isdCodeInput.setText("");
                countrySpinner.setSelection(0);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(isdCodeInput, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both fields must be non-empty before anything else is checked; terms, network
                // and number validity follow, each with its own message.
                if (isdCodeInput.getText().toString().equalsIgnoreCase("") || phoneNumberInput.getText().toString().equalsIgnoreCase("")) {
                    Snackbar.make(v, "Please enter correct combination of country code and/or phone number.", Snackbar.LENGTH_LONG).show();
                } else {
                    if (termsCheckBox.isChecked()) {
                        if (isNetworkAvailable()) {
                            fullPhoneNumber = (isdCodeInput.getText().toString() + phoneNumberInput.getText().toString());
                            // isValidPhoneNumber shows its own snackbar when it fails, so this
                            // branch has no else.
                            if (isValidPhoneNumber(isdCodeInput.getText().toString(), phoneNumberInput.getText().toString())) {
                                progressBar.setVisibility(View.VISIBLE);
                                // The whole window ignores touches until the request callback
                                // clears this flag, so a second submit cannot start while the
                                // first is pending.
                                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                sendVerificationCode(v, fullPhoneNumber);
                                phoneNumberInput.setText("");
                            }
                        } else {
                            Snackbar.make(v, "Please check your internet connection.", Snackbar.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Snackbar.make(v, "Please accept the Terms and Conditions to proceed.", Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        submitButton.bringToFront();
        return view;
    }

    /**
     * Rebuilds both country arrays from the CountryCodes resource, splitting each row on commas
     * into a calling code at index 0 and an ISO region at index 1, and writes the calling code of
     * the matching row into the ISD field, or an empty string when no row matches. Display names
     * come from Locale and follow the device language. countryIso is upper-cased first, so it
     * cannot be null; that upper-cased code is what is returned.
     */
    public String selectCountry(String countryIso) {
        String selectedCountryIso = countryIso.toUpperCase();
        String selectedCountryISDCode = "";

        String[] allCountryCodesAndIsOs = getResources().getStringArray(R.array.CountryCodes);

        countryNames = new String[allCountryCodesAndIsOs.length + 1];
        countryIsoCodes = new String[allCountryCodesAndIsOs.length + 1];
        countryNames[0] = "Select Country";
        countryIsoCodes[0] = "--";

        for (int i = 0; i < allCountryCodesAndIsOs.length; i++) {
            String[] temp = allCountryCodesAndIsOs[i].split(",");
            Locale locale = new Locale("", temp[1]);
            countryNames[i + 1] = locale.getDisplayCountry();
            countryIsoCodes[i + 1] = locale.getCountry();
            // Both sides are trimmed for the comparison; when several rows share the same ISO code
            // the last one wins, since the loop keeps overwriting.
            if (temp[1].trim().equals(selectedCountryIso.trim())) {
                selectedCountryISDCode = temp[0];
                selectedCountryIndex = i + 1;
            }
        }

        isdCodeInput.setText(selectedCountryISDCode);

        return selectedCountryIso;
    }

    /**
     * Sends the number through RegisterApi.requestRegistration; the callback hides the progress
     * bar and re-enables touches before it looks at the reply, so any answer that reaches it
     * unblocks the screen.
     */
    private void sendVerificationCode(final View view, final String phoneNumber) {

        apiClient.requestRegistration(phoneNumber, new UserCallback() {
            @Override
            public void onResult(String eventType, Object result) {

                // The reply can arrive after the fragment is detached; with no activity there is
                // no window to update, so the reply is dropped.
                if (getActivity() == null)
                    return;
                progressBar.setVisibility(View.GONE);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                if (result != null && result instanceof JSONObject) {
                    final JSONObject jsonObject = (JSONObject) result;
                    try {
                        // A reply without a success key, a non-null result that is not a
                        // JSONObject, or a JSONException shows the user nothing.
                        if (jsonObject.has("success")) {
                            if (jsonObject.getBoolean("success")) {
                                final String username = jsonObject.getString("username");
                                final String password = jsonObject.getString("password");

                                // The text "null" is rejected along with empty values, because
                                // getString can turn a JSON null into that text.
                                if (username == null || password == null || username.equalsIgnoreCase("null") || password.equalsIgnoreCase("null") || username.equalsIgnoreCase("") || password.equalsIgnoreCase("")) {
                                    Snackbar.make(view, "Please try again.", Snackbar.LENGTH_LONG).show();
                                } else {
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.remove("uname");
                                    edit.remove("pass");
                                    edit.putString("uname", username);
                                    edit.putString("pass", password);
                                    // The request time is stored in seconds; VerifyFragment allows
                                    // 120 seconds from this moment.
                                    edit.putLong("otp_countdown", AppUtils.nowInSeconds());
                                    edit.putString("user_phone_number", phoneNumber);
                                    // commit writes synchronously, so the values are stored before
                                    // the activity is replaced.
                                    edit.commit();

                                    Intent i = new Intent(getContext(), RegisterActivity.class);
                                    // The current activity is finished before a fresh
                                    // RegisterActivity starts, so the new one replaces this screen
                                    // instead of stacking on it.
                                    getActivity().finish();
                                    startActivity(i);
                                }
                            } else {
                                Snackbar.make(view, "Can't connect to server!", Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (result == null) {
                    Snackbar.make(view, "Can't connect to the server !", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Maps the calling code to a region with libphonenumber and parses the local number against
     * that region. A NumberParseException leaves number null, which is reported the same way as a
     * number that parses but is not valid. isdCode has to be text Integer.parseInt accepts, such
     * as "44"; a code the library does not know gives its unknown region "ZZ".
     */
    private boolean isValidPhoneNumber(String isdCode, String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String regionISO = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(isdCode));
        com.google.i18n.phonenumbers.Phonenumber.PhoneNumber number = null;
        try {
            number = phoneUtil.parse(phoneNumber, regionISO);
        } catch (NumberParseException ex) {

        }

        if (number != null && phoneUtil.isValidNumber(number)) {
            return true;
        } else {
            Snackbar.make(getView(), "Phone Number is Invalid ", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return false;
        }
    }

    /**
     * True only when an active network exists and reports itself connected; the server is not
     * contacted.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
