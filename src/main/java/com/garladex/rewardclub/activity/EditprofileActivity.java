/*
 * Shows a member profile form whose fields come from the server, and sends the edited values back.
 * onCreate fills the header from intent extras and from a Base64 image kept in preferences, then
 * starts LoadFormTask. That task fetches the column descriptions and four choice lists on a
 * background thread, and its result handler calls buildFields to add a label and an EditText for
 * each shown column. Each EditText is tagged with its column's field name. That tag is the key
 * both in the saved-instance Bundle and in the JSON that the save button hands to SaveProfileTask.
 * The two tasks and the UI share the errorMessage field, where an empty string means the last call
 * succeeded.
 */
package com.garladex.rewardclub.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.FormColumn;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.SoapCall;
import com.garladex.rewardclub.components.ToolbarActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditprofileActivity extends ToolbarActivity {
    /**
     * Set by either task's background step when the SOAP call fails, when the reply status is not
     * "00", or when parsing throws. The result handlers read it on the main thread and reset it to
     * empty after reporting a failure, so the next task starts from a clean state.
     */
    private String errorMessage = "";
    /**
     * Filled by LoadFormTask from the reply arrays "kota", "kodePos", "pendidikan" and
     * "dropPoint", in that order across these lists and dropPoints. The click handlers in
     * buildFields copy a list to an array only when its dialog opens, so they see whatever loading
     * has added.
     */
    private List<String> cities = new ArrayList<>();
    private List<String> postalCodes = new ArrayList<>();
    private List<String> addressOptions = new ArrayList<>();
    private List<String> educations = new ArrayList<>();
    /**
     * Column descriptions in reply order; buildFields walks this list, so the order of fields on
     * screen follows the server.
     */
    private List<FormColumn> formColumns = new ArrayList<>();
    private List<String> dropPoints = new ArrayList<>();

    private TextView nameView;
    private TextView memberIdView;

    LinearLayout fieldsLayout;
    RelativeLayout relativeLayout;
    CardView cardView;
    private MyButton saveButton;

    private Toolbar toolbar;

    /**
     * The choice dialog currently open, if any. showChoiceDialog replaces it, and the item
     * listener dismisses it.
     */
    private Dialog dialog;

    private LoadFormTask loadTask;
    private SaveProfileTask saveTask;
    /**
     * Loading spinner shown in onCreate while LoadFormTask runs; onLoadResult dismisses it on both
     * success and failure.
     */
    private SpotsDialog spotsDialog;

    /**
     * JSON text of the form. The save button's click handler writes it before SaveProfileTask
     * starts, and the task's background step reads it as the "json" parameter.
     */
    private String profileJson;
    byte[] photoBytes;

    private String memberName;
    private String memberId;
    CircleImageView profileImage;
    /** The state this instance was recreated from, or null; onLoadResult builds from it. */
    private Bundle savedState;

    /**
     * Opens a spinner-style date picker for a date field. The starting date is the field's current
     * text parsed as dd/MM/yyyy. An empty field, or text that fails to parse (the exception is
     * only printed), leaves the calendar at today. Calendar months are zero-based, so "05/03/1990"
     * gives year 1990, month 2 and day 5, and picking that same date writes "05/03/1990" back
     * through the same format.
     */
    private void pickDate(final View view) {
        final EditText editText = (EditText) view;
        final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Calendar calendar = Calendar.getInstance();
        if (editText.getText().toString().length() > 0) {
            try {
                Date date = format.parse(editText.getText().toString());
                calendar.setTime(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
                // A fresh calendar keeps the current time of day, but the dd/MM/yyyy format drops
                // it, so only the picked date reaches the field.
                Calendar calendar = Calendar.getInstance();
                calendar.set(arg1, arg2, arg3);
                editText.setText(format.format(calendar.getTime()));
            }
        }, year, month, day);
        datePickerDialog.getDatePicker().setSpinnersShown(true);
        datePickerDialog.show();
    }

    /**
     * Lets the user pick one of values for input from a single-choice list inside a dialog, titled
     * with the select prefix and the column label. There is no OK button: picking an item copies
     * its text into input and closes the dialog, and closing it any other way leaves the field
     * unchanged.
     */
    private void showChoiceDialog(final EditText input, String[] values, final String title ) {
        final ListView listView = new ListView(this);
        final String currentValue = input.getText().toString();
        final String myTitle = getResources().getString(R.string.select) + " " + title +  ":";
        final android.support.v7.app.AlertDialog.Builder builder = new   android.support.v7.app.AlertDialog.Builder(this);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_single_choice, values);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // getPosition compares with equals, so the current text must match an entry exactly to be
        // scrolled to and checked.
        listView.setSelection(adapter.getPosition(currentValue));
        listView.setItemChecked(adapter.getPosition(currentValue),true);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(20, 20, 20, 20);

        // long lists get a search box that filters the choices
        if (values.length > 20) {
            final EditText editText = new EditText(this);
            editText.setHint(getResources().getString(R.string.type_to_search));
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Filtering runs asynchronously and changes the adapter's positions. That is
                    // why the current value's position is looked up again once filtering
                    // completes, and checked there. For example, with 30 cities, typing narrows
                    // the list, and the earlier choice stays checked while it is still listed.
                    adapter.getFilter().filter(editable.toString(), new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int count) {
                            listView.setItemChecked(adapter.getPosition(currentValue),true);
                        }
                    });
                }
            });
            linearLayout.addView(editText);
        }
        linearLayout.addView(listView);
        builder.setTitle(myTitle);
        builder.setView(linearLayout);

        // Only one choice dialog is kept in the shared field. An older one still open is dismissed
        // before the new one is created, so opening dialogs repeatedly never leaves a stale one on
        // screen.
        if ( dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is read from listView rather than from values, so the position refers
                // to the right entry even after the adapter has been filtered.
                input.setText((String) listView.getItemAtPosition(i));
                dialog.dismiss();
                input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
        });
        dialog.show();
        // Keeps the soft keyboard up while the dialog shows, for the search box that long lists
        // get.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Colors and titles the toolbar from the app theme, installs it as the support action bar, and
     * makes its navigation arrow finish the screen. It needs toolbar to be looked up first in
     * onCreate. setSupportActionBar must come before the getSupportActionBar calls so that the
     * display options apply to this toolbar.
     */
    private void setupToolbar() {

        int primaryColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int firstTextColor = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int secondaryColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int secondTextColor = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);

        toolbar.setBackgroundColor(secondaryColor);
        toolbar.setTitleTextColor(firstTextColor);
        toolbar.setTitle(R.string.edit_profile);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditprofileActivity.this.finish();

            }
        });
    }

    /**
     * Sets the member name and member ID in the header to the grey color resource.
     */
    private void applyTextColors(){
        int primaryColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int firstTextColor = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int secondaryColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int secondTextColor = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);

        nameView.setTextColor(getResources().getColor(R.color.colorGrey));
        memberIdView.setTextColor(getResources().getColor(R.color.colorGrey));
    }

    /**
     * Adds a label and an input for each shown column, in server order. A null Bundle means fresh
     * server values; a non-null one restores the values saved by tag.
     */
    protected void buildFields(Bundle savedInstanceState) {
        // For shown columns, a TextView label is added and then the EditText, so labels and inputs
        // alternate in fieldsLayout. Hidden columns are never added to the layout, so they are
        // neither saved, restored nor sent on save. The column label also serves as the hint,
        // replaced by the column's english text when the app language is English.
        for (final FormColumn column : this.formColumns) {
            String label = column.getLabel();
            final EditText editText = new EditText(this);
            TextView tv = new TextView(this);

            // The tag is the key used by onSaveInstanceState, by the restore below and by the save
            // button's JSON. If two columns share a fieldName, the later field's text wins in both
            // the Bundle and the JSON.
            editText.setTag(column.fieldName);

            editText.setHint(label);
            if (AppUtils.getLanguage(this) == AppUtils.Language.ENGLISH) {
                editText.setHint(column.english);
            }
            editText.setSingleLine(true);
            // A value of "null" is shown as empty. This is a JSON null read through getString,
            // which comes back as the text "null".
            if (column.value.equals("null")) {
                editText.setText("");
            } else {
                editText.setText(column.value);
            }
            // One params object is shared by the label and the input; it gives both a 30 px margin
            // at each side and 10 px above.
            TableLayout.LayoutParams params = new TableLayout.LayoutParams();
            params.setMargins(30, 10, 30, 0);

            tv.setLayoutParams(params);
            editText.setLayoutParams(params);


            // A column is shown if its comment contains "showInWebUpdate", or if its mappingName
            // contains one of five fixed substrings. Matching is by substring, so a mappingName
            // such as "Nama Ibu" also passes through "Nama". The same five substrings make the
            // field disabled further down.
            if (column.colComment.contains("showInWebUpdate") || column.mappingName.contains("Nama") || column.mappingName.contains("Jenis Keanggotaan") || column.mappingName.contains("Email") || column.mappingName.contains("No Telp") || column.mappingName.contains("No HP")) {

                tv.setText(label);
                if (AppUtils.getLanguage(this) == AppUtils.Language.ENGLISH) {
                    tv.setText(column.english);
                }
                fieldsLayout.addView(tv);

                // The input is shaped by the column's PostgreSQL type name. Any other type keeps a
                // plain single-line field showing its value.
                switch (column.pgsqlType) {

                    case "text":
                        switch (column.mappingName) {

                            case "Alamat 1":
                                // Only the "Alamat 1" text column may wrap onto several lines.
                                editText.setSingleLine(false);
                                break;
                        }
                        break;
                    case "date":
                        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_date_range_black_24dp, 0);
                        // TYPE_NULL and a null key listener keep the keyboard from editing the
                        // date, so the value can only come from the picker. The picker opens when
                        // the field gains focus or when it is clicked.
                        editText.setInputType(InputType.TYPE_NULL);
                        editText.setSingleLine(true);
                        editText.setKeyListener(null);

                        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                if (b) {
                                    pickDate(view);
                                }
                            }
                        });
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pickDate(view);
                            }
                        });

                        switch (column.mappingName) {

                            case "Tanggal Lahir":
                                break;
                        }

                        break;
                    case "character varying":
                        // Caps the typed length at the column length from the reply.
                        editText.setFilters(new InputFilter[]{
                                new InputFilter.LengthFilter(column.length)
                        });
                        switch (column.mappingName) {

                            case "Alamat 3":
                                // Fields of this kind become pickers: a drop-down icon marks them,
                                // the null key listener blocks typing, and either focus or a click
                                // opens showChoiceDialog with the matching list. "Alamat 3" uses
                                // cities here. "Alamat 5", "Pendidikan" and "Drop Point JNE" below
                                // follow the same pattern with postalCodes, educations and
                                // dropPoints.
                                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
                                editText.setKeyListener(null);
                                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if (b) {
                                            showChoiceDialog((EditText)view, cities.toArray(new String[cities.size()]), column.getLabel() );
                                        }
                                    }
                                });
                                editText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showChoiceDialog((EditText)view, cities.toArray(new String[cities.size()]), column.getLabel() );
                                    }
                                });
                                break;
                            case "Alamat 5":
                                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
                                editText.setKeyListener(null);
                                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if (b) {
                                            showChoiceDialog((EditText)view, postalCodes.toArray(new String[postalCodes.size()]), column.getLabel() );
                                        }
                                    }
                                });
                                editText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showChoiceDialog((EditText)view, postalCodes.toArray(new String[postalCodes.size()]), column.getLabel() );
                                    }
                                });
                                break;
                            case "Pendidikan":
                                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
                                editText.setKeyListener(null);
                                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if (b) {
                                            showChoiceDialog( (EditText)view, educations.toArray(new String[educations.size()]), column.getLabel() );
                                        }
                                    }
                                });
                                editText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showChoiceDialog( (EditText)view,educations.toArray(new String[educations.size()]), column.getLabel() );
                                    }
                                });
                                break;
                            case "Drop Point JNE":
                                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
                                editText.setKeyListener(null);
                                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if (b) {
                                            showChoiceDialog((EditText)view, dropPoints.toArray(new String[dropPoints.size()]), column.getLabel() );
                                        }
                                    }
                                });
                                editText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showChoiceDialog((EditText)view, dropPoints.toArray(new String[dropPoints.size()]), column.getLabel() );
                                    }
                                });

                                break;
                            // These names keep the plain length-limited field with no extra
                            // behavior.
                            case "Tempat Lahir":
                                break;
                            case "No HP":
                                break;
                            case "No Telp":
                                break;
                            case "Pekerjaan":
                                break;
                            case "Hobi":
                                break;
                        }
                        break;
                }
                // Uses the same five substrings as the visibility test, so those fields are shown
                // but cannot be edited. Their text is still collected and sent on save.
                if (column.mappingName.contains("Nama") || column.mappingName.contains("Jenis Keanggotaan") || column.mappingName.contains("Email") || column.mappingName.contains("No Telp") || column.mappingName.contains("No HP")) {

                    editText.setEnabled(false);
                }
                if (savedInstanceState != null) {
                    // After recreation the saved text replaces the server value. A tag absent from
                    // the Bundle falls back to the text just set, so that field keeps its server
                    // value.
                    editText.setText(savedInstanceState.getString(editText.getTag().toString(), editText.getText().toString()));
                }

                fieldsLayout.addView(editText);
            }
        }

    }

    /**
     * Back closes this screen without saving, so unsaved edits are discarded.
     */
    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent(getApplicationContext(), MemberActivity.class);
        finish();
        super.onBackPressed();

    }

    /** Saves each field's text under its tag, for buildFields in the recreated instance. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only EditText children are stored, since the label TextViews carry no tag to key them
        // by.
        super.onSaveInstanceState(outState);
        for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
            if (fieldsLayout.getChildAt(i) instanceof EditText) {
                EditText child = (EditText) fieldsLayout.getChildAt(i);
                outState.putString(child.getTag().toString(), child.getText().toString());
            }
        }
    }

    /**
     * Order matters here. Views are looked up before setupToolbar and before the handlers that use
     * them, and the load task is started before the spinner check further down.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        setContentView(R.layout.activity_editprofile);
        this.fieldsLayout = (LinearLayout) findViewById(R.id.layoutFields);
        this.relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        this.cardView = (CardView) findViewById(R.id.cv1);
        this.saveButton = (MyButton) findViewById(R.id.btnSaveProfile);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        this.nameView = (TextView) findViewById(R.id.tvNama);
        this.memberIdView = (TextView) findViewById(R.id.tvMemberID);
        this.profileImage = (CircleImageView)findViewById(R.id.profile_image) ;

        setupToolbar();


        loadTask = new LoadFormTask();
        loadTask.execute();

        Intent intent = getIntent();
        this.memberName = intent.getStringExtra("membername");
        this.memberId = intent.getStringExtra("memberid");
        // The picture is a Base64 string stored in preferences under "PROFILE_IMAGE". It is
        // decoded to bytes and then to a bitmap with no decode options, so at full size. If the
        // bytes are not an image, decodeStream returns null and the view shows no picture.
        photoBytes = Base64.decode(AppUtils.getPreference(this, "PROFILE_IMAGE"), Base64.DEFAULT);
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 7;
        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(photoBytes), null, null);
        profileImage.setImageBitmap(bitmap);
        nameView.setText(this.memberName);
        memberIdView.setText(this.memberId);

        // On recreation the form is built from formColumns with the saved texts. If the Bundle
        // holds "[focusedEditText]", the field whose tag equals that string asks for focus.
        if (savedInstanceState != null && formColumns != null) {
            buildFields(savedInstanceState);
            if (savedInstanceState.keySet().contains("[focusedEditText]")) {
                String focusedEditText = savedInstanceState.getString("[focusedEditText]");
                int count = fieldsLayout.getChildCount();
                for (int i = 0; i < count; i++) {
                    if (fieldsLayout.getChildAt(i) instanceof EditText) {
                        final EditText child = (EditText) fieldsLayout.getChildAt(i);
                        if (child.getTag().toString().equals(focusedEditText)) {
                            child.requestFocus();
                        }
                    }
                }
            }
        }

        // Every EditText in the form, disabled ones included, is sent as a tag-to-text pair.
        // Values go as typed, with no checks here, and an empty field is sent as an empty string.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int count = fieldsLayout.getChildCount();
                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < count; i++) {
                    if (fieldsLayout.getChildAt(i) instanceof EditText) {
                        final EditText child = (EditText) fieldsLayout.getChildAt(i);
                        map.put(child.getTag().toString(), child.getText().toString());
                    }
                }
                // A JSONObject built from the map gives one string member per field, keyed by the
                // field's tag.
                JSONObject jsonObject = new JSONObject(map);
                profileJson = jsonObject.toString();
                saveTask = new SaveProfileTask();
                saveTask.execute();
            }
        });

        // An AsyncTask reports RUNNING from the moment execute is called until onPostExecute has
        // run on this same main thread, which cannot happen before onCreate returns. So the
        // spinner is shown here, and onLoadResult dismisses it.
        if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {

            spotsDialog = new SpotsDialog(this);
            spotsDialog.show();
        }

        applyTextColors();

    }

    /**
     * Fetches the form description on a background thread and builds the views on the main thread.
     * The background step only fills formColumns and the four choice lists, and records failures
     * in errorMessage. Views are touched only in onLoadResult.
     */
    private class LoadFormTask extends AsyncTask<Void, Void, Void> {


        /**
         * Runs on a background thread, so it must not touch views.
         */
        @Override
        protected Void doInBackground(Void... params) {

            return loadForm(params);
        }

        /**
         * Calls the SOAP operation "getEditProfileForm" with the auth and member IDs stored in
         * preferences. A reply whose "status" is "00" is parsed into columns and lists. Any other
         * status copies the reply's "error" text into errorMessage. If parsing throws partway
         * through, the lists may be left partly filled and errorMessage takes the exception
         * message.
         */
        protected Void loadForm(Void[] params) {

            // get auth id & member id
            String memberId = AppUtils.getPreference(EditprofileActivity.this, "MEMBER_ID");
            String authId = AppUtils.getPreference(EditprofileActivity.this, "AUTH_ID");


            // build list property
            List<Pair<String, Object>> list = new ArrayList<>();
            list.add(new Pair<String, Object>("auth_id", authId));
            list.add(new Pair<String, Object>("member_id", memberId));


            // proses soap
            String response = "";
            SoapCall call = new SoapCall("getEditProfileForm", list);
            if (call.hasError) {
                errorMessage = call.errorMessage;
            } else {
                response = call.response;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equals("00")) {

                        JSONArray columns = jsonObject.getJSONArray("memberColumns");
                        for (int i = 0; i < columns.length(); i++) {
                            FormColumn col = new FormColumn();
                            JSONObject column = columns.getJSONObject(i);
                            col.tableName = column.getString("tableName");
                            col.fieldName = column.getString("field");
                            col.pgsqlType = column.getString("pgsqltype");
                            // A JSON null length is skipped, so that column keeps the length a new
                            // FormColumn starts with.
                            if (!column.isNull("length")) {
                                col.length = column.getInt("length");
                            }
                            col.mappingName = column.getString("mappingname");
                            col.colComment = column.getString("col_comment");
                            // index records the column's position in the reply array.
                            col.index = i;
                            col.value = column.getString("value");
                            col.english = column.getString("en");
                            formColumns.add(col);
                        }

                        // get kota list
                        JSONArray kota = jsonObject.getJSONArray("kota");
                        for (int i = 0; i < kota.length(); i++) {
                            cities.add(kota.get(i).toString());
                        }


                        // get kodepos list
                        JSONArray kodePos = jsonObject.getJSONArray("kodePos");
                        for (int i = 0; i < kodePos.length(); i++) {
                            // get(i).toString() also accepts numbers, so a numeric postal code
                            // such as 40115 is stored as "40115".
                            postalCodes.add(kodePos.get(i).toString());
                        }

                        // get Pendidikan list
                        JSONArray pendidikan = jsonObject.getJSONArray("pendidikan");
                        for (int i = 0; i < pendidikan.length(); i++) {
                            educations.add(pendidikan.get(i).toString());
                        }

                        // get Drop Point list
                        JSONArray dropPoint = jsonObject.getJSONArray("dropPoint");
                        for (int i = 0; i < dropPoint.length(); i++) {
                            dropPoints.add(dropPoint.get(i).toString());
                        }

                    } else {
                        errorMessage = jsonObject.getString("error");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    errorMessage = ex.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            onLoadResult(aVoid);
        }

        /**
         * Runs on the main thread. On success it builds the fields from savedState, which is null
         * on a fresh start and so gives server values, then hides the spinner and asks the first
         * child of the form for focus. On failure it shows the fixed R.string.generate_failed text
         * rather than errorMessage itself.
         */
        protected void onLoadResult(Void result) {

            super.onPostExecute(result);
            if (EditprofileActivity.this.errorMessage.length() == 0) {
                buildFields(savedState);
                if (spotsDialog != null && spotsDialog.isShowing()) {
                    spotsDialog.dismiss();
                }
                if (fieldsLayout.getChildCount() > 0) {
                    fieldsLayout.getChildAt(0).requestFocus();
                }
            } else {
                if (spotsDialog != null && spotsDialog.isShowing()) {
                    spotsDialog.dismiss();
                }
                String responseMessage = getResources().getString(R.string.generate_failed);
                AlertDialog.Builder builder = new AlertDialog.Builder(EditprofileActivity.this);
                builder.setTitle(R.string.error);
                builder.setMessage(responseMessage);
                builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retry starts a new instance with the same extras and finishes this one,
                        // so loading begins again from empty lists.
                        Intent i = new Intent(EditprofileActivity.this, EditprofileActivity.class);
                        i.putExtras(getIntent());
                        startActivity(i);
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });
                builder.show();
                // Cleared because success is judged by an empty string, so a later task would
                // otherwise inherit this failure.
                errorMessage = "";
            }
        }
    }

    /**
     * Sends profileJson to the server on a background thread while a non-cancelable spinner covers
     * the screen. The calls run in order: onPreExecute, then saveProfile, then onSaveResult.
     */
    private class SaveProfileTask extends AsyncTask<Void, Void, Void> {
        SpotsDialog progressDialog;

        /**
         * Calls the SOAP operation "saveProfile" with the stored auth and member IDs and the form
         * JSON. Only a reply with status "00" counts as success. A SOAP error, any other status or
         * a reply that fails to parse leaves a message in errorMessage.
         */
        protected Void saveProfile( Void[] params) {

            // get auth id & member id
            String memberId = AppUtils.getPreference(EditprofileActivity.this, "MEMBER_ID");
            String authId = AppUtils.getPreference(EditprofileActivity.this, "AUTH_ID");

            // build list property
            List<Pair<String, Object>> list = new ArrayList<>();
            list.add(new Pair<String, Object>("auth_id", authId));
            list.add(new Pair<String, Object>("member_id", memberId));
            list.add(new Pair<String, Object>("json", profileJson));

            // proses soap
            String response = "";
            SoapCall call = new SoapCall("saveProfile", list);
            if (call.hasError) {
                errorMessage = call.errorMessage;
            } else {
                response = call.response;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getString("status").equals("00")) {
                        errorMessage = jsonObject.getString("error");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    errorMessage = ex.getMessage();
                }
            }
            return null;
        }

        protected void onSaveResult( Void result) {
            // The base onPostExecute is empty in AsyncTask, so this call has no effect on the
            // flow.
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On success, MemberActivity opens and this screen closes. On failure, the screen
            // stays with the user's entries intact and the message is cleared.
            if (errorMessage.length() == 0) {
                Toast.makeText(EditprofileActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext(), MemberActivity.class);

                //put info to next activity
                intent.putExtra("from", "editprofile");

                startActivity(intent);

                EditprofileActivity.this.finish();
            } else {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();

                }

                Toast.makeText(EditprofileActivity.this, R.string.saved_failed, Toast.LENGTH_SHORT).show();
                errorMessage = "";
            }
        }

        /**
         * Runs on a background thread; the result handler on the main thread reads errorMessage
         * afterwards.
         */
        @Override
        protected Void doInBackground(Void... params) {

            return saveProfile(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onSaveResult(aVoid);
        }

        /**
         * Runs on the main thread before the background step. setCancelable(false) keeps the user
         * from dismissing the spinner while the request is in flight, and onSaveResult dismisses
         * it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new SpotsDialog(EditprofileActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

}
