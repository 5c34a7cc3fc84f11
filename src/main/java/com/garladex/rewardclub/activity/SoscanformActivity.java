/*
 * Runs a receipt-submission screen: a form of head fields and a list of detail rows, both
 * described by the server, plus images the user attaches. On creation, LoadFormTask and
 * LoadDetailsTask fetch the column definitions and dropdown option lists on background threads.
 * LoadFormTask's completion builds the head inputs through populateFields. The add button builds a
 * dialog from detailColumns, and each saved row joins detailRows and updates totalAmount and the
 * head input mapped "2". Submit checks required head fields, then either asks for a merchant code
 * or starts SaveTask directly. SaveTask sends headJson, detailJson and the image map as JSON;
 * errorMessage is the shared success flag that every task writes and every onPostExecute reads.
 */
package com.garladex.rewardclub.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.DetailField;
import com.garladex.rewardclub.components.FormField;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.SoapCall;
import com.garladex.rewardclub.components.ToolbarActivity;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoscanformActivity extends ToolbarActivity {

    /**
     * receiptImage is the large preview: tapping it opens the image source dialog, and the rotate
     * button and the merchant-code save read its current drawable as a BitmapDrawable. closeButton
     * belongs to the merchant-code dialog layout and is reassigned each time that dialog is
     * inflated.
     */
    ImageView receiptImage, closeButton;
    /**
     * fieldsLayout holds only the head EditTexts that populateFields adds, so several loops scan
     * its children and match them to columns by tag. detailListLayout receives one inflated row
     * per saved detail. emptyLayout and totalLayout swap visibility when the first row is saved.
     */
    LinearLayout fieldsLayout, detailListLayout, emptyLayout, totalLayout, imagesLayout;
    /**
     * saveButton comes from the merchant-code dialog layout and is rebound on every inflation.
     * submitButton, addButton and rotateButton come from the activity layout and are wired once in
     * onCreate.
     */
    MyButton submitButton, addButton, saveButton, rotateButton;
    EditText codeEditText;
    TextView totalText;

    private Toolbar toolbar;
    private SpotsDialog loadingDialog;
    /**
     * Holds the options dialog currently on screen. showOptionsDialog dismisses and replaces it,
     * so a focus event and a click arriving together leave only one list open.
     */
    private Dialog dialog;

    /**
     * Maps each head EditText's tag (its column name) to its raw text. It is rebuilt on every
     * submit click and turned into headJson just before saving.
     */
    Map<String, String> fieldValues;
    /**
     * Maps a thumbnail's imageCount tag, as a string, to that image's Base64 JPEG. It is created
     * in onCreate, filled in onActivityResult and trimmed by each thumbnail's remove button.
     * SaveTask serializes it to imageJson.
     */
    Map<String, String> imageData;
    /**
     * A fresh map for each saved detail row, keyed "field_detail_1" to "field_detail_10" by input
     * position. The same object goes into detailRows and becomes the row's remove-icon tag, which
     * is how a removal finds its row again.
     */
    Map<String, String> detailValues;

    /**
     * imageUri is the data URI of the latest gallery result. photo is the decoded bitmap before
     * rotation, and rotatedBitmap is the result of the latest quarter turn. currentBitmap is
     * whatever the preview held when last read.
     */
    private Uri imageUri;
    Bitmap photo;
    Bitmap rotatedBitmap;
    Bitmap currentBitmap;

    /**
     * Created in onCreate with this activity as host, so scan results come back through
     * onActivityResult under a request code other than the 0 and 1 used for images.
     */
    private com.google.zxing.integration.android.IntentIntegrator scanner;

    /**
     * Recreated on every add-button click, so each detail dialog starts from empty inputs.
     */
    private AlertDialog.Builder detailDialogBuilder;

    private LoadFormTask loadFormTask;
    private LoadDetailsTask loadDetailsTask;
    private SaveTask saveTask;

    /**
     * Holds the visible head columns only, in server order. Loops that meet an EditText look up
     * its column here by tag to read its mapping, label or required flag.
     */
    private List<FormField> formFields;
    /**
     * Holds the visible detail columns of the dialog most recently opened by the add button. The
     * dialog's save handler matches inputs against this list.
     */
    private List<DetailField> detailFields;

    /**
     * merchantCode comes from the merchant-code dialog. headJson and detailJson are built just
     * before SaveTask starts, and imageJson is built inside it. quantity and price are reset for
     * each detail row and read right after that row's input loop.
     */
    private String merchantCode, headJson, detailJson, imageJson, quantity, price;
    private String statusMessage = "";
    /**
     * Filled from the form response's "enablesalesvalidation". On submit, any value other than
     * exactly "0" routes through the merchant-code dialog, and that includes the initial empty
     * string. A successful save clears it back to "".
     */
    private String salesValidation = "";

    private final int maxImages = 100;
    /**
     * Assigned the "#,###,##0.00" pattern by the detail save handler. Remove listeners created
     * later reuse it to reformat the total.
     */
    NumberFormat numberFormat;


    /**
     * Head dropdown options in the default language, one list per server object "field_1" to
     * "field_10", filled from each object's "id" array. populateFields picks a list by column name
     * and app language.
     */
    private List <String> field1Options = new ArrayList<>();
    private List <String> field2Options = new ArrayList<>();
    private List <String> field3Options = new ArrayList<>();
    private List <String> field4Options = new ArrayList<>();
    private List <String> field5Options = new ArrayList<>();
    private List <String> field6Options = new ArrayList<>();
    private List <String> field7Options = new ArrayList<>();
    private List <String> field8Options = new ArrayList<>();
    private List <String> field9Options = new ArrayList<>();
    private List <String> field10Options = new ArrayList<>();


    /**
     * English counterparts of the head option lists, filled from each "field_N" object's "en"
     * array. They are used when AppUtils reports the app language as English.
     */
    private List <String> field1OptionsEn = new ArrayList<>();
    private List <String> field2OptionsEn = new ArrayList<>();
    private List <String> field3OptionsEn = new ArrayList<>();
    private List <String> field4OptionsEn = new ArrayList<>();
    private List <String> field5OptionsEn = new ArrayList<>();
    private List <String> field6OptionsEn = new ArrayList<>();
    private List <String> field7OptionsEn = new ArrayList<>();
    private List <String> field8OptionsEn = new ArrayList<>();
    private List <String> field9OptionsEn = new ArrayList<>();
    private List <String> field10OptionsEn = new ArrayList<>();



    /**
     * Every head column from the form response, hidden ones included, in server order. position
     * records the array index.
     */
    private List<FormField> formFieldList = new ArrayList<>();

    /**
     * Detail dropdown options in the default language. LoadDetailsTask fills them from the detail
     * response's "field_1" to "field_10" objects, and the add dialog selects them by column names
     * "field_detail_1" to "field_detail_10".
     */
    private List <String> detail1Options = new ArrayList<>();
    private List <String> detail2Options = new ArrayList<>();
    private List <String> detail3Options = new ArrayList<>();
    private List <String> detail4Options = new ArrayList<>();
    private List <String> detail5Options = new ArrayList<>();
    private List <String> detail6Options = new ArrayList<>();
    private List <String> detail7Options = new ArrayList<>();
    private List <String> detail8Options = new ArrayList<>();
    private List <String> detail9Options = new ArrayList<>();
    private List <String> detail10Options = new ArrayList<>();

    /**
     * English counterparts of the detail option lists, taken from each object's "en" array.
     */
    private List <String> detail1OptionsEn = new ArrayList<>();
    private List <String> detail2OptionsEn = new ArrayList<>();
    private List <String> detail3OptionsEn = new ArrayList<>();
    private List <String> detail4OptionsEn = new ArrayList<>();
    private List <String> detail5OptionsEn = new ArrayList<>();
    private List <String> detail6OptionsEn = new ArrayList<>();
    private List <String> detail7OptionsEn = new ArrayList<>();
    private List <String> detail8OptionsEn = new ArrayList<>();
    private List <String> detail9OptionsEn = new ArrayList<>();
    private List <String> detail10OptionsEn = new ArrayList<>();

    /**
     * Every detail column from the detail response, hidden ones included, in server order. The add
     * dialog iterates it afresh on each click.
     */
    private List <DetailField> detailColumns = new ArrayList<>();
    /**
     * The detailValues maps of the rows currently listed, in the order they were added. It becomes
     * the JSON array sent as detailjson.
     */
    private List <Object> detailRows = new ArrayList<>();
    /**
     * Only ever increases, so each image keeps a distinct tag after removals. For example, add
     * three images and remove the second: the next image gets tag 4, and keys "1", "3" and "4"
     * stay in imageData.
     */
    private Integer imageCount = 0;
    /**
     * Running sum of quantity times price over the listed rows, held in int arithmetic. Each saved
     * row adds its product and each removal subtracts it.
     */
    private Integer totalAmount = 0;
    /**
     * Product of the row most recently saved. Each row's remove listener keeps its own copy in
     * rowAmount.
     */
    private Integer lineAmount = 0;

    /**
     * An empty string means the last task succeeded, and each onPostExecute tests length() == 0.
     * Any task writes the server's or the exception's message here. SaveTask's error path empties
     * it again after showing the dialog.
     */
    private String errorMessage = "";
    /**
     * Holds the server's "message" after a save answered with status "00". It is shown in the
     * saved dialog.
     */
    private String successMessage;


    /**
     * Fetches the head form's column definitions and its ten option lists in the background. Once
     * the task finishes, its completion on the UI thread either builds the inputs or offers a
     * restart.
     */
    private class LoadFormTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {

            Activity ctx = SoscanformActivity.this;
            String memberId = AppUtils.getPreference(ctx, "MEMBER_ID");
            String authId = AppUtils.getPreference(ctx, "AUTH_ID");

            List<Pair<String, Object>> envelope = new ArrayList<>();
            envelope.add(new Pair<String, Object>("auth_id", authId));
            envelope.add(new Pair<String, Object>("member_id", memberId));



            // The call's outcome is read straight from the object's hasError, errorMessage and
            // response fields on the next lines.
            SoapCall call = new SoapCall("getSoscanform", null);

            // On a call error nothing is parsed, and the call's own message becomes errorMessage
            // for onPostExecute.
            if (call.hasError) {
                errorMessage = call.errorMessage;
            } else {
                String soap = call.response;
                try {

                    JSONObject root = new JSONObject(soap);
                    // Status "00" is taken as success. Any other status copies the response's
                    // "error" text into errorMessage and leaves the lists untouched.
                    if (root.getString("status").equals("00")) {

                        // Every entry becomes a FormField in array order. All seven keys are read
                        // with getString, so a missing key throws JSONException, and the catch
                        // below turns it into errorMessage. Columns added before the failure stay
                        // in formFieldList.
                        JSONArray columnArray = root.getJSONArray("soscanColumns");

                        for (int index = 0; index < columnArray.length(); index++) {

                            FormField formFieldListRow = new FormField();
                            JSONObject item = columnArray.getJSONObject(index);

                            formFieldListRow.name = item.getString("field");
                            formFieldListRow.label = item.getString("label");
                            formFieldListRow.labelEn = item.getString("label_en");
                            formFieldListRow.type = item.getString("type");
                            formFieldListRow.isRequired = item.getString("is_required");
                            formFieldListRow.isVisible = item.getString("is_visible");
                            formFieldListRow.fieldMapping = item.getString("field_mapping");
                            // The column's position is simply its index in "soscanColumns". The
                            // order of fieldsLayout's children follows from it.
                            formFieldListRow.position = index;

                            formFieldList.add(formFieldListRow);
                        }

                        // field1Options
                        JSONObject options1 = root.getJSONObject("field_1");
                        // Each "field_N" object holds parallel "id" and "en" arrays. The casts
                        // require both to be JSON arrays: anything else raises ClassCastException,
                        // which the catch (Exception) below turns into errorMessage. getJSONObject
                        // throws if an object is absent, so all ten must exist for parsing to
                        // reach salesValidation.
                        JSONArray optionsArray1 = (JSONArray) options1.get("id");
                        JSONArray optionsArray1en = (JSONArray) options1.get("en");
                        // Elements are stored with toString, so a numeric option such as 5 becomes
                        // the text "5". That text is what the options dialog shows and writes into
                        // the input.
                        for (int i = 0; i < optionsArray1.length(); i++) {
                            field1Options.add(optionsArray1.get(i).toString());
                        }
                        for (int i = 0; i < optionsArray1en.length(); i++) {
                            field1OptionsEn.add(optionsArray1en.get(i).toString());
                        }

                        // field2Options
                        JSONObject options2 = root.getJSONObject("field_2");
                        JSONArray optionsArray2 = (JSONArray) options2.get("id");
                        JSONArray optionsArray2en = (JSONArray) options2.get("en");
                        for (int i = 0; i < optionsArray2.length(); i++) {
                            field2Options.add(optionsArray2.get(i).toString());
                        }
                        for (int i = 0; i < optionsArray2en.length(); i++) {
                            field2OptionsEn.add(optionsArray2en.get(i).toString());
                        }

                        // field3Options
                        JSONObject options3 = root.getJSONObject("field_3");
                        JSONArray optionsArray3 = (JSONArray) options3.get("id");
                        JSONArray optionsArray3en = (JSONArray) options3.get("en");
                        for (int i = 0; i < optionsArray3.length(); i++) {
                            field3Options.add(optionsArray3.get(i).toString());
                        }
                        for (int i = 0; i < optionsArray3en.length(); i++) {
                            field3OptionsEn.add(optionsArray3en.get(i).toString());
                        }

                        // field4Options
                        JSONObject options4 = root.getJSONObject("field_4");
                        JSONArray optionsArray4 = (JSONArray) options4.get("id");
                        JSONArray optionsArray4en = (JSONArray) options4.get("en");
                        for (int i = 0; i < optionsArray4.length(); i++) {
                            field4Options.add(optionsArray4.get(i).toString());
                        }
                        for (int i = 0; i < optionsArray4en.length(); i++) {
                            field4OptionsEn.add(optionsArray4en.get(i).toString());
                        }

                        // field5Options
                        JSONObject options5 = root.getJSONObject("field_5");
                        JSONArray optionsArray5 = (JSONArray) options5.get("id");
                        JSONArray optionsArray5en = (JSONArray) options5.get("en");
                        for (int i = 0; i < optionsArray5.length(); i++) {
                            field5Options.add(optionsArray5.get(i).toString());
                        }
                        for (int i = 0; i < optionsArray5en.length(); i++) {
                            field5OptionsEn.add(optionsArray5en.get(i).toString());
                        }

                        // field6Options
                        JSONObject options6 = root.getJSONObject("field_6");
                        JSONArray optionsArray6 = (JSONArray) options6.get("id");
                        JSONArray optionsArray6en = (JSONArray) options6.get("en");
                        for (int i = 0; i < optionsArray6.length(); i++) {
                            field6Options.add(optionsArray6.get(i).toString());
                        }
                        for (int i = 0; i < optionsArray6en.length(); i++) {
                            field6OptionsEn.add(optionsArray6en.get(i).toString());
                        }

                        // field7Options
                        JSONObject options7 = root.getJSONObject("field_7");
                        JSONArray optionsArray7 = (JSONArray) options7.get("id");
                        JSONArray optionsArray7en = (JSONArray) options7.get("en");
                        for (int i = 0; i < optionsArray7.length(); i++) {
                            field7Options.add(optionsArray7.get(i).toString());
                        }
                        for (int i = 0; i < optionsArray7en.length(); i++) {
                            field7OptionsEn.add(optionsArray7en.get(i).toString());
                        }

                        // field8Options
                        JSONObject options8 = root.getJSONObject("field_8");
                        JSONArray optionsArray8 = (JSONArray) options8.get("id");
                        JSONArray optionsArray8en = (JSONArray) options8.get("en");
                        for (int i = 0; i < optionsArray8.length(); i++) {
                            field8Options.add(optionsArray8.get(i).toString());
                        }
                        for (int i = 0; i < optionsArray8en.length(); i++) {
                            field8OptionsEn.add(optionsArray8en.get(i).toString());
                        }

                        // field9Options
                        JSONObject options9 = root.getJSONObject("field_9");
                        JSONArray optionsArray9 = (JSONArray) options9.get("id");
                        JSONArray optionsArray9en = (JSONArray) options9.get("en");
                        for (int i = 0; i < optionsArray9.length(); i++) {
                            field9Options.add(optionsArray9.get(i).toString());
                        }
                        for (int i = 0; i < optionsArray9en.length(); i++) {
                            field9OptionsEn.add(optionsArray9en.get(i).toString());
                        }

                        // field10Options
                        JSONObject options10 = root.getJSONObject("field_10");
                        JSONArray optionsArray10 = (JSONArray) options10.get("id");
                        JSONArray optionsArray10en = (JSONArray) options10.get("en");
                        for (int i = 0; i < optionsArray10.length(); i++) {
                            field10Options.add(optionsArray10.get(i).toString());
                        }
                        for (int i = 0; i < optionsArray10en.length(); i++) {
                            field10OptionsEn.add(optionsArray10en.get(i).toString());
                        }

                        // Read last, so it is set only when every column and all ten option
                        // objects parsed without an exception.
                        salesValidation = root.getString("enablesalesvalidation");


                    } else {
                        errorMessage = root.getString("error");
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

            // Runs on the UI thread after doInBackground. On success it builds the inputs from
            // formFieldList without saved values, because no bundle is passed.
            if (errorMessage.length() == 0) {              // data fetched successfully

                populateFields(null);

                if ((loadingDialog != null) && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

            } else {

                if ((loadingDialog != null) && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // The dialog shows the generic error_occurred text, not errorMessage, whatever the
                // cause.
                String message = getResources().getString(R.string.error_occurred);

                AlertDialog.Builder builder = new AlertDialog.Builder(SoscanformActivity.this);
                builder.setTitle(R.string.error);
                builder.setMessage(message);

                // "Try again" reopens SoscanActivity and finishes this screen, instead of running
                // the task a second time.
                builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(SoscanformActivity.this, SoscanActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

                // "Close" simply finishes the activity.
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

                builder.show();
            }
        }
    }


    /**
     * Mirrors LoadFormTask for the detail columns: it calls "getSoscanformdetail" and fills
     * detailColumns and the detail option lists. On success its completion only dismisses the
     * spinner, because detail inputs are built later, each time the add button is pressed.
     */
    private class LoadDetailsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {

            Activity ctx = SoscanformActivity.this;
            String memberId = AppUtils.getPreference(ctx, "MEMBER_ID");
            String authId = AppUtils.getPreference(ctx, "AUTH_ID");

            List<Pair<String, Object>> envelope = new ArrayList<>();
            envelope.add(new Pair<String, Object>("auth_id", authId));
            envelope.add(new Pair<String, Object>("member_id", memberId));



            // As with the form call, the outcome is read from the object's hasError, errorMessage
            // and response fields.
            SoapCall call = new SoapCall("getSoscanformdetail", null);

            if (call.hasError) {
                errorMessage = call.errorMessage;
            } else {
                String soap = call.response;
                try {
                    JSONObject root = new JSONObject(soap);
                    if (root.getString("status").equals("00")) {

                        // Each entry becomes a DetailField with the same seven keys as the head
                        // columns. Any missing key ends parsing through the catch below.
                        JSONArray detailColumnArray = root.getJSONArray("soscandetailColumns");

                        for (int index = 0; index < detailColumnArray.length(); index++) {

                            DetailField detailFieldRow = new DetailField();
                            JSONObject item = detailColumnArray.getJSONObject(index);

                            detailFieldRow.name = item.getString("field");
                            detailFieldRow.label = item.getString("label");
                            detailFieldRow.labelEn = item.getString("label_en");
                            detailFieldRow.type = item.getString("type");
                            detailFieldRow.isRequired = item.getString("is_required");
                            detailFieldRow.isVisible = item.getString("is_visible");
                            detailFieldRow.fieldMapping = item.getString("field_mapping");
                            detailFieldRow.position = index;

                            detailColumns.add(detailFieldRow);
                        }

                        // detail1Options
                        JSONObject optionsdetail1 = root.getJSONObject("field_1");
                        JSONArray optionsArraydetail1 = (JSONArray) optionsdetail1.get("id");
                        JSONArray optionsArraydetail1en = (JSONArray) optionsdetail1.get("en");
                        // Options are stored as text via toString, exactly as in the head lists.
                        for (int i = 0; i < optionsArraydetail1.length(); i++) {
                            detail1Options.add(optionsArraydetail1.get(i).toString());
                        }
                        for (int i = 0; i < optionsArraydetail1en.length(); i++) {
                            detail1OptionsEn.add(optionsArraydetail1en.get(i).toString());
                        }

                        // detail2Options
                        JSONObject optionsdetail2 = root.getJSONObject("field_2");
                        JSONArray optionsArraydetail2 = (JSONArray) optionsdetail2.get("id");
                        JSONArray optionsArraydetail2en = (JSONArray) optionsdetail2.get("en");
                        for (int i = 0; i < optionsArraydetail2.length(); i++) {
                            detail2Options.add(optionsArraydetail2.get(i).toString());
                        }
                        for (int i = 0; i < optionsArraydetail2en.length(); i++) {
                            detail2OptionsEn.add(optionsArraydetail2en.get(i).toString());
                        }

                        // detail3Options
                        JSONObject optionsdetail3 = root.getJSONObject("field_3");
                        JSONArray optionsArraydetail3 = (JSONArray) optionsdetail3.get("id");
                        JSONArray optionsArraydetail3en = (JSONArray) optionsdetail3.get("en");
                        for (int i = 0; i < optionsArraydetail3.length(); i++) {
                            detail3Options.add(optionsArraydetail3.get(i).toString());
                        }
                        for (int i = 0; i < optionsArraydetail3en.length(); i++) {
                            detail3OptionsEn.add(optionsArraydetail3en.get(i).toString());
                        }

                        // detail4Options
                        JSONObject optionsdetail4 = root.getJSONObject("field_4");
                        JSONArray optionsArraydetail4 = (JSONArray) optionsdetail4.get("id");
                        JSONArray optionsArraydetail4en = (JSONArray) optionsdetail4.get("en");
                        for (int i = 0; i < optionsArraydetail4.length(); i++) {
                            detail4Options.add(optionsArraydetail4.get(i).toString());
                        }
                        for (int i = 0; i < optionsArraydetail4en.length(); i++) {
                            detail4OptionsEn.add(optionsArraydetail4en.get(i).toString());
                        }

                        // detail5Options
                        JSONObject optionsdetail5 = root.getJSONObject("field_5");
                        JSONArray optionsArraydetail5 = (JSONArray) optionsdetail5.get("id");
                        JSONArray optionsArraydetail5en = (JSONArray) optionsdetail5.get("en");
                        for (int i = 0; i < optionsArraydetail5.length(); i++) {
                            detail5Options.add(optionsArraydetail5.get(i).toString());
                        }
                        for (int i = 0; i < optionsArraydetail5en.length(); i++) {
                            detail5OptionsEn.add(optionsArraydetail5en.get(i).toString());
                        }

                        // detail6Options
                        JSONObject optionsdetail6 = root.getJSONObject("field_6");
                        JSONArray optionsArraydetail6 = (JSONArray) optionsdetail6.get("id");
                        JSONArray optionsArraydetail6en = (JSONArray) optionsdetail6.get("en");
                        for (int i = 0; i < optionsArraydetail6.length(); i++) {
                            detail6Options.add(optionsArraydetail6.get(i).toString());
                        }
                        for (int i = 0; i < optionsArraydetail6en.length(); i++) {
                            detail6OptionsEn.add(optionsArraydetail6en.get(i).toString());
                        }

                        // detail7Options
                        JSONObject optionsdetail7 = root.getJSONObject("field_7");
                        JSONArray optionsArraydetail7 = (JSONArray) optionsdetail7.get("id");
                        JSONArray optionsArraydetail7en = (JSONArray) optionsdetail7.get("en");
                        for (int i = 0; i < optionsArraydetail7.length(); i++) {
                            detail7Options.add(optionsArraydetail7.get(i).toString());
                        }
                        for (int i = 0; i < optionsArraydetail7en.length(); i++) {
                            detail7OptionsEn.add(optionsArraydetail7en.get(i).toString());
                        }

                        // detail8Options
                        JSONObject optionsdetail8 = root.getJSONObject("field_8");
                        JSONArray optionsArraydetail8 = (JSONArray) optionsdetail8.get("id");
                        JSONArray optionsArraydetail8en = (JSONArray) optionsdetail8.get("en");
                        for (int i = 0; i < optionsArraydetail8.length(); i++) {
                            detail8Options.add(optionsArraydetail8.get(i).toString());
                        }
                        for (int i = 0; i < optionsArraydetail8en.length(); i++) {
                            detail8OptionsEn.add(optionsArraydetail8en.get(i).toString());
                        }

                        // detail9Options
                        JSONObject optionsdetail9 = root.getJSONObject("field_9");
                        JSONArray optionsArraydetail9 = (JSONArray) optionsdetail9.get("id");
                        JSONArray optionsArraydetail9en = (JSONArray) optionsdetail9.get("en");
                        for (int i = 0; i < optionsArraydetail9.length(); i++) {
                            detail9Options.add(optionsArraydetail9.get(i).toString());
                        }
                        for (int i = 0; i < optionsArraydetail9en.length(); i++) {
                            detail9OptionsEn.add(optionsArraydetail9en.get(i).toString());
                        }

                        // detail10Options
                        JSONObject optionsdetail10 = root.getJSONObject("field_10");
                        JSONArray optionsArraydetail10 = (JSONArray) optionsdetail10.get("id");
                        JSONArray optionsArraydetail10en = (JSONArray) optionsdetail10.get("en");
                        for (int i = 0; i < optionsArraydetail10.length(); i++) {
                            detail10Options.add(optionsArraydetail10.get(i).toString());
                        }
                        for (int i = 0; i < optionsArraydetail10en.length(); i++) {
                            detail10OptionsEn.add(optionsArraydetail10en.get(i).toString());
                        }


                    } else {
                        // A non-"00" status copies "error" into errorMessage, which also reaches
                        // the shared flag LoadFormTask reads.
                        errorMessage = root.getString("error");
                    }

                } catch (Exception e) {
                    // Any exception becomes the error message, and detail lists stay as far as
                    // parsing got.
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Both load tasks dismiss the shared loadingDialog when they finish, so the spinner
            // closes when the first of them completes.
            if (errorMessage.length() == 0) {              // data fetched successfully

                if ((loadingDialog != null) && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

            } else {

                if ((loadingDialog != null) && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // As in the form task, the generic error text is shown rather than errorMessage.
                String message = getResources().getString(R.string.error_occurred);

                AlertDialog.Builder builder = new AlertDialog.Builder(SoscanformActivity.this);
                builder.setTitle(R.string.error);
                builder.setMessage(message);

                builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // "Try again" restarts through SoscanActivity and ends this screen.
                        Intent intent = new Intent(SoscanformActivity.this, SoscanActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

                builder.show();
            }
        }
    }


    /**
     * Opens a date picker seeded from the input's current dd/MM/yyyy text and writes the chosen
     * date back in that same format. The view passed in must be an EditText, since it is cast
     * directly.
     */
    private void showDatePicker(View view) {

        final EditText editText = (EditText) view;

        // Locale.US keeps the digits and separators the same on every device locale. The same
        // formatter both parses and formats, so the round trip is stable.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Calendar cal = Calendar.getInstance(); // creates calendar
        // An empty input skips parsing, so the picker opens on today.
        if (editText.getText().toString().length() > 0) {
            try {
                // Text that does not parse is only printed, and the calendar stays on the current
                // date.
                cal.setTime(sdf.parse(editText.getText().toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects. onDateSet hands
        // back a zero-based month too, and newCal.set takes it as is.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                // newCal starts at the current moment and only year, month and day are replaced.
                // The time of day is dropped by the format.
                Calendar newCal = Calendar.getInstance();
                newCal.set(i, i1, i2);
                editText.setText(sdf.format(newCal.getTime()));
            }
        }, year, month, day);

        // Asks the picker to show its spinner controls.
        dialog.getDatePicker().setSpinnersShown(true);
        dialog.show();
    }

    /**
     * Shows the options in a single-choice list titled with the select text, the label and a
     * colon. Tapping an item writes it into the EditText and closes the dialog. Lists longer than
     * twenty get a search box above them that filters the adapter as the user types.
     */
    private void showOptionsDialog(EditText editText, String[] options, String label) {

        final ListView lv = new ListView(this);
        // The input's text when the dialog opened. It is used to pre-check that entry and to
        // re-check it after each filter pass.
        final String currentText = editText.getText().toString();
        String title = getResources().getString(R.string.select) + " " + label + ":";

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        final ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice , options);
        lv.setAdapter(arrayAdapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // getPosition is -1 when the text is not one of the options, for example an empty field,
        // and then no entry matches it.
        int prevCheckPosn = arrayAdapter.getPosition(currentText);
        lv.setSelection(prevCheckPosn);
        lv.setItemChecked(prevCheckPosn, true);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(20,20,20,20);

        // The search box appears only above twenty entries: 21 options get one, 20 do not.
        if (options.length > 20) {

            final EditText search = new EditText(this);
            search.setHint(getResources().getString(R.string.type_to_search));
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    // ArrayAdapter filtering runs asynchronously. After it completes, the earlier
                    // value is looked up again in the filtered list and checked at its new
                    // position.
                    arrayAdapter.getFilter().filter(s.toString(), new Filter.FilterListener() {

                        @Override
                        public void onFilterComplete(int count) {
                            int lastChecked = arrayAdapter.getPosition(currentText);
                            lv.setItemChecked(lastChecked, true);
                        }
                    });
                }
            });
            ll.addView(search);
        }

        ll.addView(lv);

        builder.setTitle(title);
        builder.setView(ll);
        // Closes any options dialog still open before storing the new one in the shared field.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = builder.create();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition reads through the filtered adapter, so the text written is the
                // item actually tapped even while a search narrows the list.
                editText.setText((String) lv.getItemAtPosition(position));
                dialog.dismiss();
                // Marks the input so the keyboard's action key moves to the next field.
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
        });

        dialog.show();
        // Keeps the soft keyboard visible so the search box, when present, can be typed into at
        // once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Styles and installs the toolbar. The background uses the THEME2 color and the title the
     * TEXT1 color, and the up arrow finishes the activity.
     */
    private void setupToolbar() {

        int primaryColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int primaryTextColor = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);

        int accentColor = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        int accentTextColor = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);

        toolbar.setBackgroundColor(accentColor);
        toolbar.setTitleTextColor(primaryTextColor);
        toolbar.setTitle(R.string.soscan);
        // setSupportActionBar must run before getSupportActionBar on the next lines, or those
        // calls find no action bar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The navigation arrow finishes the activity directly.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }

    /**
     * Asks for a merchant code in a non-cancelable dialog. Save requires non-blank trimmed text,
     * then serializes the head values and detail rows and starts SaveTask; close only dismisses
     * the dialog. fieldValues must already have been filled by the submit button, which is the
     * only caller.
     */
    private void showMerchantCodeDialog() {

        LayoutInflater li = getLayoutInflater();
        View layout = li.inflate(R.layout.soscan_form_dialog, null, false);

        closeButton = (ImageView)layout.findViewById(R.id.close);
        saveButton = (MyButton)layout.findViewById(R.id.btnSave);
        codeEditText = (EditText)layout.findViewById(R.id.etCode);



        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(layout);
        // With cancelable off, back and outside taps do nothing, so only the close or save button
        // leaves the dialog.
        builder.setCancelable(false);

        final android.support.v7.app.AlertDialog alertDialog = builder.create();

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Save button
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = true;

                merchantCode = codeEditText.getText().toString().trim();
                // The code is trimmed before the check, so a code of only spaces is refused with
                // an inline error and nothing is sent.
                if (merchantCode.length() == 0) {
                    codeEditText.setError(getString(R.string.merchant_code_blank_error));
                    valid = false;
                }

                if (valid) {
                    try {
                        // JSONObject(Map) and JSONArray(Collection) wrap the current maps, so each
                        // detail row becomes a nested object keyed "field_detail_N".
                        JSONObject jsonObject = new JSONObject(fieldValues);
                        JSONArray jsonArray = new JSONArray(detailRows);

                        headJson = jsonObject.toString();
                        detailJson = jsonArray.toString();

                        BitmapDrawable drawable = (BitmapDrawable) receiptImage.getDrawable();
                        currentBitmap = drawable.getBitmap();

                        saveTask = new SaveTask();
                        // Each save needs a new SaveTask, since an AsyncTask instance can be
                        // executed only once.
                        saveTask.execute();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        alertDialog.show();

    }

    /**
     * Offers camera, gallery or cancel. The choice is matched by its literal label text, so a
     * label and its check must change together.
     */
    private void showImageSourceDialog() {
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(SoscanformActivity.this);
        builder.setTitle(R.string.soscan_upload_receipt);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals("Take Photo")) {
                    takePhoto();
                } else if (items[item].equals("Choose from Library")) {
                    pickImage();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Request code 0 marks a camera result in onActivityResult. No output URI is passed, so the
     * camera returns its picture as a small bitmap in the "data" extra, which is what
     * onActivityResult reads.
     */
    private void takePhoto() {
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        int TAKE_PICTURE_REQUEST = 0;
        startActivityForResult(imageCaptureIntent, TAKE_PICTURE_REQUEST);
    }

    /**
     * setAction replaces ACTION_PICK, so the intent actually sent is ACTION_GET_CONTENT for any
     * image type. Request code 1 makes onActivityResult decode the returned URI.
     */
    private void pickImage() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        int TAKE_IMAGE_REQUEST = 1;
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(photoPickerIntent, TAKE_IMAGE_REQUEST);
    }

    /**
     * Scales uniformly by the smaller of the two ratios, so the result fits inside wantedWidth by
     * wantedHeight and keeps its aspect ratio. For 1200x900 into 300x300, the width ratio is 0.25
     * and the height ratio 0.333, so the factor is 0.25 and the result is 300x225. Smaller images
     * are enlarged: 150x100 gives factor 2.0 and becomes 300x200.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int wantedHeight, int wantedWidth) {

        float scaleWidth = ((float) wantedWidth) / bitmap.getWidth();
        float scaleHeight = ((float) wantedHeight) / bitmap.getHeight();

        float scaleFactor = Math.min(scaleWidth, scaleHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);

        // The true flag asks for filtering while scaling, which smooths the result. The source
        // bitmap is left as it is.
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return scaledBitmap;
    }

    /**
     * Turns a bitmap into the text stored per image: it is fitted inside 300x300, compressed as
     * JPEG at quality 100 and Base64-encoded. Base64.DEFAULT wraps the output with line breaks.
     */
    public String encodeBitmap(Bitmap bitmap) {
        bitmap = scaleBitmap(bitmap, 300, 300);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String photoimg = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return photoimg;
    }

    /**
     * Creates one EditText per head column, tagged with the column name. Only visible columns
     * enter fieldsLayout and formFields. The column type picks typing, date, dropdown or scan
     * behaviour, and a non-null bundle restores each input's text by its tag.
     */
    protected void populateFields(Bundle bundle) {

        formFields = new ArrayList<>();
        String fieldName;
        EditText editText;
        TextView textView;

        for (final FormField field : formFieldList) {
            // The hint starts as the default-language label and is replaced by the English label
            // when the app language is English.
            fieldName = field.label;

            editText = new EditText(this);
            textView = new TextView(this);
            editText.setTag(field.name);
            editText.setHint(fieldName);
            if (AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH) {
                fieldName = field.labelEn;
                editText.setHint(field.labelEn);
            }
            editText.setSingleLine(true);

            // Every head input gets a 25-pixel bottom margin.
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams();

            lp.setMargins(0, 0, 0, 25);

            editText.setLayoutParams(lp);


            // Visibility is a substring test, so any value containing the character 1 counts, such
            // as "1" or "10". Hidden columns get no input at all, so they are never submitted.
            if (field.isVisible.contains("1") ) {              // visible
                formFields.add(field);
                textView.setText(fieldName);
                if (AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH) {
                    textView.setText(field.labelEn);
                }

                // Type strings must match exactly. An unknown type still gets an input, with
                // default typing.
                switch (field.type) {
                    case "Free Text":
                        // "Free Text" inputs capitalise each word as it is typed.
                        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        break;
                    case "Number":
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        editText.setSingleLine(true);
                        // A Number column mapped "2" is hidden and unfocusable but stays in
                        // fieldsLayout. The detail save and remove handlers write the running
                        // total into it, and submit sends that total with the other head values.
                        if (field.fieldMapping.equals("2")){
                            editText.setFocusable(false);
                            editText.setVisibility(View.GONE);
                        }
                        break;
                    // "Tanggal" inputs take no typing: the key listener is removed and the input
                    // type is null. Focus and click both open the date picker, so the first tap,
                    // which gives focus, and later taps on an already focused input both open it.
                    case "Tanggal":
                        {
                            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_date_range_black_24dp, 0);
                            editText.setInputType(InputType.TYPE_NULL);
                            editText.setSingleLine(true);

                            editText.setKeyListener(null);
                            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus) {
                                    if (hasFocus) {
                                        showDatePicker(view);
                                    }
                                }
                            });

                            editText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showDatePicker(v);
                                }
                            });

                            break;
                        }
                    case "Dropdown":
                        {
                            // The option list is chosen once, when the input is built, by column
                            // name and app language. Names other than field_1 to field_10 get
                            // null.
                            final List optionList;

                            switch(field.name) {
                                case "field_1":
                                    optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? field1OptionsEn : field1Options;
                                    break;
                                case "field_2":
                                    optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? field2OptionsEn : field2Options;
                                    break;
                                case "field_3":
                                    optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? field3OptionsEn : field3Options;
                                    break;
                                case "field_4":
                                    optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? field4OptionsEn : field4Options;
                                    break;
                                case "field_5":
                                    optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? field5OptionsEn : field5Options;
                                    break;
                                case "field_6":
                                    optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? field6OptionsEn : field6Options;
                                    break;
                                case "field_7":
                                    optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? field7OptionsEn : field7Options;
                                    break;
                                case "field_8":
                                    optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? field8OptionsEn : field8Options;
                                    break;
                                case "field_9":
                                    optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? field9OptionsEn : field9Options;
                                    break;
                                case "field_10":
                                    optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? field10OptionsEn : field10Options;
                                    break;
                                default:
                                    optionList = null;
                                    break;
                            }

                            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
                            // Without a key listener the text cannot be typed, so a value comes
                            // only from the options dialog.
                            editText.setKeyListener(null);
                            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        if (AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH) {
                                            // toArray copies the list each time the dialog opens,
                                            // so the dialog shows the list's contents at that
                                            // moment.
                                            showOptionsDialog((EditText)v, (String[])optionList.toArray(new String[optionList.size()]), field.labelEn);
                                        } else {
                                            showOptionsDialog((EditText)v, (String[])optionList.toArray(new String[optionList.size()]), field.label);
                                        }
                                    }
                                }
                            });

                            editText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH) {
                                        showOptionsDialog((EditText)v, (String[])optionList.toArray(new String[optionList.size()]), field.labelEn);
                                    } else {
                                        showOptionsDialog((EditText)v, (String[])optionList.toArray(new String[optionList.size()]), field.label);
                                    }
                                }
                            });

                            break;
                        }
                    // Scan inputs are not focusable and start a zxing scan on click. The scanned
                    // value comes back through the non-image branch of onActivityResult.
                    case "QR Code":
                        {
                            editText.setFocusable(false);
                            editText.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    scanner.initiateScan();
                                }
                            });
                            break;
                        }
                }

                // Restores text saved under the column name. A key absent from the bundle yields
                // null text.
                if (bundle != null) {
                    editText.setText(bundle.getString(editText.getTag().toString()));
                }

                // Inputs are appended in server order, and the QR, remove and submit loops all
                // rely on that child order.
                fieldsLayout.addView(editText);
            }
        }

    }

    /**
     * Saves the whole form. It shows a non-cancelable spinner, sends the head, detail, merchant
     * code and image JSON, and then shows either a saved dialog leading to MemberActivity or an
     * error dialog that can retry.
     */
    private  class SaveTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A new spinner is created per run and assigned to the shared field that the load
            // tasks also dismiss.
            loadingDialog = new SpotsDialog(SoscanformActivity.this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Activity ctx = SoscanformActivity.this;
            String memberId = AppUtils.getPreference(ctx, "MEMBER_ID");
            String authId = AppUtils.getPreference(ctx, "AUTH_ID");

            // imageData is serialized on the background thread when the task runs, so images
            // removed before a retry are left out of that retry.
            JSONObject jsonObject = new JSONObject(imageData);

            imageJson = jsonObject.toString();

            // The parameter names sent are auth_id, member_id, headjson, detailjson, spg_code and
            // image, in this order. headJson, detailJson and merchantCode must be set before
            // execute.
            List<Pair<String,Object>> envelope = new ArrayList<>();
            envelope.add(new Pair<String, Object>("auth_id", authId));
            envelope.add(new Pair<String, Object>("member_id", memberId));
            envelope.add(new Pair<String, Object>("headjson", headJson));
            envelope.add(new Pair<String, Object>("detailjson", detailJson));
            envelope.add(new Pair<String, Object>("spg_code", merchantCode));
            envelope.add(new Pair<String, Object>("image", imageJson ));

            SoapCall call = new SoapCall("saveSoscan", envelope);

            if (call.hasError) {
                errorMessage = call.errorMessage;
            } else {
                String soap = call.response;

                try {
                    JSONObject root = new JSONObject(soap);

                    // Here a non-"00" status takes its text from "message", whereas the load tasks
                    // read "error".
                    if (root.getString("status").equals("00")) {

                        successMessage = root.getString("message");

                    } else {
                        errorMessage = root.getString("message");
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

            // The spinner is always dismissed first, before either dialog is shown.
            loadingDialog.dismiss();

            if (errorMessage.length() == 0) {                   // successfully saved

                // Clearing it means a later submit in this activity goes through the merchant-code
                // dialog, because "" is not "0".
                salesValidation = "";

                AlertDialog.Builder builder = new AlertDialog.Builder(SoscanformActivity.this);
                builder.setTitle(R.string.saved);
                builder.setMessage(successMessage);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        // MemberActivity receives the extra "from" set to "discount", and this
                        // screen finishes once OK is pressed.
                        Intent intent = new Intent(SoscanformActivity.this, MemberActivity.class);
                        intent.putExtra("from", "discount");
                        startActivity(intent);

                        finish();
                    }
                });

                builder.show();
            } else {
                if ((loadingDialog != null) && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // Unlike the load tasks, the save error dialog shows the server's or the
                // exception's own message.
                String message = errorMessage;

                AlertDialog.Builder builder = new AlertDialog.Builder(SoscanformActivity.this);
                builder.setTitle(R.string.error);
                builder.setMessage(message);

                builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Retrying runs a new task with the same headJson, detailJson and
                        // merchantCode. Only imageJson is rebuilt from imageData.
                        saveTask = new SaveTask();
                        saveTask.execute();

                        dialog.dismiss();


                    }
                });

                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
                // Emptied after the dialog is built so a retry or later save starts with a clean
                // success flag. The message already shown is not affected.
                errorMessage = "";
            }
        }
    }



    /**
     * Request codes 0 (camera) and 1 (gallery) add an image. Every other code is handed to the
     * zxing parser as a possible scan result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == 0 || requestCode == 1) {

            // The superclass sees only the image request codes.
            super.onActivityResult(requestCode, resultCode, intent);

            // A cancelled pick or capture returns a code other than RESULT_OK and adds nothing.
            if (resultCode == Activity.RESULT_OK) {
                imageUri = intent.getData();

                System.gc();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Subsampling applies only to the gallery branch and decodes the image at a
                // fraction of its full size, which keeps memory down for large photos.
                options.inSampleSize = 3;
                ContentResolver cr = getBaseContext().getContentResolver();
                try {

                    // Camera results use the small bitmap from the "data" extra. Gallery results
                    // are decoded from the URI's stream, and opening that stream can throw the
                    // IOException caught below.
                    photo = requestCode == 0 ? (Bitmap) intent.getExtras().get("data")
                            : BitmapFactory.decodeStream(cr.openInputStream(imageUri), null, options);

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    final View itemView = inflater.inflate(R.layout.soscan_imageview, null);
                    final ImageView thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
                    final ImageView removeImage = (ImageView) itemView.findViewById(R.id.removeImage);

                    // Each new image is turned a quarter turn once on arrival. The rotate button
                    // later turns only the preview.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);

                    rotatedBitmap = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);

                    // Incremented before use, so the first image is tagged 1.
                    imageCount++;

                    thumbnail.setTag(imageCount);
                    thumbnail.setImageBitmap(rotatedBitmap);
                    imagesLayout.addView(itemView);
                    // The stored copy is the rotated bitmap fitted inside 300x300. Later
                    // rotate-button turns never change it.
                    String bitmapEncoded = encodeBitmap(rotatedBitmap);                                 // encode bitmap to base 64 string
                    imageData.put(thumbnail.getTag().toString(), bitmapEncoded);


                    // Tapping a thumbnail puts its bitmap back into the large preview.
                    thumbnail.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            BitmapDrawable drawable = (BitmapDrawable) thumbnail.getDrawable();
                            receiptImage.setImageBitmap(drawable.getBitmap());
                        }
                    });

                    // The remove icon carries the same count as its thumbnail, so its click
                    // deletes the matching imageData entry.
                    removeImage.setTag(imageCount);
                    removeImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((LinearLayout) itemView.getParent()).removeView(itemView);
                            // After any removal the preview returns to the camera icon, even if it
                            // showed a different image.
                            receiptImage.setImageBitmap(null);
                            receiptImage.setImageResource(R.drawable.icon_camera_soscan);

                            imageData.remove(view.getTag().toString());                          // remove from map
                        }
                    });

                    // The newest image becomes the preview.
                    receiptImage.setImageBitmap(rotatedBitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // parseActivityResult returns null for request codes that are not zxing's, and then
            // nothing happens.
            com.google.zxing.integration.android.IntentResult result = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                // Null contents means the scan ended without a result, which is reported with a
                // toast.
                if (result.getContents() == null) {
                    Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // The contents must be a JSON object with a "name" key. Text that is not
                        // JSON lands in the catch, which shows the raw contents in a toast.
                        JSONObject obj = new JSONObject(result.getContents());
                        int childCount = fieldsLayout.getChildCount();

                        for (int j = 0; j < childCount; ++j) {
                            Object childView = fieldsLayout.getChildAt(j);
                            if (childView instanceof EditText) {
                                EditText editText = (EditText) fieldsLayout.getChildAt(j);
                                for (FormField field : formFields) {
                                    if (field.name.equals(editText.getTag().toString())) {
                                        // The match is on the column's default-language label
                                        // being "QR Code", not on its type. Every head input with
                                        // that label gets the scanned name.
                                        if (field.label.equals("QR Code")) {
                                            editText.setText(obj.getString("name"));
                                        }
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, result.getContents(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Finishes explicitly, then lets the default back handling run.
     */
    @Override
    public void onBackPressed() {

        finish();
        super.onBackPressed();
    }

    /**
     * Binds the views, creates imageData and the scanner, starts both load tasks and wires the
     * detail, submit, rotate and image buttons. When a saved bundle is present it also rebuilds
     * the inputs and refocuses the one saved as focused.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_soscanform);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        receiptImage = (ImageView) findViewById(R.id.imageView);
        fieldsLayout = (LinearLayout) findViewById(R.id.layoutFields);
        submitButton = (MyButton) findViewById(R.id.btnSoscan);
        addButton = (MyButton) findViewById(R.id.btnAdd);
        detailListLayout = (LinearLayout) findViewById(R.id.lineardynamic);
        emptyLayout = (LinearLayout) findViewById(R.id.linearEmpty);
        totalLayout = (LinearLayout) findViewById(R.id.linearTotal);
        totalText = (TextView)findViewById(R.id.tvTotal);
        rotateButton = (MyButton)findViewById(R.id.btnRotate);
        imagesLayout = (LinearLayout) findViewById(R.id.multipleImages);
        // Created here, before any image result can arrive and be stored.
        imageData = new HashMap<>();

        scanner = new com.google.zxing.integration.android.IntentIntegrator(this);

        setupToolbar();

        receiptImage.setImageResource(R.drawable.icon_camera_soscan);

        // execute returns at once and the work runs in the background. Under AsyncTask's default
        // serial executor, LoadDetailsTask begins only after LoadFormTask's background work ends.
        loadFormTask = new LoadFormTask();
        loadFormTask.execute();

        loadDetailsTask = new LoadDetailsTask();
        loadDetailsTask.execute();

        // With a saved bundle, inputs are built now with their text restored by tag.
        // LoadFormTask's own completion later calls populateFields(null) as well.
        if (bundle != null) {
            if (formFieldList != null) {
                populateFields(bundle);
                // The bundle key "[focusedEditText]" holds the tag of the input to refocus. Each
                // input whose tag equals it requests focus.
                if (bundle.keySet().contains("[focusedEditText]")) {
                    String focusedEditTextTag = bundle.getString("[focusedEditText]");
                    int childCount = fieldsLayout.getChildCount();
                    for (int index = 0; index < childCount; ++index) {
                        Object child = fieldsLayout.getChildAt(index);
                        if (child instanceof EditText) {
                            EditText editText = (EditText) fieldsLayout.getChildAt(index);
                            if (editText.getTag().toString().equals(focusedEditTextTag)) {
                                editText.requestFocus();
                            }
                        }
                    }
                }
            }
        }

        // DETAIL
        addButton.setOnClickListener(new View.OnClickListener() {

            // Builds a fresh dialog from detailColumns with one input per visible column,
            // configured by type like the head inputs. Saving reads those inputs into a new row
            // view and map, updates the total and appends the row.
            @Override
            public void onClick(View view) {
                String fieldName;
                EditText editText;
                detailDialogBuilder = new AlertDialog.Builder(SoscanformActivity.this);
                detailDialogBuilder.setTitle(R.string.soscan_input_detail);
                final LinearLayout linearLayout = new LinearLayout(SoscanformActivity.this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                // Reset per click, so the save handler matches only this dialog's visible columns.
                detailFields = new ArrayList<>();
                TextView textView;

                for (final DetailField detailField : detailColumns) {
                    fieldName = detailField.label;

                    editText = new EditText(SoscanformActivity.this);
                    textView = new TextView(SoscanformActivity.this);
                    editText.setTag(detailField.name);
                    editText.setHint(fieldName);
                    if (AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH) {
                        fieldName = detailField.labelEn;
                        editText.setHint(detailField.labelEn);
                    }
                    editText.setSingleLine(true);

                    TableLayout.LayoutParams lp = new TableLayout.LayoutParams();

                    // Detail inputs get 30-pixel side margins and a 10-pixel top margin.
                    lp.setMargins(30, 10, 30, 0);

                    editText.setLayoutParams(lp);

                    // The same substring visibility test as the head form: any value containing 1
                    // shows the column.
                    if (detailField.isVisible.contains("1")) {              // visible
                        detailFields.add(detailField);
                        textView.setText(fieldName);
                        if (AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH) {
                            textView.setText(detailField.labelEn);
                        }

                        switch (detailField.type) {
                            case "Free Text":
                                editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                                break;
                            // Detail Number inputs, unlike head ones, are never hidden by mapping.
                            case "Number":
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                editText.setSingleLine(true);
                                break;
                            case "Tanggal":
                                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_date_range_black_24dp, 0);
                                editText.setInputType(InputType.TYPE_NULL);
                                editText.setSingleLine(true);

                                editText.setKeyListener(null);
                                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean hasFocus) {
                                        if (hasFocus) {
                                            showDatePicker(view);
                                        }
                                    }
                                });

                                editText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showDatePicker(v);
                                    }
                                });
                                break;
                            case "Dropdown": {

                                final List optionList;

                                // Detail option lists are picked by column names field_detail_1 to
                                // field_detail_10. Any other name gets null.
                                switch(detailField.name) {
                                    case "field_detail_1":
                                        optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? detail1OptionsEn : detail1Options;
                                        break;
                                    case "field_detail_2":
                                        optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? detail2OptionsEn : detail2Options;
                                        break;
                                    case "field_detail_3":
                                        optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? detail3OptionsEn : detail3Options;
                                        break;
                                    case "field_detail_4":
                                        optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? detail4OptionsEn : detail4Options;
                                        break;
                                    case "field_detail_5":
                                        optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? detail5OptionsEn : detail5Options;
                                        break;
                                    case "field_detail_6":
                                        optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? detail6OptionsEn : detail6Options;
                                        break;
                                    case "field_detail_7":
                                        optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? detail7OptionsEn : detail7Options;
                                        break;
                                    case "field_detail_8":
                                        optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? detail8OptionsEn : detail8Options;
                                        break;
                                    case "field_detail_9":
                                        optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? detail9OptionsEn : detail9Options;
                                        break;
                                    case "field_detail_10":
                                        optionList = AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH ? detail10OptionsEn : detail10Options;
                                        break;
                                    default:
                                        optionList = null;
                                        break;
                                }


                                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
                                editText.setKeyListener(null);
                                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus) {
                                            if (AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH) {
                                                showOptionsDialog((EditText)v, (String[])optionList.toArray(new String[optionList.size()]), detailField.labelEn);
                                            } else {
                                                showOptionsDialog((EditText)v, (String[])optionList.toArray(new String[optionList.size()]), detailField.label);
                                            }
                                        }
                                    }
                                });

                                editText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH) {
                                            showOptionsDialog((EditText)v, (String[])optionList.toArray(new String[optionList.size()]), detailField.labelEn);
                                        } else {
                                            showOptionsDialog((EditText)v, (String[])optionList.toArray(new String[optionList.size()]), detailField.label);
                                        }
                                    }
                                });
                                break;
                            }
                            // A scan started here reports through onActivityResult, which writes
                            // only into head inputs whose label is "QR Code".
                            case "QR Code": {
                                editText.setFocusable(false);
                                editText.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        scanner.initiateScan();
                                    }
                                });
                                break;
                            }
                        }

                        linearLayout.addView(editText);
                    }
                }

                detailDialogBuilder.setView(linearLayout);
                // Not cancelable, so the dialog closes only through Save or Close.
                detailDialogBuilder.setCancelable(false)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                EditText editText;
                                // Each row reads its own quantity and price, never the last row's.
                                quantity = "";
                                price = "";
                                // A new map per row, so each row's remove icon carries its own
                                // map.
                                detailValues = new HashMap<>();
                                // The row view is inflated here, and each of its ten detail
                                // TextViews is revealed only when a value lands in its slot.
                                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                final View rowView = inflater.inflate(R.layout.row, null);
                                numberFormat = new DecimalFormat("#,###,##0.00");

                                TextView detail1TextView = (TextView) rowView.findViewById(R.id.detail_1);
                                TextView detail2TextView = (TextView) rowView.findViewById(R.id.detail_2);
                                TextView detail3TextView = (TextView) rowView.findViewById(R.id.detail_3);
                                TextView detail4TextView = (TextView) rowView.findViewById(R.id.detail_4);
                                TextView detail5TextView = (TextView) rowView.findViewById(R.id.detail_5);
                                TextView detail6TextView = (TextView) rowView.findViewById(R.id.detail_6);
                                TextView detail7TextView = (TextView) rowView.findViewById(R.id.detail_7);
                                TextView detail8TextView = (TextView) rowView.findViewById(R.id.detail_8);
                                TextView detail9TextView = (TextView) rowView.findViewById(R.id.detail_9);
                                TextView detail10TextView = (TextView) rowView.findViewById(R.id.detail_10);


                                // The slot is chosen by the input's position among the dialog's
                                // children, not by the column's name. Hidden columns add no child,
                                // so if the first column is hidden, the second column's value is
                                // stored under "field_detail_1". Only positions one to ten have a
                                // slot.
                                int childLayoutCount = linearLayout.getChildCount();
                                for (int j = 0; j < childLayoutCount; ++j) {
                                    Object child = linearLayout.getChildAt(j);
                                    if (child instanceof EditText) {
                                        editText = (EditText) linearLayout.getChildAt(j);

                                        for (DetailField detailField : detailFields) {
                                            if (detailField.name.equals(editText.getTag().toString())) {

                                                String setText = editText.getText().toString();

                                                // The input mapped "1" is the quantity and is shown
                                                // as " x 3" for an entry of 3, while the map keeps
                                                // the raw "3".
                                                if (detailField.fieldMapping.equals("1")){
                                                    quantity = editText.getText().toString();
                                                    setText = " x " + editText.getText().toString();
                                                }
                                                if (detailField.fieldMapping.equals("2")){

                                                    numberFormat = new DecimalFormat("#,###,##0.00");
                                                    price = editText.getText().toString();
                                                    // The price is shown with thousands grouping and two
                                                    // decimals, so "15000" becomes "Rp 15,000.00".
                                                    // detailValues still keeps the raw "15000". An
                                                    // empty price is left to the check below.
                                                    if (price.length() > 0) setText = "Rp " + numberFormat.format(Integer.parseInt(editText.getText().toString()));
                                                }


                                                if ((j+1) == 1) {
                                                    detail1TextView.setVisibility(View.VISIBLE);
                                                    detail1TextView.setTag("field_detail_1");
                                                    detailValues.put(detail1TextView.getTag().toString(), editText.getText().toString());
                                                    detail1TextView.setText(setText);
                                                }
                                                if ((j+1) == 2) {

                                                    detail2TextView.setVisibility(View.VISIBLE);
                                                    detail2TextView.setTag("field_detail_2");
                                                    detailValues.put(detail2TextView.getTag().toString(), editText.getText().toString());
                                                    detail2TextView.setText(setText);
                                                }
                                                if ((j+1) == 3) {

                                                    detail3TextView.setVisibility(View.VISIBLE);
                                                    detail3TextView.setTag("field_detail_3");
                                                    detailValues.put(detail3TextView.getTag().toString(), editText.getText().toString());
                                                    detail3TextView.setText(setText);
                                                }
                                                if ((j+1) == 4) {

                                                    detail4TextView.setVisibility(View.VISIBLE);
                                                    detail4TextView.setTag("field_detail_4");
                                                    detailValues.put(detail4TextView.getTag().toString(), editText.getText().toString());
                                                    detail4TextView.setText(setText);
                                                }
                                                if ((j+1) == 5) {

                                                    detail5TextView.setVisibility(View.VISIBLE);
                                                    detail5TextView.setTag("field_detail_5");
                                                    detailValues.put(detail5TextView.getTag().toString(), editText.getText().toString());
                                                    detail5TextView.setText(setText);
                                                }
                                                if ((j+1) == 6) {

                                                    detail6TextView.setVisibility(View.VISIBLE);
                                                    detail6TextView.setTag("field_detail_6");
                                                    detailValues.put(detail6TextView.getTag().toString(), editText.getText().toString());
                                                    detail6TextView.setText(setText);
                                                }
                                                if ((j+1) == 7) {

                                                    detail7TextView.setVisibility(View.VISIBLE);
                                                    detail7TextView.setTag("field_detail_7");
                                                    detailValues.put(detail7TextView.getTag().toString(), editText.getText().toString());
                                                    detail7TextView.setText(setText);
                                                }



                                                if ((j+1) == 8) {

                                                    detail8TextView.setVisibility(View.VISIBLE);
                                                    detail8TextView.setTag("field_detail_8");
                                                    detailValues.put(detail8TextView.getTag().toString(), editText.getText().toString());
                                                    detail8TextView.setText(setText);
                                                }
                                                if ((j+1) == 9) {

                                                    detail9TextView.setVisibility(View.VISIBLE);
                                                    detail9TextView.setTag("field_detail_9");
                                                    detailValues.put(detail9TextView.getTag().toString(), editText.getText().toString());
                                                    detail9TextView.setText(setText);
                                                }
                                                if ((j+1) == 10) {

                                                    detail10TextView.setVisibility(View.VISIBLE);
                                                    detail10TextView.setTag("field_detail_10");
                                                    detailValues.put(detail10TextView.getTag().toString(), editText.getText().toString());
                                                    detail10TextView.setText(setText);
                                                }

                                            }
                                        }
                                    }
                                }



                                // quantity and price are fields set in the loop above from the
                                // inputs mapped "1" and "2", and Integer.parseInt accepts only
                                // whole-number text, so a row with either empty (or no such
                                // input yet) is refused. For example, quantity "3" and price
                                // "15000" give a line of 45000, which is added to the running total.
                                if (quantity.length() == 0 || price.length() == 0) {
                                    // A row missing quantity or price is refused with a toast. The
                                    // dialog has already closed, so its entries are lost.
                                    Toast.makeText(SoscanformActivity.this, R.string.invalid_form, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                lineAmount = Integer.parseInt(quantity) * Integer.parseInt(price);
                                totalAmount = totalAmount + lineAmount;
                                // The same map object is listed here and set as the remove icon's
                                // tag below.
                                detailRows.add(detailValues);
                                // amount of this row, taken off the total again when the row is removed
                                final int rowAmount = lineAmount;

                                ImageView imageView = (ImageView) rowView.findViewById(R.id.remove);
                                // Removing a row takes its own amount back off the total. It then
                                // reformats totalText and rewrites the raw total into each head
                                // input mapped "2". Finally it removes the row's map from
                                // detailRows; List.remove matches by equals, so between two rows
                                // with identical values the first one is removed.
                                final View.OnClickListener remove = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ((LinearLayout) rowView.getParent()).removeView(rowView);
                                        totalAmount = totalAmount - rowAmount;
                                        totalText.setText(String.valueOf(numberFormat.format(totalAmount)));

                                        EditText editText;
                                        int childCount = fieldsLayout.getChildCount();

                                        for (int j = 0; j < childCount; ++j) {
                                            Object childView = fieldsLayout.getChildAt(j);

                                            if (childView instanceof EditText) {
                                                editText = (EditText) fieldsLayout.getChildAt(j);
                                                for (FormField field : formFields) {
                                                    if (field.name.equals(editText.getTag().toString())) {
                                                        if (field.fieldMapping.equals("2")){
                                                            // The hidden input gets the raw integer, such as
                                                            // 45000, so submit sends digits only.
                                                            editText.setText(String.valueOf(totalAmount));
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // The icon's tag is this row's detailValues map.
                                        detailRows.remove(view.getTag());
                                    }
                                };

                                imageView.setTag(detailValues);
                                imageView.setOnClickListener(remove);
                                // The display uses the grouped pattern, so a total of 45000 reads
                                // "45,000.00".
                                totalText.setText(String.valueOf(numberFormat.format(totalAmount)));

                                EditText editText1;
                                int childCount = fieldsLayout.getChildCount();

                                // Writes the new raw total into every head input whose column is
                                // mapped "2", keeping the submitted head value in step with the
                                // listed rows.
                                for (int j = 0; j < childCount; ++j) {
                                    Object childView = fieldsLayout.getChildAt(j);

                                    if (childView instanceof EditText) {
                                        editText1 = (EditText) fieldsLayout.getChildAt(j);
                                        for (FormField field : formFields) {
                                            if (field.name.equals(editText1.getTag().toString())) {
                                                if (field.fieldMapping.equals("2")){
                                                    editText1.setText(String.valueOf(totalAmount));
                                                }
                                            }
                                        }
                                    }
                                }

                                // After the first saved row, the empty placeholder is hidden and
                                // the total is shown.
                                emptyLayout.setVisibility(View.GONE);
                                totalLayout.setVisibility(View.VISIBLE);

                                // Rows are appended in save order, matching their order in
                                // detailRows.
                                detailListLayout.addView(rowView);
                            }
                        })
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Close discards whatever was entered in this dialog.
                                dialog.cancel();
                            }
                        });

                detailDialogBuilder.create().show();
            }
        });





        // Collects the text of every head input by tag, including the hidden total mapped "2".
        // Required inputs that are blank after trimming get an inline error. A valid form then
        // goes to the merchant-code dialog or straight to SaveTask, depending on salesValidation.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int childCount = fieldsLayout.getChildCount();
                boolean valid = true;
                fieldValues = new HashMap<>();
                String fieldName;

                for (int j = 0; j < childCount; ++j) {
                    Object child = fieldsLayout.getChildAt(j);
                    if (child instanceof EditText) {
                        EditText editText = (EditText) fieldsLayout.getChildAt(j);
                        // Values are stored untrimmed. Trimming is used only for the required
                        // check.
                        fieldValues.put(editText.getTag().toString(), editText.getText().toString());

                        for (FormField field : formFields) {
                            if (field.name.equals(editText.getTag().toString())) {
                                // validation
                                if (field.isRequired.equals("1")) {
                                    boolean fieldError = false;
                                    if (editText.getText().toString().trim().length() == 0) {
                                        if (AppUtils.getLanguage(SoscanformActivity.this) == AppUtils.Language.ENGLISH) {
                                            fieldName = field.labelEn;
                                        } else {
                                            fieldName = field.label;
                                        }
                                        // The invalid_field text is formatted with the column's
                                        // label in the current language.
                                        editText.setError(String.format(getString(R.string.invalid_field), fieldName));
                                        fieldError = true;
                                    }
                                    if (fieldError) {
                                        valid = false;
                                    } else {
                                        // Clears a previous error once the input is filled.
                                        editText.setError(null);
                                    }
                                }
                            }
                        }
                    }
                }


                try {
                    if (valid) {
                        // Only exactly "0" skips the merchant-code dialog. On that path spg_code
                        // sends whatever merchantCode already holds.
                        if (!salesValidation.equals("0")) {
                            showMerchantCodeDialog();
                        } else {

                            JSONObject jsonObject = new JSONObject(fieldValues);
                            JSONArray jsonArray = new JSONArray(detailRows);

                            headJson = jsonObject.toString();
                            detailJson = jsonArray.toString();

                            saveTask = new SaveTask();
                            saveTask.execute();
                        }
                    } else {
                        // An invalid form shows one generic dialog, while the per-input errors
                        // mark which fields are blank.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SoscanformActivity.this);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getResources().getString(R.string.invalid_form));

                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        builder.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Turns the preview a quarter turn per click by building a new rotated bitmap from its
        // current one. imageData is untouched, so the submitted image keeps the orientation it had
        // when added.
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BitmapDrawable drawable = (BitmapDrawable) receiptImage.getDrawable();
                currentBitmap = drawable.getBitmap();

                Matrix matrix = new Matrix();
                matrix.postRotate(90);

                rotatedBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), matrix, true);

                receiptImage.setImageBitmap(rotatedBitmap);
            }
        });

        // IMAGE
        receiptImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImageSourceDialog();
            }
        });


        // execute has just returned, so the form task is normally still running and a spinner is
        // shown. The first load task to finish dismisses it.
        if (loadFormTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadingDialog = new SpotsDialog(SoscanformActivity.this);
            loadingDialog.show();
        }
    }

}
