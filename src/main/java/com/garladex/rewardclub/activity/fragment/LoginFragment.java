/*
 * Runs the login screen. When the view is created, a background request fetches the login page
 * data. Its base64 background image is decoded and set behind the scroll view, and a home logo
 * value is saved as a preference. If that request fails, a dialog offers to go to guest mode or
 * close. The login button or the keyboard's Done action validates email and password, then starts
 * a second background request that sends them with the Firebase token. On success it stores the
 * auth and member IDs, logs an analytics event and opens the member screen. Both tasks report
 * through the shared errorMessage field, where an empty string means success.
 */
package com.garladex.rewardclub.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.GuestActivity;
import com.garladex.rewardclub.activity.MemberActivity;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Because onCreate calls setRetainInstance(true), the same instance and its fields survive
 * configuration changes. onCreateView still runs again for each new view.
 */
public class LoginFragment extends Fragment {
    TextView signUpText, signUpLabel, forgotPasswordLabel;
    ImageView logoImage;
    ImageView lockLogo;
    MyButton loginButton;
    EditText emailField, passwordField;
    LinearLayout signUpLayout, loginLayout;
    ScrollView scrollView;

    /**
     * These are filled on LoginPageTask's background thread and only read in its onPostExecute,
     * after the work has finished.
     */
    byte[] backgroundBytes;
    Bitmap backgroundBitmap;
    BitmapDrawable backgroundDrawable;

    private String email;
    private String password;
    private String loginBackground;
    /**
     * Empty means the last request succeeded. Each task writes a message here on failure and
     * resets it to "" after reporting it. LoginPageTask also treats null as success, since an
     * exception's message can be null.
     */
    private String errorMessage = "";
    private String memberId;
    private String authenticationId;

    private LoginPageTask pageTask;

    private FirebaseAnalytics analytics;

