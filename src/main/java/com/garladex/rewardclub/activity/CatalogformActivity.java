/*
 * An Android screen for redeeming one catalog item with member points. On creation a background
 * task calls the "getRedeemForm" SOAP service, parses the JSON reply into fields, and fills the
 * member, product, point and delivery views. Delivery details and the computed totals are kept in
 * app preferences under "delivery_*" keys, so they survive the restarts this screen makes of
 * itself after an address edit or a retry, and are cleared when the user leaves for the catalog
 * list. The quantity dialog works out points, insurance, freight and a grand total, and the
 * address dialog edits delivery details, using a picker for the city or the drop point. Saving
 * sends the "saveRedeem" call and shows either the remaining points or an error toast; both tasks
 * report through one shared errorMessage, where empty means success.
 */
package com.garladex.rewardclub.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.garladex.rewardclub.components.FormColumn;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.ToolbarActivity;
import com.garladex.rewardclub.components.SoapCall;

import dmax.dialog.SpotsDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both AsyncTask inner classes write this activity's fields from a background thread, and their
 * onPostExecute handlers read those fields back on the main thread.
 */
public class CatalogformActivity extends ToolbarActivity {
    /**
     * Remaining balance from a successful save reply; showSaveResult formats it into the success
     * message.
     */
    Double pointsLeft;
    private TextView pointLeftView,
            qtyView,
            memberNoView,
            nameView,
            codeView,
            productNameView,
            pointView,
            descriptionView,
            addressNameView,
            addressPhoneView,
            addressView,
            addressCityView,
            weightView,
            rewardView,
            freightView,
            promoView,
            insuranceView,
            totalView,
            addressEmailView,
            dropPointView;
    private Toolbar toolbar;
    private SpotsDialog loadingDialog;
    /**
     * Filled by loadRedeemForm from the getRedeemForm reply and kept as the strings the server
     * sent; numeric ones such as weight, freight, promoPoint and insuranceConst are parsed only
     * when a quantity is chosen.
     */
    private String pointLeftText,
            memberId,
            memberName,
            productName,
            productCode,
            redeemPoint,
            description,
            selectedQty,
            memberPhone,
            memberAddress,
            memberCity,
            weight,
            promoPoint,
            freight,
            promoName,
            insuranceRequired,
            postcode,
            memberEmail,
            deliveryType,
            dropPoint,
            insuranceConst;
    private EditText passwordField;
    private MyButton qtyButton,
            saveButton,
            addressButton;
    /**
     * Kept so onSaveInstanceState can check whether the load has reached FINISHED before it reads
     * any input views.
     */
    private LoadRedeemFormTask loadTask;
    private SaveRedeemTask saveRedeemTask;
    /**
     * Both builders are created anew on every button click, so each dialog is built with fresh
     * input views.
     */
    private AlertDialog.Builder qtyDialogBuilder;
    private AlertDialog.Builder addressDialogBuilder;
    /**
     * Reassigned with a pattern just before each use. DecimalFormat built from a pattern takes its
     * grouping and decimal symbols from the default locale.
     */
    NumberFormat numberFormat;
    /**
     * invoiceCode and pointValue come from the launching intent's "code" and "point" extras and
     * are passed on again whenever this activity restarts itself. enteredPassword and submittedQty
     * are captured by the save click before SaveRedeemTask reads them.
     */
    private String invoiceCode, pointValue, enteredPassword, submittedQty;
    LinearLayout contentLayout,spacerLayout;
    /**
     * Logs "view_item" after a successful load and "ecommerce_purchase" after a successful save,
     * each with the member id, product name and product code.
     */
    com.google.firebase.analytics.FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Appended in reply order by loadRedeemForm; a restart starts again from an empty list because
     * it is a new activity instance.
     */
    private List<FormColumn> memberColumns = new ArrayList<FormColumn>();
    /**
     * Shared by both tasks: an empty value after doInBackground means success, so it must be empty
     * before a task runs. The load failure path leaves it set because that path always restarts or
     * finishes the activity.
     */
    private String errorMessage = "";
    /**
     * Options for the city picker, taken from the reply's "addresskota" array.
     */
    private List<String> cityList = new ArrayList<>();
    /**
     * Options for the drop point picker, taken from the reply's "listdroppoint" array.
     */
    private List<String> dropPointList = new ArrayList<>();
    /**
     * The picker currently open, if any; showOptionPicker dismisses it before creating a new one.
     */
    private Dialog pickerDialog;

