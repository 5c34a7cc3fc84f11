/*
 * Builds a member registration form from a column list sent by the server, validates it and
 * submits it through SOAP calls, while also showing the app logo and a login background image.
 * onCreate starts LoadFormTask once per retained instance. That task fills formFields and the
 * choice lists, and its onPostExecute, or a later onCreateView, turns them into EditText rows
 * through buildFormFields. Each onCreateView also starts LoginBackgroundTask, which fetches and
 * sets the background. The register button collects every row into formData by its tag, checks
 * email and required fields against formColumns, and only then hands memberJson and receiveUpdate
 * to SaveMemberTask.
 */
package com.garladex.rewardclub.activity.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.activity.GuestActivity;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.FormColumn;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kept across configuration changes by setRetainInstance in onCreate, so its fields and running
 * tasks survive while its view is torn down and rebuilt.
 */
public class RegisterFragment extends Fragment {
    LinearLayout fieldsLayout;
    LinearLayout signInLayout;

    Bitmap backgroundBitmap;
    BitmapDrawable backgroundDrawable;

    LinearLayout loginLayout;
    ScrollView registerScroll;
    TextView signInLabel, signInLink;
    MyButton registerButton;
    ImageView logoImage;
    CheckBox receiveUpdateBox;
    /**
     * JSON text of the submitted form, built in the register click handler just before
     * SaveMemberTask runs and read by that task on its worker thread.
     */
    private String memberJson;
    /**
     * The choice list currently open, kept so that showPickerDialog can close it before opening
     * another.
     */
    private Dialog pickerDialog;
    /**
     * Shared by all three tasks. An empty string means no failure is waiting to be shown. Each
     * onPostExecute branches on it and clears it once the error is shown.
     */
    private String errorMessage = "";
    /**
     * Columns whose rows are actually shown, rebuilt by buildFormFields; validation and
     * SaveMemberTask's error labels look columns up here rather than in formFields.
     */
    private List<FormColumn> formColumns;
    /**
     * Spinner shared by form loading and saving; LoginBackgroundTask keeps a separate one of its
     * own.
     */
    private SpotsDialog progressDialog;

    byte[] backgroundBytes;
    private String backgroundBase64;
    private LoadFormTask formTask;
    private SaveMemberTask saveTask;
    private LoginBackgroundTask backgroundTask;
    /**
     * Holds "yes" or "no" from the checkbox at submit time and is sent as receiveupdate.
     */
    private String receiveUpdate = "";
    /**
     * Filled by LoadFormTask from the kota array and offered to "Alamat 3" rows.
     */
    private List<String> cityOptions = new ArrayList<>();
    /**
     * Filled from the kodePos array and offered to "Alamat 5" rows.
     */
    private List<String> postalOptions = new ArrayList<>();
    private List<String> extraOptions = new ArrayList<>();
    /**
     * Filled from the dropPoint array and offered to "Drop Point JNE" rows.
     */
    private List<String> dropPointOptions = new ArrayList<>();
    /**
     * Filled from the pendidikan array and offered to "Pendidikan" rows.
     */
    private List<String> educationOptions = new ArrayList<>();
    private com.google.firebase.analytics.FirebaseAnalytics analytics;
    /**
     * Row tag (column field name) to typed text, rebuilt on each register tap and turned into
     * memberJson.
     */
    Map<String, String> formData;
    /**
     * Every column from the server in response order, flagged or not; buildFormFields reads it
     * each time the view is rebuilt.
     */
    private List<FormColumn> formFields = new ArrayList<>();

    private String email;

    /**
     * Shows the image file named by the APP_LOGO preference from the app's files directory and
     * caps its height at a fifth of the screen height. For example, a 1920-pixel-tall screen gives
     * a cap of 384, so a 500-pixel-tall logo is shown 384 tall while a 300-pixel one keeps its own
     * height. If the file is missing or cannot be decoded, nothing is set.
     */
    private void loadLogo() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        String appLogoPath = AppUtils.getPreference(getActivity(), "APP_LOGO");

