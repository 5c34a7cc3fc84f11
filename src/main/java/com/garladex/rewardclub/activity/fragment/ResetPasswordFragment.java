/*
 * Lets the user request a password reset by email. onCreateView finds the views, sizes the logo,
 * applies theme colors and links back to LoginFragment. The reset button checks the email and, if
 * it is valid, runs a ResetPasswordTask. That task sends the email to the "resetPassword" SOAP
 * call off the UI thread and records any failure in errorMessage. Its showResult reads
 * errorMessage to either show a toast and return to the login screen or show an error alert.
 */
package com.garladex.rewardclub.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ResetPasswordFragment extends Fragment {
    EditText emailInput;
    MyButton resetButton;
    TextView hintView, linkLabel;
    TextView signInLink;
    ImageView logoView;
    LinearLayout formLayout;
    /**
     * Read from the input on submit; the task sends it as the email parameter.
     */
    private String email;
    /**
     * Empty means the last request succeeded; showResult clears it after showing an error so that
     * a later attempt starts clean.
     */
    private String errorMessage = "";

    /**
     * The logo file name comes from the APP_LOGO preference and is looked up in the app's files
     * directory; a missing or undecodable file leaves the ImageView as it is in the layout.
     */
    private void loadLogo() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        String logoName = AppUtils.getPreference(getActivity(), "APP_LOGO");
        File logoFile = new File(getActivity().getFilesDir(), logoName);
        if (logoFile.exists()) {
            // The logo may take at most a fifth of the screen height
            int maxHeight = metrics.heightPixels / 5;
            Bitmap bitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
            if (bitmap != null) {
                // Only an oversized bitmap caps the view's height: on a 1920-pixel-tall screen the
                // limit is 384, so a 500-pixel logo gets a 384-pixel view, while smaller logos
                // keep the layout's height.
                if (bitmap.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams layoutParams = this.logoView.getLayoutParams();
                    layoutParams.height = maxHeight;
                }
                this.logoView.setImageBitmap(bitmap);
            }
        }
    }

    private void setupResetButton() {
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ResetPasswordFragment.this.submitReset();
            }
        });
    }

    /**
     * A blank email (after trimming) shows required_email on the field, and one that fails
     * AppUtils.isValidEmail shows invalid_email; only when neither applies does a
     * ResetPasswordTask start.
     */
    private void submitReset() {
        boolean submitError = false;
        this.email = this.emailInput.getText().toString();
        if (this.email.trim().length() == 0) {
            this.emailInput.setError(getResources().getString(R.string.required_email));
            submitError = true;
        } else if (!AppUtils.isValidEmail(this.email)) {
            this.emailInput.setError(getResources().getString(R.string.invalid_email));
            submitError = true;
        }
        if (!submitError)
            new ResetPasswordFragment.ResetPasswordTask().execute(new Void[0]);
    }

    /**
     * Colors come from AppUtils.getThemeColor: THEME2 colors the form background, the hint text
     * and the input hint, TEXT1 the sign-in label and link, and TEXT2 the input text.
     */
    private void applyTheme() {
        int themeColor1 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int textColor1 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int themeColor2 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int textColor2 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);
        this.formLayout.setBackgroundColor(themeColor2);
        this.linkLabel.setTextColor(textColor1);
        this.signInLink.setTextColor(textColor1);
        this.signInLink.setLinkTextColor(textColor1);
        this.hintView.setTextColor(themeColor2);
        this.emailInput.setTextColor(textColor2);
        this.emailInput.setHintTextColor(themeColor2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_resetpassword, container, false);
        this.signInLink = ((TextView)view.findViewById(R.id.signIn));
        this.linkLabel = ((TextView)view.findViewById(R.id.lblSignIn));
        this.hintView = ((TextView)view.findViewById(R.id.tvHint));
        this.resetButton = ((MyButton)view.findViewById(R.id.btnReset));
        this.logoView = ((ImageView)view.findViewById(R.id.ivLogo));
        this.emailInput = ((EditText)view.findViewById(R.id.txtEmail));
        this.formLayout = ((LinearLayout)view.findViewById(R.id.linearLayoutsignin));
        // These calls come after the findViewById lookups because each one uses the view fields
        // assigned above.
        loadLogo();
        setupResetButton();
        applyTheme();


        // Replaces the container with a new LoginFragment and adds the change to the back stack,
        // so Back returns to this screen.
        this.signInLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
                FragmentTransaction transaction = ResetPasswordFragment.this.getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, new LoginFragment());
                transaction.addToBackStack("tag");
                transaction.commit();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance and its fields are kept across configuration changes such as
        // rotation.
        setRetainInstance(true);
    }

    /**
     * Runs one reset request: onPreExecute shows the spinner, doInBackground calls resetPassword
     * off the UI thread, and onPostExecute calls showResult on the UI thread.
     */
    private class ResetPasswordTask extends AsyncTask {
        SpotsDialog progressDialog;

        protected Void resetPassword(Void... params) {

            List<Pair<String,String>> requestParams = new ArrayList<Pair<String,String>>();
            // The request carries only the email.
            requestParams.add(new Pair("email", email));

            SoapCall soapCall = new SoapCall("resetPassword", requestParams);

            if(soapCall.hasError){
                errorMessage = soapCall.errorMessage;
            } else {
                String response =  soapCall.response;
                try {
                    JSONObject responseJson = new JSONObject(response);
                    String status = responseJson.getString("status");
                    // Any status other than "00" makes the server's error field the message;
                    // status "00" leaves errorMessage empty, which showResult treats as success.
                    if (!status.equals("00")) {
                        errorMessage = responseJson.getString("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            if (!isCancelled()) {
                // On success, a toast confirms the reset and LoginFragment replaces this screen,
                // with the change on the back stack.
                if (errorMessage.length() == 0) {
                    Toast.makeText(getActivity(), R.string.reset_success, Toast.LENGTH_SHORT).show();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, new LoginFragment());
                    transaction.addToBackStack("tag");
                    transaction.commit();
                } else {
                    // Two server error codes get their own strings, email_not_exist and
                    // reset_failed; any other message, including transport and parse errors, shows
                    // the generic error_occurred.
                    String pesan = getResources().getString(R.string.error_occurred);
                    if (errorMessage.equals("email_not_exist"))
                        pesan = getResources().getString(R.string.email_not_exist);
                    if (errorMessage.equals("reset_failed"))
                        pesan = getResources().getString(R.string.reset_failed);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.error);
                    builder.setMessage(pesan);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();

                    errorMessage = "";

                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.resetPassword((Void[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner cannot be dismissed by the user, so it stays until showResult closes it
            // once the request finishes.
            progressDialog = new SpotsDialog(ResetPasswordFragment.this.getActivity());
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

}