    // Shows a single-choice list of options for the given field, with a search box for long lists.
    private void showOptionPicker(final EditText editText, String[] options, String headerText) {
        // final because the item-click and filter listeners below use it after this method
        // returns.
        final ListView listView = new ListView(this);
        final String currentText = editText.getText().toString();
        // The dialog title joins the localized select label, headerText and a colon.
        String s = getResources().getString(R.string.select)+" "+headerText + ":";
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        final ArrayAdapter optionAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, options);
        listView.setAdapter(optionAdapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // getPosition gives the index of the field's current text among the options, so the list
        // opens scrolled to that value with it checked.
        listView.setSelection(optionAdapter.getPosition(currentText));
        listView.setItemChecked(optionAdapter.getPosition(currentText), true);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(20,20,20,20);

        // The search box is added only for lists of more than 20 options; shorter lists show the
        // bare ListView.
        if (options.length > 20) {
            final EditText searchText = new EditText(this);
            searchText.setHint(getResources().getString(R.string.type_to_search));
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // ArrayAdapter filtering finishes asynchronously and changes item positions.
                    // The listener checks the current value again at its position within the
                    // filtered list, so the check mark follows the value and not the old row
                    // index.
                    optionAdapter.getFilter().filter(editable.toString(), new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int i) {
                            listView.setItemChecked(optionAdapter.getPosition(currentText), true);
                        }
                    });
                }
            });

            linearLayout.addView(searchText);
        }

        linearLayout.addView(listView);

        builder.setTitle(s);
        builder.setView(linearLayout);
        // Only one picker is open at a time. Both the focus listener and the click listener can
        // call this method, so any earlier picker is dismissed and its reference cleared.
        if (pickerDialog!=null) {
            pickerDialog.dismiss();
            pickerDialog = null;
        }
        pickerDialog = builder.create();

        // The listener is attached after create(), so pickerDialog inside it refers to this new
        // dialog and not to a replaced one.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition reads through the adapter, so after a search it returns the
                // text of the filtered row that was tapped.
                editText.setText((String) listView.getItemAtPosition(i));
                pickerDialog.dismiss();
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
        });
        pickerDialog.show();
        // Keeps the soft keyboard open while the picker shows, so the search box can be typed into
        // at once.
        pickerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Applies the theme colours and the redeem-form title to the toolbar and turns on the up
     * arrow.
     */
    private void setupToolbar() {
        AppUtils.getThemeColor(AppUtils.ColorTheme.THEME1);
        int primaryTextTheme = AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT1);
        int secondaryTheme = AppUtils.getThemeColor(AppUtils.ColorTheme.THEME2);
        AppUtils.getThemeColor(AppUtils.ColorTheme.TEXT2);

        toolbar.setBackgroundColor(secondaryTheme);
        toolbar.setTitleTextColor(primaryTextTheme);
        toolbar.setTitle(R.string.redeem_form);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The up arrow behaves like onBackPressed: it clears stored delivery data and opens the
        // catalog list with an empty search, the "Highest" sort and an empty filter.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDeliveryFields();
                Intent intent = new Intent(getApplicationContext(), Catalogredemp2Activity.class);
                intent.putExtra("search", "");
                intent.putExtra("sort", "Highest");
                intent.putExtra("filter", "");
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Writes blank delivery contact fields and zero-valued total texts into preferences. On the
     * next load the blank contact fields are refilled from the member's data, and the zero texts
     * are shown as they are.
     */
    public void resetDeliveryFields() {
        AppUtils.putPreference(this, "delivery_name", "");
        AppUtils.putPreference(this, "delivery_email", "");
        AppUtils.putPreference(this, "delivery_phone", "");
        AppUtils.putPreference(this, "delivery_address", "");
        AppUtils.putPreference(this, "delivery_city", "");
        AppUtils.putPreference(this, "delivery_postcode", "");
        AppUtils.putPreference(this, "delivery_droppoint", "");
        // The quantity is stored as "0", which the save button reads as no quantity chosen.
        AppUtils.putPreference(this, "delivery_qty", "0");
        // This literal label matches the one the quantity dialog writes, so a reset form reads the
        // same as a fresh one.
        AppUtils.putPreference(this, "delivery_point", "Total Point : 0");
        AppUtils.putPreference(this, "delivery_weight", getResources().getString(R.string.weight)+" : 0 kg");
        AppUtils.putPreference(this, "delivery_freight", getResources().getString(R.string.freight)+" : 0");
        AppUtils.putPreference(this, "delivery_insurance", getResources().getString(R.string.insurance)+" : 0");
        AppUtils.putPreference(this, "delivery_promopoint", getResources().getString(R.string.point)+" : 0");
        AppUtils.putPreference(this, "delivery_grandtotal", getResources().getString(R.string.grandtotal)+" : 0");
    }

    /**
     * Leaving by Back discards the stored delivery edits and totals, then replaces this screen
     * with the catalog list.
     */
    @Override
    public void onBackPressed() {
        resetDeliveryFields();
        Intent intent = new Intent(getApplicationContext(), Catalogredemp2Activity.class);
        intent.putExtra("search", "");
        intent.putExtra("sort", "Highest");
        intent.putExtra("filter", "");
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Reads the item's extras, starts the form load and wires up the views and buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalogform);
        mFirebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
        Intent intent = getIntent();
        invoiceCode = intent.getStringExtra("code");
        pointValue = intent.getStringExtra("point");
        // The task starts before the views are looked up. Its onPostExecute runs on the main
        // thread only after onCreate has returned, so every view field is assigned by the time the
        // form is filled.
        loadTask = new LoadRedeemFormTask();
        loadTask.execute();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        pointLeftView = (TextView) findViewById(R.id.sisaRedeem);
        passwordField = (EditText) findViewById(R.id.password);
        qtyButton = (MyButton) findViewById(R.id.btnQty);
        qtyView = (TextView) findViewById(R.id.tvQty);
        memberNoView = (TextView) findViewById(R.id.tvMemberno);
        nameView = (TextView) findViewById(R.id.tvName);
        codeView = (TextView) findViewById(R.id.tvKode);
        productNameView = (TextView) findViewById(R.id.tvProductname);
        pointView = (TextView) findViewById(R.id.tvPoint);
        descriptionView = (TextView) findViewById(R.id.tvDescription);
        saveButton = (MyButton) findViewById(R.id.btnSaveRedeem);
        final ImageView eyeIcon = (ImageView) findViewById(R.id.eye);
        addressNameView = (TextView) findViewById(R.id.tvAddressName);
        addressPhoneView = (TextView) findViewById(R.id.tvAddressPhone);
        addressView = (TextView) findViewById(R.id.tvAddress);
        addressCityView = (TextView) findViewById(R.id.tvAddressCity);
        addressButton = (MyButton) findViewById(R.id.btnAddress);
        spacerLayout = new LinearLayout(this);
        weightView = (TextView) findViewById(R.id.tvDetailWeight);
        rewardView = (TextView) findViewById(R.id.tvDetailReward);
        freightView = (TextView) findViewById(R.id.tvDetailFreight);
        promoView = (TextView) findViewById(R.id.tvDetailPromo);
        insuranceView = (TextView) findViewById(R.id.tvDetailInsurance);
        totalView = (TextView) findViewById(R.id.tvDetailTotal);
        addressEmailView = (TextView) findViewById(R.id.tvAddressEmail);
        dropPointView = (TextView) findViewById(R.id.tvAddressDroppoint);
        // Marks "no quantity chosen" until showRedeemForm replaces it with the stored quantity.
        qtyView.setText("0");

        eyeIcon.setClickable(true);
        eyeIcon.setColorFilter(Color.parseColor("#a5a5a5"));
        // Toggles the password field between plain and masked text and tints the eye icon to
        // match.
        eyeIcon.setOnClickListener(new View.OnClickListener() {

            // 0 means masked with a grey icon and 1 means visible with a blue icon. The state
            // belongs to this listener instance and starts masked, matching the initial grey tint.
            int toggleState = 0;

            @Override
            public void onClick(View v) {
                int color;
                if (toggleState == 0) {
                    color = Color.parseColor("#4286f4");
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    eyeIcon.setColorFilter(color);
                    toggleState = 1;
                } else {
                    if (toggleState == 1) {
                        color = Color.parseColor("#a5a5a5");
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        eyeIcon.setColorFilter(color);
                        toggleState = 0;
                    }
                }
            }
        });


        setupToolbar();

        // Asks for a quantity and then works out and stores every total shown on the form.
        qtyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qtyDialogBuilder = new AlertDialog.Builder(CatalogformActivity.this);
                qtyDialogBuilder.setTitle(R.string.input_qty);

                LinearLayout linearLayout = new LinearLayout(CatalogformActivity.this);
                final EditText qtyInput = new EditText(CatalogformActivity.this);
                // A number-class input gives a numeric keyboard, so the text is expected to hold
                // only digits or be empty.
                qtyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                qtyInput.setTag(R.id.tag_qtyredeem);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                layoutParams.setMargins(60, 30, 60, 30);
                qtyInput.setLayoutParams(layoutParams);
                linearLayout.addView(qtyInput);
                qtyDialogBuilder.setView(linearLayout);

                qtyDialogBuilder.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Two fixed decimals with grouping, so 24545 prints as 24,545.00 under the
                        // default locale's separators.
                        numberFormat = new DecimalFormat("#,###,##0.00");
                        selectedQty = qtyInput.getText().toString();
                        // Confirming an empty box counts as a quantity of one. A typed "0" is kept
                        // as it is.
                        if (selectedQty.equals("")) {
                            selectedQty = "1";
                        }
                        // Stored right away so the quantity survives the restart that an address
                        // save causes.
                        AppUtils.putPreference(CatalogformActivity.this, "delivery_qty", selectedQty);
                        qtyView.setText(selectedQty);

                        // Without a promo point the item's catalog point is used
                        Integer totalPoint = 0;
                        Integer pointPerItem;
                        if (promoPoint.equals("0")) {
                            // With no promo, the catalog point text from the intent is stripped to
                            // digits, so "1,500.00" becomes "1500" and parses to 1500.
                            pointPerItem = Integer.parseInt(pointValue.replace(".00", "").replace(",", ""));
                        } else {
                            // A non-zero promo point replaces the catalog point per item and must
                            // be a plain integer string.
                            pointPerItem = Integer.parseInt(promoPoint);
                        }

                        Integer qtyValue = Integer.parseInt(selectedQty);
                        // For example, 1500 points per item with a quantity of 3 gives a
                        // totalPoint of 4500.
                        totalPoint = pointPerItem * qtyValue;

                        Double insuranceValue = 0.0;
                        Double totalPointValue = Double.valueOf(totalPoint);
                        // Insurance is totalPoint times the server's insurance_const, so 4500 ×
                        // 0.01 gives 45.0.
                        insuranceValue = totalPointValue * Double.valueOf(insuranceConst);

                        Integer insurancePoint = 0;
                        // Insurance is added to the totals only when the reply says it is required
                        // ("1"); otherwise insurancePoint stays 0 even though insuranceValue was
                        // computed.
                        if (insuranceRequired.equals("1")) {
                            insuranceView.setVisibility(View.VISIBLE);
                            // intValue truncates the fraction, so 45.9 becomes 45.
                            insurancePoint = insuranceValue.intValue();
                        }

                        // The ceiling is applied to the total weight and not per item: weight
                        // "0.4" with a quantity of 3 gives 1.2, which rounds up to 2 kg.
                        Integer totalWeight = Double.valueOf(Math.ceil((Double.parseDouble(weight)) * Integer.parseInt(selectedQty))).intValue();
                        // The freight rate is cut to a whole number before multiplying, so a rate
                        // of 10000 for 2 kg gives 20000.
                        Integer freightPoint = totalWeight * (int) Double.parseDouble(freight);

                        // Each total is written to its view and then stored as that view's full
                        // text, so a reloaded form can show it again without recomputing.
                        pointView.setText("Total Point : " + numberFormat.format(totalPoint));
                        AppUtils.putPreference(CatalogformActivity.this, "delivery_point", pointView.getText().toString());
                        weightView.setText(getResources().getString(R.string.weight)+" : " + totalWeight + " kg");
                        AppUtils.putPreference(CatalogformActivity.this, "delivery_weight", weightView.getText().toString());
                        freightView.setText(getResources().getString(R.string.freight)+" : " + numberFormat.format(freightPoint));
                        AppUtils.putPreference(CatalogformActivity.this, "delivery_freight", freightView.getText().toString());
                        insuranceView.setText(getResources().getString(R.string.insurance)+" : " + numberFormat.format(insurancePoint));
                        AppUtils.putPreference(CatalogformActivity.this, "delivery_insurance", insuranceView.getText().toString());
                        rewardView.setText(getResources().getString(R.string.point)+" : " + numberFormat.format(totalPoint));
                        AppUtils.putPreference(CatalogformActivity.this, "delivery_promopoint", rewardView.getText().toString());
                        // Continuing the example: 4500 + 45 + 20000 = 24545, shown as "24,545.00".
                        Integer grandTotalPoint = totalPoint + insurancePoint + freightPoint;
                        totalView.setText(getResources().getString(R.string.grandtotal)+" : " + numberFormat.format(grandTotalPoint));
                        AppUtils.putPreference(CatalogformActivity.this, "delivery_grandtotal", totalView.getText().toString());
                        totalView.setVisibility(View.VISIBLE);
                        totalView.setTypeface(null, Typeface.BOLD);

                        dialog.cancel();
                    }
                });

                qtyDialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog inputQtyAlert = qtyDialogBuilder.create();
                inputQtyAlert.show();
            }
        });

        // Opens an editor for the delivery contact, prefilled with what the form currently shows.
        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addressDialogBuilder = new AlertDialog.Builder(CatalogformActivity.this);
                addressDialogBuilder.setTitle(R.string.edit_address);

                LinearLayout linearLayout = new LinearLayout(CatalogformActivity.this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                // One params object is shared by all labels and inputs, giving each the same side
                // and top margins.
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
                layoutParams.setMargins(30,10,30,0);

                TextView nameLabel = new TextView(CatalogformActivity.this);
                final EditText nameInput = new EditText(CatalogformActivity.this);
                nameInput.setHint(getResources().getString(R.string.delivery_name));
                nameLabel.setLayoutParams(layoutParams);
                nameInput.setLayoutParams(layoutParams);
                nameLabel.setText(getResources().getString(R.string.delivery_name));
                // Each input starts from the matching view's current text, which showRedeemForm
                // took from preferences or from the member's data.
                nameInput.setText(addressNameView.getText().toString());

                TextView emailLabel = new TextView(CatalogformActivity.this);
                final EditText emailInput = new EditText(CatalogformActivity.this);
                emailInput.setHint(getResources().getString(R.string.delivery_email));
                emailLabel.setLayoutParams(layoutParams);
                emailInput.setLayoutParams(layoutParams);
                emailLabel.setText(getResources().getString(R.string.delivery_email));
                emailInput.setText(addressEmailView.getText().toString());

                TextView phoneLabel = new TextView(CatalogformActivity.this);
                final EditText phoneInput = new EditText(CatalogformActivity.this);
                phoneInput.setHint(getResources().getString(R.string.delivery_phone));
                phoneLabel.setLayoutParams(layoutParams);
                phoneInput.setLayoutParams(layoutParams);
                phoneLabel.setText(getResources().getString(R.string.delivery_phone));
                phoneInput.setText(addressPhoneView.getText().toString());

                TextView addressLabel = new TextView(CatalogformActivity.this);
                final EditText addressInput = new EditText(CatalogformActivity.this);
                addressInput.setHint(getResources().getString(R.string.delivery_address));
                addressInput.setSingleLine(false);
                addressLabel.setLayoutParams(layoutParams);
                addressInput.setLayoutParams(layoutParams);
                addressLabel.setText(getResources().getString(R.string.delivery_address));
                addressInput.setText(addressView.getText().toString());

                TextView cityLabel = new TextView(CatalogformActivity.this);
                final EditText cityInput = new EditText(CatalogformActivity.this);
                cityInput.setHint(getResources().getString(R.string.delivery_city));
                cityLabel.setLayoutParams(layoutParams);
                cityInput.setLayoutParams(layoutParams);
                cityLabel.setText(getResources().getString(R.string.delivery_city));
                cityInput.setText(addressCityView.getText().toString());

                TextView dropPointLabel = new TextView(CatalogformActivity.this);
                final EditText dropPointInput = new EditText(CatalogformActivity.this);
                dropPointInput.setHint(getResources().getString(R.string.delivery_droppoint));
                dropPointLabel.setLayoutParams(layoutParams);
                dropPointInput.setLayoutParams(layoutParams);
                dropPointLabel.setText(getResources().getString(R.string.delivery_droppoint));
                dropPointInput.setText(dropPointView.getText().toString());

                // Name input capitalizes words, email input gets the email keyboard, and phone
                // input gets a numeric one.
                nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                linearLayout.addView(nameLabel);
                linearLayout.addView(nameInput);
                emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                linearLayout.addView(emailLabel);
                linearLayout.addView(emailInput);
                phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                linearLayout.addView(phoneLabel);
                linearLayout.addView(phoneInput);

                // A delivery type of "alamat" edits a street address and city. Any other type
                // edits only a drop point; the other inputs are built but never added to the
                // layout.
                if (deliveryType.equals("alamat")) {
                    addressInput.setSingleLine(false);
                    addressInput.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                    linearLayout.addView(addressLabel);
                    linearLayout.addView(addressInput);
                    cityInput.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_drop_down_black_24dp,0);
                    // With no key listener the field can't be typed into, so its value can only
                    // come from the picker.
                    cityInput.setKeyListener(null);
                    // Both focus and click open the picker, so it opens whichever of the two
                    // events the tap produces.
                    cityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (hasFocus) {
                                // The city list is copied to an array on every open, so the picker
                                // always shows the list from the last load.
                                showOptionPicker((EditText) view, cityList.toArray(new String[cityList.size()]), "Kota");
                            }
                        }
                    });

                    cityInput.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOptionPicker((EditText) view, cityList.toArray(new String[cityList.size()]), "Kota");
                        }
                    });
                    linearLayout.addView(cityLabel);
                    linearLayout.addView(cityInput);
                } else {
                    // Same picker setup as the city field, but fed from the drop point list.
                    dropPointInput.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_drop_down_black_24dp,0);
                    dropPointInput.setKeyListener(null);
                    dropPointInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (hasFocus) {
                                showOptionPicker((EditText) view, dropPointList.toArray(new String[dropPointList.size()]), "Drop Point");
                            }
                        }
                    });

                    dropPointInput.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOptionPicker((EditText) view, dropPointList.toArray(new String[dropPointList.size()]), "Drop Point");
                        }
                    });
                    linearLayout.addView(dropPointLabel);
                    linearLayout.addView(dropPointInput);
                }

                addressDialogBuilder.setView(linearLayout);

                // All six values are stored, including inputs that weren't shown; those keep the
                // text they were prefilled with, so nothing stored is lost.
                addressDialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.putPreference(CatalogformActivity.this, "delivery_name", nameInput.getText().toString());
                        AppUtils.putPreference(CatalogformActivity.this, "delivery_email", emailInput.getText().toString());
                        AppUtils.putPreference(CatalogformActivity.this, "delivery_phone", phoneInput.getText().toString());
                        AppUtils.putPreference(CatalogformActivity.this, "delivery_address", addressInput.getText().toString());
                        AppUtils.putPreference(CatalogformActivity.this, "delivery_city", cityInput.getText().toString());
                        AppUtils.putPreference(CatalogformActivity.this, "delivery_droppoint", dropPointInput.getText().toString());
                        // Restarting with the same extras reloads the form. The reload sends the
                        // newly stored delivery_city with the request, and the stored total texts
                        // are shown as saved until a quantity is chosen again.
                        Intent intent = new Intent(getApplicationContext(), CatalogformActivity.class);
                        intent.putExtra("code", invoiceCode);
                        intent.putExtra("point", pointValue);
                        startActivity(intent);
                        finish();
                    }
                });

                addressDialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog inputAlert = addressDialogBuilder.create();
                inputAlert.show();
            }
        });

        // Reads the quantity and password at click time into the fields SaveRedeemTask sends.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submittedQty = qtyView.getText().toString();
                enteredPassword = passwordField.getText().toString();

                // Only the password is checked on the device. The zero-quantity toast appears only
                // together with the empty-password toast; with a password entered, a quantity of
                // "0" is sent as it is and showSaveResult handles the reply code.
                if (enteredPassword.length() == 0 ) {
                    Toast.makeText(CatalogformActivity.this, R.string.empty_password, Toast.LENGTH_LONG).show();
                    if (submittedQty.equals("0")) {
                        Toast.makeText(CatalogformActivity.this, R.string.empty_qty, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // An AsyncTask can run only once, so each save click creates a new task.
                    saveRedeemTask = new SaveRedeemTask();
                    saveRedeemTask.execute();
                }
            }
        });
    }

    /**
     * Saves each editable input's text under its tag, plus the focused view's tag.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Runs only once the load has finished and contentLayout has been set; before that no
        // input values are saved.
        if (loadTask.getStatus().equals(AsyncTask.Status.FINISHED) && contentLayout != null) {
            for (View v : contentLayout.getTouchables()) {
                if (v instanceof EditText) {
                    EditText editText = (EditText) v;
                    // The key is the view's tag text, so each EditText inside contentLayout needs
                    // a tag.
                    savedInstanceState.putString(editText.getTag().toString(), editText.getText().toString());
                }
            }
            // The focused view's tag is saved under the fixed key "[focusedEditText]".
            if (getCurrentFocus() != null)
                savedInstanceState.putString("[focusedEditText]", getCurrentFocus().getTag().toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Fetches the redeem form off the main thread and then fills the screen or offers a retry.
     */
    private class LoadRedeemFormTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable spinner blocks the form until showRedeemForm dismisses it on either
            // outcome.
            loadingDialog = new SpotsDialog(CatalogformActivity.this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadRedeemForm(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showRedeemForm(result);
        }

        /**
         * Runs in the background. It fills the form fields and lists from a "00" reply, or else
         * puts a message into errorMessage. It always returns null; the outcome travels only
         * through fields.
         */
        protected Void loadRedeemForm(Void... params) {
            // These locals hide the activity's memberId field; the value from preferences is what
            // gets sent.
            String memberId = AppUtils.getPreference(CatalogformActivity.this, "MEMBER_ID");
            String authId = AppUtils.getPreference(CatalogformActivity.this, "AUTH_ID");
            // The stored delivery city is sent with the request, so the reply is computed for the
            // city chosen last.
            String city = AppUtils.getPreference(CatalogformActivity.this, "delivery_city");

            List<Pair<String, String>> data = new ArrayList<>();
            data.add(new Pair<>("auth_id", authId));
            data.add(new Pair<>("member_id", memberId));
            data.add(new Pair<>("invcode", invoiceCode));
            data.add(new Pair<>("delivery_city", city));

            SoapCall soapCall = new SoapCall("getRedeemForm", data);

            // Transport failures take SoapCall's own message; nothing is parsed then.
            if (soapCall.hasError) {
                errorMessage = soapCall.errorMessage;
            } else {
                String response = soapCall.response;
                try {
                    JSONObject mJson = new JSONObject(response);

                    String status = mJson.getString("status");
                    // "00" is the success status; any other status carries its text in "error".
                    if (status.equals("00")) {
                        numberFormat = new DecimalFormat("#,###,###,##0.00");
                        // The remaining balance is formatted once here, so 12345.5 becomes
                        // "12,345.50".
                        pointLeftText = numberFormat.format(mJson.getDouble("sisapoin"));
                        // Written to the activity field explicitly, because the local memberId
                        // from preferences shadows it in this method.
                        CatalogformActivity.this.memberId = mJson.getString("memberid");
                        memberName = mJson.getString("namamember");
                        productName = mJson.getString("namabarang");
                        productCode = mJson.getString("kodebarang");
                        redeemPoint = mJson.getString("redeempoint");
                        description = mJson.getString("description");
                        memberPhone = mJson.getString("nohp");
                        memberAddress = mJson.getString("alamat");
                        memberCity = mJson.getString("kota");
                        weight = mJson.getString("weight");
                        promoPoint = mJson.getString("promo_point");
                        freight = mJson.getString("freight");
                        promoName = mJson.getString("promo_name");
                        insuranceRequired = mJson.getString("required_insurance");
                        postcode = mJson.getString("kodepos");
                        memberEmail = mJson.getString("email");
                        deliveryType = mJson.getString("deliverytype");
                        dropPoint = mJson.getString("droppoint");
                        insuranceConst = mJson.getString("insurance_const");
                        FormColumn memberColumn;
                        JSONArray columnArray = mJson.getJSONArray("memberColumns");

                        for (int i = 0; i < columnArray.length(); i++) {
                            memberColumn = new FormColumn();
                            JSONObject column = columnArray.getJSONObject(i);
                            memberColumn.tableName = column.getString("tableName");
                            memberColumn.fieldName = column.getString("field");
                            memberColumn.pgsqlType = column.getString("pgsqltype");
                            // length is optional in the reply; when it is null, the FormColumn
                            // keeps its default.
                            if (!column.isNull("length")) {
                                memberColumn.length = column.getInt("length");
                            }
                            memberColumn.mappingName = column.getString("mappingname");
                            memberColumn.colComment = column.getString("col_comment");
                            // index is the column's index in the reply, so the server's ordering
                            // is kept.
                            memberColumn.index = i;
                            memberColumn.value = column.getString("value");
                            memberColumn.english = column.getString("en");
                            memberColumns.add(memberColumn);
                        }

                        // Array entries are stored as their string form, in reply order.
                        JSONArray addressArray = mJson.getJSONArray("addresskota");

                        for (int i = 0; i< addressArray.length(); i++) {
                            cityList.add(addressArray.get(i).toString());
                        }
                        JSONArray droppointArray = mJson.getJSONArray("listdroppoint");
                        for (int i = 0; i < droppointArray.length(); i++) {
                            dropPointList.add(droppointArray.get(i).toString());
                        }
                    } else {
                        errorMessage = mJson.getString("error");
                    }
                } catch (Exception e) {
                    // Any parse failure, such as a missing key, stops the parse partway and leaves
                    // its exception message as the error.
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        /**
         * Runs on the main thread: fills the form on success, or shows a blocking error dialog
         * with retry and close.
         */
        protected void showRedeemForm(Void result) {
            super.onPostExecute(result);
            // Success is judged only by errorMessage being empty, since the task result is always
            // null.
            if (errorMessage.length() == 0) {
                Bundle bundle = new Bundle();
                bundle.putString("member_id", memberId);
                bundle.putString("product_name", productName);
                bundle.putString("kode_barang", productCode);
                bundle.putString("tipe_barang", "catalog/voucher");
                // The member id here is the activity field taken from the reply's "memberid".
                mFirebaseAnalytics.logEvent("view_item", bundle);

                numberFormat = new DecimalFormat("#,###,##0.00");
                // Shows the street address and city for "alamat" delivery, or the drop point
                // otherwise; views the type doesn't use keep their layout visibility.
                if (deliveryType.equals("alamat")) {
                    addressView.setVisibility(View.VISIBLE);
                    addressCityView.setVisibility(View.VISIBLE);
                } else {
                    dropPointView.setVisibility(View.VISIBLE);
                }

                String tempName, tempEmail, tempPhone, tempAddress, tempCity, tempDropPoint, tempQty, tempGrandTotal, tempPoint, tempWeight, tempFreight, tempInsurance, tempPromoPoint;

                // Saved delivery values take precedence; empty ones fall back to the member's data
                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_name").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_name", memberName);
                }
                tempName = AppUtils.getPreference(CatalogformActivity.this, "delivery_name");

                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_email").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_email", memberEmail);
                }
                tempEmail = AppUtils.getPreference(CatalogformActivity.this, "delivery_email");

                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_phone").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_phone", memberPhone);
                }
                tempPhone = AppUtils.getPreference(CatalogformActivity.this, "delivery_phone");

                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_address").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_address", memberAddress);
                }
                tempAddress = AppUtils.getPreference(CatalogformActivity.this, "delivery_address");

                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_city").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_city", memberCity);
                }
                tempCity = AppUtils.getPreference(CatalogformActivity.this, "delivery_city");

                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_postcode").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_postcode", postcode);
                }
                AppUtils.getPreference(CatalogformActivity.this, "delivery_postcode");

                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_droppoint").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_droppoint", dropPoint);
                }
                tempDropPoint = AppUtils.getPreference(CatalogformActivity.this, "delivery_droppoint");

                // A stored quantity is shown as it is. An empty one becomes "0", the value that
                // means no quantity chosen.
                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_qty").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_qty", "0");
                }
                tempQty = AppUtils.getPreference(CatalogformActivity.this, "delivery_qty");

                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_point").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_point", "Total Point : 0");
                }
                tempPoint = AppUtils.getPreference(CatalogformActivity.this, "delivery_point");

                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_weight").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_weight", getResources().getString(R.string.weight)+" : 0 kg");
                }
                tempWeight = AppUtils.getPreference(CatalogformActivity.this, "delivery_weight");

                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_freight").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_freight", getResources().getString(R.string.freight)+" : 0");
                }
                tempFreight = AppUtils.getPreference(CatalogformActivity.this, "delivery_freight");

                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_insurance").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_insurance", getResources().getString(R.string.insurance)+" : 0");
                }
                tempInsurance = AppUtils.getPreference(CatalogformActivity.this, "delivery_insurance");

                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_promopoint").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_promopoint", getResources().getString(R.string.point)+" : 0");
                }
                tempPromoPoint = AppUtils.getPreference(CatalogformActivity.this, "delivery_promopoint");

                if (AppUtils.getPreference(CatalogformActivity.this, "delivery_grandtotal").equals("")) {
                    AppUtils.putPreference(CatalogformActivity.this, "delivery_grandtotal", getResources().getString(R.string.grandtotal)+" : 0");
                }
                tempGrandTotal = AppUtils.getPreference(CatalogformActivity.this, "delivery_grandtotal");

                // Member and product views take the reply values directly; the delivery views take
                // the values resolved above.
                pointLeftView.setText(pointLeftText);
                memberNoView.setText(memberId);
                nameView.setText(memberName);
                codeView.setText(productCode);
                addressNameView.setText(tempName);
                addressEmailView.setText(tempEmail);
                addressPhoneView.setText(tempPhone);
                addressView.setText(tempAddress);
                addressCityView.setText(tempCity);
                dropPointView.setText(tempDropPoint);

                if (promoPoint.equals("0")) {
                    rewardView.setText(getResources().getString(R.string.point)+" : " + pointValue);
                } else {
                    rewardView.setText(getResources().getString(R.string.point)+" : " + numberFormat.format(Integer.parseInt(promoPoint)));
                }

                if (insuranceRequired.equals("1")) {
                    insuranceView.setVisibility(View.VISIBLE);
                }

                promoView.setText(getResources().getString(R.string.promo)+" : " + promoName);
                // Quantity and totals come from preferences, so after an address save the earlier
                // quantity and its totals reappear.
                qtyView.setText(tempQty);
                pointView.setText(tempPoint);
                weightView.setText(tempWeight);
                freightView.setText(tempFreight);

                insuranceView.setText(tempInsurance);
                rewardView.setText(tempPromoPoint);
                totalView.setText(tempGrandTotal);
                totalView.setVisibility(View.VISIBLE);
                totalView.setTypeface(null, Typeface.BOLD);

                Spanned productDescription;
                // On Android N and later, the mode-taking fromHtml is used; older versions have
                // only the one-argument form. The reply's description is rendered as HTML into the
                // product name view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    productDescription = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    productDescription = Html.fromHtml(description);
                }
                productNameView.setText(productDescription);

                // The loading spinner is closed only after every view is filled.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } else {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // The dialog shows a fixed localized message; the detail in errorMessage isn't
                // shown.
                String dialogMessage = getResources().getString(R.string.generate_failed);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CatalogformActivity.this);
                dialogBuilder.setTitle(R.string.error);
                dialogBuilder.setMessage(dialogMessage);
                // Not cancelable: Back would leave an empty form whose Quantity and Address buttons
                // read the fields that the failed load never set.
                dialogBuilder.setCancelable(false);

                // Retry launches a fresh instance with the same extras and finishes this one, so
                // errorMessage and the lists start empty again.
                dialogBuilder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(CatalogformActivity.this, CatalogformActivity.class);
                        intent.putExtra("code", invoiceCode);
                        intent.putExtra("point", pointValue);
                        startActivity(intent);
                        finish();
                    }
                });

                // Close finishes the screen without clearing the stored delivery preferences.
                dialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialogBuilder.show();
            }
        }
    }

    /**
     * Sends the redemption with the chosen quantity, the password and the stored delivery details.
     */
    private class SaveRedeemTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return saveRedeem(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showSaveResult(result);
        }

        /**
         * Runs in the background. On a "00" reply it records the remaining points and logs the
         * purchase; otherwise it sets errorMessage. The result is always null.
         */
        protected Void saveRedeem(Void... params) {
            String memberId = AppUtils.getPreference(CatalogformActivity.this, "MEMBER_ID");
            String authId = AppUtils.getPreference(CatalogformActivity.this, "AUTH_ID");
            // Delivery details are read from preferences, which showRedeemForm has seeded and the
            // address dialog may have changed, not from the views.
            String name = AppUtils.getPreference(CatalogformActivity.this, "delivery_name");
            String phone = AppUtils.getPreference(CatalogformActivity.this, "delivery_phone");
            String address = AppUtils.getPreference(CatalogformActivity.this, "delivery_address");
            String city = AppUtils.getPreference(CatalogformActivity.this, "delivery_city");
            String email = AppUtils.getPreference(CatalogformActivity.this, "delivery_email");
            String droppoint = AppUtils.getPreference(CatalogformActivity.this, "delivery_droppoint");

            List<Pair<String, String>> data = new ArrayList<>();
            data.add(new Pair<>("auth_id", authId));
            data.add(new Pair<>("member_id", memberId));
            // The product code from the load reply goes out as invcode, not the invoiceCode extra
            // used for loading.
            data.add(new Pair<>("invcode", productCode));
            // These two values were captured by the save click before the task started.
            data.add(new Pair<>("qty", submittedQty));
            data.add(new Pair<>("password", enteredPassword));
            // These keys are always sent as empty strings.
            data.add(new Pair<>("kodebarang", ""));
            data.add(new Pair<>("noredeem", ""));
            data.add(new Pair<>("delivery_name", name));
            data.add(new Pair<>("delivery_phone", phone));
            data.add(new Pair<>("delivery_address", address));
            data.add(new Pair<>("delivery_city", city));
            data.add(new Pair<>("delivery_email", email));
            data.add(new Pair<>("delivery_droppoint", droppoint));
            data.add(new Pair<>("voucher", ""));
            data.add(new Pair<>("voucher_expired", ""));

            SoapCall soapCall = new SoapCall("saveRedeem", data);

            // A transport failure skips parsing and leaves pointsLeft unset, which is safe only
            // because showSaveResult reads it on success alone.
            if (soapCall.hasError) {
                errorMessage = soapCall.errorMessage;
            } else {
                String response = soapCall.response;
                try {
                    JSONObject mJson = new JSONObject(response);
                    String status = mJson.getString("status");
                    if (status.equals("00")) {
                        // Read only on status "00", which is the only path where showSaveResult
                        // formats it.
                        pointsLeft = mJson.getDouble("sisapoin");
                        Bundle bundle = new Bundle();
                        bundle.putString("member_id", CatalogformActivity.this.memberId);
                        bundle.putString("product_name", productName);
                        bundle.putString("kode_barang", productCode);
                        bundle.putString("tipe_barang", "catalog/voucher");
                        // Logged from the background thread, before the main thread shows the
                        // result.
                        mFirebaseAnalytics.logEvent("ecommerce_purchase", bundle);
                    } else {
                        errorMessage = mJson.getString("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        /**
         * Blocks the form with a non-cancelable spinner, so the button can't start a second save
         * until this one ends.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new SpotsDialog(CatalogformActivity.this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        /**
         * On success, shows the remaining points and returns to the catalog. On failure, shows a
         * toast with the error.
         */
        protected void showSaveResult(Void result) {
            super.onPostExecute(result);
            // Dismissed before either outcome, so the spinner never outlives the save.
            loadingDialog.dismiss();

            if (errorMessage.length() == 0) {
                // The success text comes from AppUtils and holds a "{{PointLeft}}" placeholder.
                String dialogMessage = AppUtils.getRedeemSuccessMessage(CatalogformActivity.this);
                numberFormat = new DecimalFormat("#,###,##0.00");
                // The placeholder is replaced with the balance formatted to two decimals, so
                // 8000.0 reads 8,000.00.
                dialogMessage = dialogMessage.replace("{{PointLeft}}", numberFormat.format(pointsLeft));

                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(CatalogformActivity.this);
                alertBuilder.setTitle(R.string.redeem_success);
                alertBuilder.setMessage(dialogMessage);

                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After a successful redemption the stored delivery data and totals are
                        // cleared before returning to the catalog.
                        resetDeliveryFields();
                        Intent intent = new Intent(getApplicationContext(), Catalogredemp2Activity.class);
                        intent.putExtra("search", "");
                        intent.putExtra("sort", "Highest");
                        intent.putExtra("filter", "");
                        dialog.dismiss();
                        startActivity(intent);
                        finish();
                    }
                });

                Dialog showAlert = alertBuilder.create();
                showAlert.show();
            } else {
                // The codes "qty_null", "invalid_password" and "not_enough_point" get their own
                // text; any other message is shown as received. Each toast clears errorMessage
                // afterwards, which must be empty before a task runs for its result to count as a
                // success.
                if (errorMessage.equals("qty_null")) {
                    // This local String hides the field inside the block, so the explicit
                    // CatalogformActivity.this reference below is what clears the shared message.
                    String errorMessage = getResources().getString(R.string.empty_qty);
                    Toast.makeText(CatalogformActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    // Clearing the field here makes the later equals checks and the generic toast
                    // see an empty string, so only one toast shows.
                    CatalogformActivity.this.errorMessage = "";
                }

                if (errorMessage.equals("invalid_password")) {
                    String errorMessage = getResources().getString(R.string.redeem_invalid_password);
                    Toast.makeText(CatalogformActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    CatalogformActivity.this.errorMessage = "";
                }

                if (errorMessage.equals("not_enough_point")) {
                    String errorMessage = getResources().getString(R.string.not_enough_point);
                    Toast.makeText(CatalogformActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    CatalogformActivity.this.errorMessage = "";
                }

                // Reached with a non-empty message only when none of the three codes matched, so a
                // server or transport message is shown as it was received.
                if (errorMessage.length() > 0) {
                    Toast.makeText(CatalogformActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    // In this method the name refers to the activity field again, so this resets
                    // the shared message for the next task.
                    errorMessage = "";
                }
            }
        }
    }
}