        File file = new File(getActivity().getFilesDir(), appLogoPath);
        if (file.exists()) {
            int mHeight = metrics.heightPixels / 5;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                if (bitmap.getHeight() > mHeight) {
                    logoImage.getLayoutParams().height = mHeight;
                }
                logoImage.setImageBitmap(bitmap);
            }
        }
    }


    /**
     * Paints the sign-in strip with the THEME2 color and both sign-in texts, link color included,
     * with TEXT1.
     */
    private void applyTheme() {
        int background1 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int text1 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);

        int background2 = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int text2 = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);

        signInLayout.setBackgroundColor(background2);

        signInLabel.setTextColor(text1);
        signInLink.setTextColor(text1);
        signInLink.setLinkTextColor(text1);
    }

    /**
     * Opens a single-choice list over options and writes the tapped item into text. fieldLabel only
     * feeds the title, e.g. "<select> Gender:".
     */
    private void showPickerDialog(EditText text, String[] options, String fieldLabel) {
        ListView listView = new ListView(getActivity());

        // Read before the dialog opens, so the check mark can be put back on the field's existing
        // value, also after the list is filtered.
        final String currentValue = text.getText().toString();
        String title = getActivity().getResources().getString(R.string.select) + " " + fieldLabel + ":";

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        final ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, options);

        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Scrolls to the field's current value and checks it, so the existing choice is visible
        // when the list opens.
        listView.setSelection(adapter.getPosition(currentValue));
        listView.setItemChecked(adapter.getPosition(currentValue), true);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);

        // Long option lists get a search box that filters the list
        if(options.length > 20) {
            EditText filterInput = new EditText(getActivity());
            filterInput.setHint(getResources().getString(R.string.type_to_search));

            filterInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Filtering runs asynchronously and changes the item positions, so the current
                    // value is checked again at its position in the filtered list once filtering
                    // ends.
                    adapter.getFilter().filter(editable.toString(), new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int i) {
                            listView.setItemChecked(adapter.getPosition(currentValue), true);
                        }
                    });
                }
            });
            layout.addView(filterInput);
        }

        layout.addView(listView);

        builder.setTitle(title);
        builder.setView(layout);

        // Closes any dialog still open, so that if a row's focus and click listeners both fire for
        // one tap, only the newest list stays on screen.
        if (pickerDialog != null) {
            pickerDialog.dismiss();
            pickerDialog = null;
        }

        pickerDialog = builder.create();

        // A tap writes the item's text straight into the field and closes the dialog; there is no
        // confirm step.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                text.setText((String) listView.getItemAtPosition(i));
                pickerDialog.dismiss();

                text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
        });

        pickerDialog.show();
        // Asks for the soft keyboard while the dialog is open, which the search box of a long list
        // needs.
        pickerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Opens a spinner-style date picker at the field's current dd/MM/yyyy value, or at today when
     * the field is empty or does not parse, and writes the chosen date back in the same format.
     * For example, "05/03/1990" opens at year 1990, month index 2, day 5, and confirming that date
     * writes "05/03/1990" again.
     */
    private void showDatePicker(View view) {
        final EditText dateField = (EditText) view;

        // Locale.US fixes the digits and pattern whatever the device language, so the text written
        // here parses the same way on the next open.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        Calendar currentCal = Calendar.getInstance();

        if (dateField.getText().toString().length() > 0) {
            // A parse failure is only logged, and the calendar stays at the current date.
            try {
                currentCal.setTime(dateFormat.parse(dateField.getText().toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int year = currentCal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed on unchanged.
        int month = currentCal.get(Calendar.MONTH);
        int day = currentCal.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int selectedYear,
                                          int selectedMonth, int selectedDay) {
                        Calendar selected = Calendar.getInstance();
                        // The picker's month is already zero-based, as Calendar.set needs; the
                        // time of day stays the current one, and the dd/MM/yyyy format drops it.
                        selected.set(selectedYear, selectedMonth, selectedDay);
                        dateField.setText(dateFormat.format(selected.getTime()));
                    }
                }, year, month, day);

        datePicker.getDatePicker().setSpinnersShown(true);

        datePicker.show();
    }

    /**
     * Inflates the layout and binds its views, then starts the background fetch and rebuilds the
     * form rows if LoadFormTask has already finished. formTask is set at this point because
     * onCreate runs before onCreateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        logoImage = (ImageView) view.findViewById(R.id.ivLogo);
        fieldsLayout = (LinearLayout) view.findViewById(R.id.layoutFields);

        signInLayout = (LinearLayout) view.findViewById(R.id.linearLayoutsignip);
        signInLabel = (TextView) view.findViewById(R.id.lblSignIn);
        signInLink = (TextView) view.findViewById(R.id.signIn);
        loginLayout = (LinearLayout) view.findViewById(R.id.linearLayoutLogin);

        registerScroll = (ScrollView) view.findViewById(R.id.sv_register_fragment);
        receiveUpdateBox = (CheckBox) view.findViewById(R.id.checkBox);
        registerButton = (MyButton) view.findViewById(R.id.btnRegister);

        // Started again on every view creation, so the background is fetched each time the page is
        // shown, unlike the form, which loads once per instance.
        backgroundTask = new LoginBackgroundTask();
        backgroundTask.execute();

        loadLogo();
        applyTheme();

        // Once the form has loaded, its fields are rebuilt from formFields, with their saved text
        // if any, also when the page comes back from the back stack.
        if (formTask.getStatus() == AsyncTask.Status.FINISHED) {
            buildFormFields(savedInstanceState);
        }
        if (savedInstanceState != null) {
            // Focuses the row whose tag onSaveInstanceState stored under "[focusedEditText]"; rows
            // exist to match only when buildFormFields ran just above.
            if (savedInstanceState.keySet().contains("[focusedEditText]")) {
                String focusedEditText = savedInstanceState.getString("[focusedEditText]");

                int childCount = fieldsLayout.getChildCount();

                for (int i = 0; i < childCount; i++) {
                    if (fieldsLayout.getChildAt(i) instanceof EditText) {
                        EditText editText = (EditText) fieldsLayout.getChildAt(i);
                        if (editText.getTag().toString().equals(focusedEditText)) {
                            editText.requestFocus();
                        }
                    }
                }
            }
        }

        // If the form is still loading when the view is created or recreated, a spinner is shown,
        // and LoadFormTask.onPostExecute dismisses it.
        if (formTask.getStatus() == AsyncTask.Status.RUNNING) {
            progressDialog = new SpotsDialog(getActivity());
            progressDialog.show();
        }

        // Puts every EditText row into formData under its tag, then validates it against
        // formColumns. Every row is checked without stopping at the first failure, so each invalid
        // field gets its own error mark in one tap.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int childCount = fieldsLayout.getChildCount();
                boolean formIsValid = true;

                formData = new HashMap<>();

                for (int i = 0; i < childCount; i++) {
                    if (fieldsLayout.getChildAt(i) instanceof EditText) {
                        EditText editText = (EditText) fieldsLayout.getChildAt(i);

                        formData.put(editText.getTag().toString(), editText.getText().toString());

                        // The row is matched to its column by fieldName to get the mappingName,
                        // and that name decides which checks apply.
                        for (FormColumn formColumn : formColumns) {
                            if (formColumn.fieldName.equals(editText.getTag().toString())) {
                                if (formColumn.mappingName.equals("Email")) {
                                    // The typed email is kept in the email field as well as in
                                    // formData.
                                    email = editText.getText().toString();

                                    if (!AppUtils.isValidEmail(email)) {
                                        formIsValid = false;

                                        editText.setError(getString(R.string.invalid_email));
                                    }
                                }

                                // Required fields
                                if (formColumn.mappingName.equals("Nama") ||
                                    formColumn.mappingName.equals("No Telp") ||
                                    formColumn.mappingName.equals("No HP") ||
                                    formColumn.mappingName.equals("Tempat Lahir") ||
                                    formColumn.mappingName.equals("Tanggal Lahir") ||
                                    formColumn.mappingName.equals("Jenis Kelamin") ||
                                    formColumn.mappingName.equals("Alamat 1") ||
                                    formColumn.mappingName.equals("Alamat 3") ||
                                    formColumn.mappingName.equals("Alamat 5")) {

                                    // Trimming makes an entry of only spaces count as empty: "   "
                                    // fails, while " a " passes.
                                    if (editText.getText().toString().trim().length() == 0) {
                                        formIsValid = false;

                                        String fieldLabel = formColumn.getLabel();
                                        // invalid_field is a format string, and the column's label
                                        // fills its placeholder.
                                        editText.setError(String.format(getString(R.string.invalid_field), fieldLabel));
                                    }
                                }
                            }
                        }
                    }
                }

                try {
                    if (formIsValid) {
                        // The JSON keys are the row tags and the values are the raw typed texts;
                        // nothing is trimmed before sending.
                        JSONObject json = new JSONObject(formData);
                        memberJson = json.toString();

                        if (receiveUpdateBox.isChecked()) {
                            receiveUpdate = "yes";
                        } else {
                            receiveUpdate = "no";
                        }

                        // A new task is created for each submit, because an AsyncTask instance can
                        // be executed only once.
                        saveTask = new SaveMemberTask();
                        saveTask.execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        signInLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Puts LoginFragment on the back stack, so Back returns to this form, and this
                // same instance rebuilds its rows from the already loaded formFields.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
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
        // With the instance retained, onCreate, and with it LoadFormTask, runs once per fragment
        // object, while onCreateView can run many times.
        setRetainInstance(true);

        analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(getContext());

        // Started here and not in onCreateView, so a rotation or a return from the back stack does
        // not fetch the form again.
        formTask = new LoadFormTask();
        formTask.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is only saved once the registration form has been loaded
        if (formTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            // getTouchables yields the touchable views inside the rows layout; only EditTexts are
            // stored, each under its tag, which is how buildFormFields finds the text again.
            List<View> touchables = fieldsLayout.getTouchables();

            for (View view : touchables) {
                if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    outState.putString(editText.getTag().toString(), editText.getText().toString());
                }
            }

            // The focused view is taken from the whole activity, and its tag is what onCreateView
            // later compares with each row's tag.
            if (getActivity().getCurrentFocus() != null) {
                outState.putString("[focusedEditText]", getActivity().getCurrentFocus().getTag().toString());
            }

            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Fetches the login background image using the stored AUTH_ID and MEMBER_ID and sets it behind
     * the scroll view; on failure it offers to reload the page or close the activity.
     */
    private class LoginBackgroundTask extends AsyncTask<Void, Void, Void> {
        /**
         * This field hides the fragment's progressDialog inside the task, so showing and
         * dismissing it here leaves the form-loading spinner untouched.
         */
        SpotsDialog progressDialog;

        @Override
        protected Void doInBackground(Void... voids) {
            String authId = AppUtils.getPreference(getActivity(), "AUTH_ID");
            String memberId = AppUtils.getPreference(getActivity(), "MEMBER_ID");

            List<Pair<String, Object>> properties = new ArrayList<>();
            properties.add(new Pair<String, Object>("auth_id", authId));
            properties.add(new Pair<String, Object>("member_id", memberId));

            // hasError and response are read straight after construction, so the request has
            // completed by then, here on the worker thread.
            SoapCall soapCall = new SoapCall("getLoginpage", properties);

            if (soapCall.hasError) {
                errorMessage = soapCall.errorMessage;
            } else {
                String response = soapCall.response;

                try {
                    JSONObject json = new JSONObject(response);

                    // A status of "00" is the only one treated as success; any other status copies
                    // the server's error text into errorMessage.
                    if (json.getString("status").equals("00")) {
                        backgroundBase64 = json.getString("loginbackground");
                        // Invalid Base64 text throws and lands in the catch below; bytes that are
                        // not an image make decodeByteArray return null instead.
                        backgroundBytes = Base64.decode(backgroundBase64, Base64.DEFAULT);
                        backgroundBitmap = BitmapFactory.decodeByteArray(backgroundBytes, 0, backgroundBytes.length);
                    } else {
                        errorMessage = json.getString("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // getMessage can be null, which the null check in onPostExecute accepts as
                    // success.
                    errorMessage = e.getMessage();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressDialog.dismiss();

            // Both null and empty count as no failure here.
            if (errorMessage == null || errorMessage.length() == 0) {
                backgroundDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
                registerScroll.setBackground(backgroundDrawable);
            } else {
                // The dialog shows a generic message, not the text held in errorMessage.
                String errorOccurred = getResources().getString(R.string.error_occurred);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.error);
                builder.setMessage(errorOccurred);
                builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        // Try again replaces this page with a fresh RegisterFragment, which runs
                        // both the form load and the background fetch again.
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, new RegisterFragment());
                        transaction.addToBackStack("tag");
                        transaction.commit();

                    }
                });

                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Close finishes the whole hosting activity, not just this page.
                        getActivity().finish();
                    }
                });

                builder.show();
                errorMessage = "";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so it stays up until onPostExecute dismisses it.
            progressDialog = new SpotsDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Fetches the form description: the column list into formFields and four option lists for the
     * dropdown rows. On success it builds the rows; on failure it shows the same reload-or-close
     * dialog as LoginBackgroundTask.
     */
    private class LoadFormTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // getRegistrationForm is called with null for its parameters.
            SoapCall soapCall = new SoapCall("getRegistrationForm", null);

            if (soapCall.hasError) {
                errorMessage = soapCall.errorMessage;
            } else {
                String response = soapCall.response;

                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getString("status").equals("00")) {
                        JSONArray memberColumns = json.getJSONArray("memberColumns");

                        for (int i = 0; i < memberColumns.length(); i++) {
                            // Each JSON row becomes one FormColumn, and index records its position
                            // in the server's order.
                            FormColumn col = new FormColumn();

                            JSONObject row = memberColumns.getJSONObject(i);

                            col.tableName = row.getString("tableName");
                            col.fieldName = row.getString("field");
                            col.pgsqlType = row.getString("pgsqltype");

                            // When length is JSON null, the column's length is left untouched.
                            if (!row.isNull("length")) {
                                col.length = row.getInt("length");
                            }

                            col.mappingName = row.getString("mappingname");
                            col.colComment = row.getString("col_comment");
                            col.english = row.getString("en");
                            col.index = i;

                            formFields.add(col);
                        }

                        // Each option array keeps the server's order, and every item is turned
                        // into text with toString, so numbers become their digits.
                        JSONArray kotaArray = json.getJSONArray("kota");

                        for (int i = 0; i < kotaArray.length(); i++) {
                            cityOptions.add(kotaArray.get(i).toString());
                        }

                        JSONArray kodePosArray = json.getJSONArray("kodePos");

                        for (int i = 0; i < kodePosArray.length(); i++) {
                            postalOptions.add(kodePosArray.get(i).toString());
                        }

                        JSONArray pendArray = json.getJSONArray("pendidikan");

                        for (int i = 0; i < pendArray.length(); i++) {
                            educationOptions.add(pendArray.get(i).toString());
                        }

                        JSONArray dropPointArray = json.getJSONArray("dropPoint");

                        for (int i = 0; i < dropPointArray.length(); i++) {
                            dropPointOptions.add(dropPointArray.get(i).toString());
                        }
                    } else {
                        errorMessage = json.getString("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // toString, because getMessage can be null and onPostExecute reads its length.
                    errorMessage = e.toString();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (errorMessage.length() == 0) {
                buildFormFields(null);

                // progressDialog exists only if an onCreateView saw this task running, hence the
                // null and showing checks.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String errorOccurred = getResources().getString(R.string.error_occurred);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.error);
                builder.setMessage(errorOccurred);
                builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, new RegisterFragment());
                        transaction.addToBackStack("tag");
                        transaction.commit();

                    }
                });

                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        getActivity().finish();
                    }
                });

                builder.show();
                errorMessage = "";
            }
        }
    }

    /**
     * Creates one EditText per column in formFields but adds only the flagged ones to fieldsLayout
     * and formColumns, and sets each row's input by pgsqlType and then mappingName. A non-null
     * savedInstanceState supplies each row's text by tag. formColumns is replaced on each call, so
     * it lists the columns of the rows this call added.
     */
    protected void buildFormFields(Bundle savedInstanceState) {
        formColumns = new ArrayList<>();

        for (FormColumn col : formFields) {
            String fieldLabel = col.getLabel();

            EditText editText = new EditText(getActivity());
            TextView textView = new TextView(getActivity());

            // The tag, the column's field name, is the key shared by formData, the saved state and
            // the focus restore.
            editText.setTag(col.fieldName);
            editText.setHint(fieldLabel);

            // In English the hint becomes the column's english text; otherwise getLabel's text
            // stays.
            if (AppUtils.getLanguage(getContext()) == AppUtils.Language.ENGLISH) {
                editText.setHint(col.english);
            }

            editText.setSingleLine(true);

            // A 25-pixel bottom margin separates the rows.
            TableLayout.LayoutParams params = new TableLayout.LayoutParams();
            params.setMargins(0,0,0,25);

            editText.setLayoutParams(params);

            // Only columns flagged for web registration are shown
            if (col.colComment.contains("showInWebRegister")) {
                formColumns.add(col);

                textView.setText(fieldLabel);
                if (AppUtils.getLanguage(getActivity()) == AppUtils.Language.ENGLISH) {
                    textView.setText(col.english);
                }

                switch (col.pgsqlType) {
                    case "character varying":
                        // Text columns are capped at the server's length; for example, a length of
                        // 50 stops input at 50 characters.
                        editText.setFilters(new InputFilter[] {
                                new InputFilter.LengthFilter(col.length)
                        });

                        switch (col.mappingName) {
                            case "Nama":
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                                break;
                            case "Email":
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                break;
                            // Jenis Kelamin picks from AppUtils.getGenderOptions, not from server
                            // data.
                            case "Jenis Kelamin":
                                editText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
                                // A null key listener makes the row impossible to type into, so
                                // its value can only come from the picker.
                                editText.setKeyListener(null);

                                // Focus opens the list when the row is reached through focus; the
                                // click listener covers a tap on a row that already has focus,
                                // which fires no focus change.
                                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if (b) {
                                            showPickerDialog((EditText) view, AppUtils.getGenderOptions(getActivity()), col.getLabel());
                                        }
                                    }
                                });

                                editText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showPickerDialog((EditText) view, AppUtils.getGenderOptions(getActivity()), col.getLabel());
                                    }
                                });
                                break;
                            // "Alamat 5" rows pick from postalOptions in the same read-only way;
                            // the list is copied to an array each time it opens, so it reflects
                            // postalOptions at tap time.
                            case "Alamat 5":
                                editText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
                                editText.setKeyListener(null);

                                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if (b) {
                                            showPickerDialog((EditText) view, postalOptions.toArray(new String[postalOptions.size()]), col.getLabel());
                                        }
                                    }
                                });

                                editText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showPickerDialog((EditText) view, postalOptions.toArray(new String[postalOptions.size()]), col.getLabel());
                                    }
                                });

                                break;
                            case "Hobi":
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                                break;
                            case "No HP":
                                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                                break;
                            case "No Telp":
                                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                                break;
                            // "Alamat 3" rows pick from cityOptions.
                            case "Alamat 3":
                                editText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
                                editText.setKeyListener(null);

                                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if (b) {
                                            showPickerDialog((EditText) view, cityOptions.toArray(new String[cityOptions.size()]), col.getLabel());
                                        }
                                    }
                                });

                                editText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showPickerDialog((EditText) view, cityOptions.toArray(new String[cityOptions.size()]), col.getLabel());
                                    }
                                });
                                break;
                            // "Pendidikan" rows pick from educationOptions.
                            case "Pendidikan":
                                editText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
                                editText.setKeyListener(null);

                                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if (b) {
                                            showPickerDialog((EditText) view, educationOptions.toArray(new String[educationOptions.size()]), col.getLabel());
                                        }
                                    }
                                });

                                editText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showPickerDialog((EditText) view, educationOptions.toArray(new String[educationOptions.size()]), col.getLabel());
                                    }
                                });
                                break;
                            // "Drop Point JNE" rows pick from dropPointOptions.
                            case "Drop Point JNE":
                                editText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
                                editText.setKeyListener(null);

                                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if (b) {
                                            showPickerDialog((EditText) view, dropPointOptions.toArray(new String[dropPointOptions.size()]), col.getLabel());
                                        }
                                    }
                                });

                                editText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showPickerDialog((EditText) view, dropPointOptions.toArray(new String[dropPointOptions.size()]), col.getLabel());
                                    }
                                });

                                break;
                        }
                        break;
                    case "date":
                        editText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_date_range_black_24dp, 0);
                        // TYPE_NULL together with the null key listener keeps the keyboard away,
                        // so dates come only from showDatePicker.
                        editText.setInputType(InputType.TYPE_NULL);
                        editText.setSingleLine(true);
                        editText.setKeyListener(null);

                        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                if (b) {
                                    showDatePicker(view);
                                }
                            }
                        });

                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showDatePicker(view);
                            }
                        });
                        break;
                    // Numeric rows get a number keyboard and no length filter.
                    case "numeric":
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        editText.setSingleLine(true);
                }

                // Restored text is set before the row is added; a tag missing from the bundle
                // gives null, which leaves the row empty.
                if (savedInstanceState != null) {
                    editText.setText(savedInstanceState.getString(editText.getTag().toString()));
                }

                fieldsLayout.addView(editText);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The spinner belongs to the activity window, so it is closed together with the view; if
        // LoadFormTask is still running, the next onCreateView opens a new one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends memberJson and receiveUpdate through saveMember. On success it logs a sign_up event,
     * shows a toast, opens GuestActivity and finishes this activity; on failure it shows a toast
     * whose text depends on the server's error code.
     */
    private class SaveMemberTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            List<Pair<String, Object>> params = new ArrayList<>();
            // Both values were set by the register click handler before execute, so they are final
            // by the time this runs.
            params.add(new Pair<String, Object>("json", memberJson));
            params.add(new Pair<String, Object>("receiveupdate", receiveUpdate));

            SoapCall soapCall = new SoapCall("saveMember", params);

            if (soapCall.hasError) {
                errorMessage = soapCall.errorMessage;
            } else {
                String response = soapCall.response;
                try {
                    JSONObject json = new JSONObject(response);

                    // Only a status other than "00" marks a failure; nothing else in the success
                    // response is read.
                    if (!json.getString("status").equals("00")) {
                        errorMessage = json.getString("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // progressDialog is the spinner this task's onPreExecute opened.
            progressDialog.dismiss();

            if (errorMessage.length() == 0) {
                Bundle bundle = new Bundle();

                // The "sign_up" event carries none of the submitted values, which hold the PIN and
                // personal data.
                analytics.logEvent("sign_up", bundle);

                Toast.makeText(getActivity(), R.string.register_success, Toast.LENGTH_LONG).show();

                Intent intent = new Intent(getActivity(), GuestActivity.class);
                startActivity(intent);
                getActivity().finish();
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String errorOccurred = getResources().getString(R.string.error_occurred);
                String memberNoLabel = "", pinLabel = "";

                // The labels of the "No Member" and "PIN" columns are taken from the shown
                // columns, in the app language, to fill the error text; each stays empty if its
                // column is not shown.
                for(FormColumn formColumn : formColumns) {
                    if (formColumn.mappingName.equals("No Member")) {
                        if (AppUtils.getLanguage(getContext()) == AppUtils.Language.ENGLISH) {
                            memberNoLabel = formColumn.english;
                        } else {
                            memberNoLabel = formColumn.getLabel();
                        }
                    } else if (formColumn.mappingName.equals("PIN")) {
                        if (AppUtils.getLanguage(getContext()) == AppUtils.Language.ENGLISH) {
                            pinLabel = formColumn.english;
                        } else {
                            pinLabel = formColumn.getLabel();
                        }
                    }
                }

                // Known error codes select a specific message, and any other code, or a transport
                // or parse error, keeps the generic one. For example, "card_number_registered"
                // fills the member-number label into the card_number_registered string.
                if (errorMessage.equals("email_registered")) {
                    errorOccurred = getResources().getString(R.string.email_have_registered);
                } else if (errorMessage.equals("invalid_pin_or_card_number")) {
                    errorOccurred = String.format(getResources().getString(R.string.invalid_pin_or_card_number), memberNoLabel, pinLabel);
                } else if (errorMessage.equals("card_number_registered")) {
                    errorOccurred = String.format(getResources().getString(R.string.card_number_registered), memberNoLabel);
                }

                Toast.makeText(getActivity(), errorOccurred, Toast.LENGTH_LONG).show();
                errorMessage = "";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Opened before the request and not cancelable, so it stays over the form until
            // onPostExecute dismisses it.
            progressDialog = new SpotsDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