    /**
     * Makes only the "SIGN UP" (or "DAFTAR") part of the label tappable. For example, in "Don't
     * have an account? SIGN UP", startIndex is 23 and endIndex is 23 + 7 - 1 = 29, so the span
     * covers [23, 30).
     */
    private void setupSignUpLink() {
        String signUpString = signUpText.getText().toString();
        int startIndex = signUpString.indexOf("SIGN");
        int endIndex;

        if (startIndex == -1) {
            startIndex = signUpString.indexOf("DAFTAR");
            // endIndex is inclusive, which is why setSpan later adds 1 to make it the exclusive
            // end.
            endIndex = startIndex + "DAFTAR".length() - 1;
        } else {
            // The search only looks for "SIGN", but the span length is taken from the full "SIGN
            // UP" phrase.
            endIndex = startIndex + "SIGN UP".length() - 1;
        }

        // Without LinkMovementMethod, a TextView does not pass taps to its ClickableSpans.
        signUpText.setMovementMethod(LinkMovementMethod.getInstance());
        // Setting the text with BufferType.SPANNABLE makes getText return a Spannable, so the cast
        // below holds.
        signUpText.setText(signUpString, TextView.BufferType.SPANNABLE);

        Spannable spannable = (Spannable) signUpText.getText();
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FragmentTransaction transaction =
                        getFragmentManager().beginTransaction();
                // The fragment is added to the back stack, so pressing back returns to this login
                // screen instead of leaving the activity.
                transaction.replace(R.id.fragment_container, new RegisterFragment());
                transaction.addToBackStack("tag");
                transaction.commit();
            }
        };

        spannable.setSpan(clickableSpan, startIndex, endIndex + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Works the same way as setupSignUpLink, for the English or Indonesian forgot-password phrase.
     * For a label of exactly "Forgot Password?", startIndex is 0 and endIndex is 15, so the span
     * covers [0, 16).
     */
    private void setupForgotPasswordLink() {
        String forgotPasswordString = forgotPasswordLabel.getText().toString();
        int startIndex = forgotPasswordString.indexOf("Forgot");
        int endIndex;

        if (startIndex == -1) {
            startIndex = forgotPasswordString.indexOf("Lupa");
            endIndex = startIndex + "Lupa Kata Sandi?".length() - 1;
        } else {
            endIndex = startIndex + "Forgot Password?".length() - 1;
        }
        forgotPasswordLabel.setMovementMethod(LinkMovementMethod.getInstance());
        forgotPasswordLabel.setText(forgotPasswordString, TextView.BufferType.SPANNABLE);

        Spannable spannable = (Spannable) forgotPasswordLabel.getText();
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FragmentTransaction transaction =
                        getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, new ResetPasswordFragment());
                transaction.addToBackStack("tag");
                transaction.commit();
            }
        };

        spannable.setSpan(clickableSpan, startIndex, endIndex + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Both the button and the password field's Done key go through attemptLogin, so validation is
     * the same for either entry point.
     */
    private void setupListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed. Other actions return false so the system's
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Checks both fields before deciding, so the email and password errors can show at the same
     * time. A new LoginTask is created for each attempt because an AsyncTask instance can execute
     * only once.
     */
    private void attemptLogin() {
        email = emailField.getText().toString();
        password = passwordField.getText().toString();

        Boolean cancel = false;

        // Whitespace-only input counts as empty. The untrimmed text is still what isValidEmail
        // checks and what gets sent.
        if (email.trim().length() == 0) {
            emailField.setError(getResources().getString(R.string.required_email));
            cancel = true;
        } else if (! AppUtils.isValidEmail(email)) {
            emailField.setError(getResources().getString(R.string.invalid_email));
            cancel = true;
        }

        if (password.trim().length() == 0) {
            passwordField.setError(getResources().getString(R.string.required_password));
            cancel = true;
        }


        if (! cancel) {
            //validated data, now sending request.
            new LoginTask().execute();
        }

    }

    /**
     * Uses a spinner that the back button cannot dismiss, calls the "getLoginpage" service with no
     * parameters, and treats status "00" as success.
     */
    private class LoginPageTask extends AsyncTask<Void, Void, Void> {
        SpotsDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SpotsDialog(getActivity());
            progressDialog.setCancelable(false);   //disable back
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... args) {
            SoapCall pageWS;

            pageWS = new SoapCall("getLoginpage", null);

            // A transport-level failure skips JSON parsing entirely and keeps the SOAP layer's
            // message.
            if (pageWS.hasError) {
                errorMessage = pageWS.errorMessage;
            } else {

                String jsonString = pageWS.response;
                try {
                    JSONObject result = new JSONObject(jsonString);
                    if (result.getString("status").equals("00")) {
                        loginBackground = result.getString("loginbackground");
                        // BitmapFactory.decodeByteArray returns null when the bytes are not a
                        // decodable image.
                        backgroundBytes = Base64.decode(loginBackground, Base64.DEFAULT);
                        backgroundBitmap = BitmapFactory.decodeByteArray(backgroundBytes, 0,
                                backgroundBytes.length);

                        AppUtils.putPreference(getActivity(), "HOME_LOGO", result.getString("homelogo"));
                    } else {
                        // Any status other than "00" records the server's "error" text as the
                        // failure.
                        errorMessage = result.getString("error");
                    }

                } catch (Exception e) {
                    // A parse error or a missing key lands here. Its message becomes the error,
                    // and it may be null.
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner is dismissed before either branch, so it never stays over the result or
            // the dialog.
            progressDialog.dismiss();

            if (errorMessage == null || errorMessage.length() == 0) {
                backgroundDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
                scrollView.setBackground(backgroundDrawable);
            } else {
                // The dialog always shows the generic error string, not the server's text.
                String error_occurred = getResources().getString(R.string.error_occurred);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle(R.string.error);
                alertDialog.setMessage(error_occurred);
                alertDialog.setPositiveButton(R.string.try_again,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // "Try again" starts GuestActivity and finishes the current host
                                // activity. "Close" only finishes it.
                                Intent ga = new Intent(getActivity(), GuestActivity.class);
                                startActivity(ga);
                                getActivity().finish();
                            }
                        });
                alertDialog.setNegativeButton(R.string.close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        });
                alertDialog.show();
                // Cleared so the next request through the shared field starts from a success
                // state.
                errorMessage = "";
            }
        }
    }

    /**
     * Loads a logo file from app-internal storage, named by the APP_LOGO preference, and limits
     * its view height to one fifth of the screen height. On a 1920 px tall display the limit is
     * 384, so a 500 px tall bitmap gets a 384 px view height. A 300 px one keeps the layout's
     * height.
     */
    private void loadLogo() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        String logoImageName = AppUtils.getPreference(getActivity(), "APP_LOGO");
        File logoFile = new File(getActivity().getFilesDir(), logoImageName);

        if (logoFile.exists()) {
            int maxLogoSize = displayMetrics.heightPixels / 5;
            Bitmap logoBitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
            // decodeFile returns null for an unreadable or non-image file, and in that case the
            // layout's default image stays.
            if (logoBitmap != null) {
                if (logoBitmap.getHeight() > maxLogoSize) {
                    logoImage.getLayoutParams().height = maxLogoSize;
                }
                logoImage.setImageBitmap(logoBitmap);
            }
        }
    }

    /**
     * Colours come from AppUtils theme slots: the sign-up strip uses THEME2, its label and link
     * use TEXT1, and the input text uses TEXT2.
     */
    private void applyTheme() {
        int color1 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int textColor1 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int color2 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int textColor2 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);

        signUpLayout.setBackgroundColor(color2);
        signUpLabel.setTextColor(textColor1);
        signUpText.setLinkTextColor(textColor1);
        emailField.setTextColor(textColor2);
        passwordField.setTextColor(textColor2);
        emailField.setHintTextColor(getResources().getColor(R.color.colorGrey));
        passwordField.setHintTextColor(getResources().getColor(R.color.colorGrey));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        signUpText  =  (TextView) v.findViewById(R.id.signUp);
        signUpLabel = (TextView) v.findViewById(R.id.lblSignUp);
        forgotPasswordLabel = (TextView) v.findViewById(R.id.lblForgetPassword);
        logoImage = (ImageView) v.findViewById(R.id.ivLogo);
        final ImageView eye = (ImageView) v.findViewById(R.id.eye);
        loginButton = (MyButton) v.findViewById(R.id.btnLogin);
        emailField = (EditText) v.findViewById(R.id.txtEmail);
        passwordField = (EditText) v.findViewById(R.id.txtPassword);
        lockLogo = (ImageView) v.findViewById(R.id.lockLogo);
        signUpLayout = (LinearLayout) v.findViewById(R.id.linearLayoutsignup);
        loginLayout = (LinearLayout) v.findViewById(R.id.linearLayoutLogin);
        scrollView = (ScrollView) v.findViewById(R.id.sv_login_fragment);

        eye.setClickable(true);

        // The page request starts every time a view is created, including after a
        // retained-instance recreation.
        pageTask = new LoginPageTask();
        pageTask.execute();
        eye.setColorFilter(Color.parseColor("#a5a5a5"));
        eye.setOnClickListener(new View.OnClickListener() {
            // Toggle state lives in the listener: 0 means masked and 1 means shown. Each tap flips
            // the state and the icon tint together.
            int isPasswordVisible = 0;

            @Override
            public void onClick(View v) {
                if (isPasswordVisible == 0) {
                    int color = Color.parseColor("#4286f4");
                    // HideReturnsTransformationMethod displays the password as plain text, and
                    // PasswordTransformationMethod masks it again.
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    eye.setColorFilter(color);
                    isPasswordVisible = 1;
                } else if (isPasswordVisible == 1) {
                    int color = Color.parseColor("#a5a5a5");
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    eye.setColorFilter(color);
                    isPasswordVisible = 0;
                }
            }
        });

        // These steps run after every view has been bound above, because each one touches those
        // fields.
        setupSignUpLink();
        setupForgotPasswordLink();
        loadLogo();
        applyTheme();
        setupListeners();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is not re-created on rotation, so this onCreate and the analytics
        // lookup run only once per instance.
        setRetainInstance(true);

        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    private class LoginTask extends AsyncTask<Void, Void, Void> {
        SpotsDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SpotsDialog(getActivity());
            progressDialog.setCancelable(false);   //disable back
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... args) {
            SoapCall loginWS;
            List<Pair<String, Object>> params = new ArrayList<>();
            params.add(new Pair<String, Object>("password", password));
            params.add(new Pair<String, Object>("email", email));
            // FirebaseInstanceId.getToken can return null if no token has been issued yet, and in
            // that case null is what gets sent.
            params.add(new Pair<String, Object>("firebase_token", FirebaseInstanceId.getInstance().getToken()));

            // Sends the credentials to the "login" SOAP operation. Status "00" in the JSON reply
            // means the login succeeded.
            loginWS = new SoapCall("login", params);
            if (loginWS.hasError) {
                errorMessage = loginWS.errorMessage;
            } else {
                String jsonString = loginWS.response;
                try {
                    JSONObject result = new JSONObject(jsonString);
                    if (result.getString("status").equals("00")) {
                        authenticationId = result.getString("authenticationID");
                        memberId = result.getString("memberID");
                        // The IDs are saved as preferences so the member screen opened next can
                        // read the session.
                        AppUtils.putPreference(getActivity(), "AUTH_ID", authenticationId);
                        AppUtils.putPreference(getActivity(), "MEMBER_ID", memberId);

                        Bundle analyticsB = new Bundle();
                        analyticsB.putString("member_id", memberId);

                        // Logs a "login" analytics event tagged with the member_id.
                        analytics.logEvent("login", analyticsB);

                    } else {
                        errorMessage = result.getString("error");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A cancelled task does nothing further after hiding the spinner.
            if (!this.isCancelled()) {
                if (errorMessage.length() == 0) {
                    // Finishing the host activity after starting MemberActivity means back does
                    // not return to the login screen.
                    startActivity(new Intent(getActivity(), MemberActivity.class));
                    getActivity().finish();
                } else {
                    String error_occurred = getResources().getString(R.string.error_occurred);
                    // Maps known server error codes to localized messages. Each ternary keeps the
                    // previous value unless its code matches. For example, "invalid_password" ends
                    // as incorrect_password, and an unknown code stays as the generic
                    // error_occurred.
                    error_occurred =
                            errorMessage.equals("invalid_username") ? getResources().getString(R.string.invalid_email) : error_occurred;
                    error_occurred =
                            errorMessage.equals("invalid_password") ? getResources().getString(R.string.incorrect_password) : error_occurred;
                    error_occurred =
                            errorMessage.equals("not_validate") ? getResources().getString(R.string.membership_validate) : error_occurred;
                    Toast.makeText(getActivity(), error_occurred, Toast.LENGTH_LONG).show();
                    // Only the password is cleared after a failure; the email stays so the user
                    // can retry.
                    passwordField.setText("");
                    errorMessage = "";
                }
            }
        }
    }
}
