/*
 * Shows the cart rows stored in the local "cart" SQLite table, lets the user change quantities,
 * remove rows, apply a promotion code, pick a delivery option, shipping data and a stock site, and
 * submits the cart as an encrypted sales order. onCreate runs initView, which reads settings,
 * wires the widgets and starts getProfile; the profile callback stores jsonProfile and calls
 * checkStockCondition, which loads rows either directly or after a site is picked in a dialog.
 * getProductsFromCart builds the row views on a background task, and countTotal recomputes the
 * totals from the shared items list. Quantity edits, removals and validation results change items
 * and SQLite, and the totals are recounted after them. preSubmitTransaction checks login, profile,
 * weight, shipping and promotion before submitTransaction posts the order.
 */
package com.miritix.ecommerce.activities.main.defaults.item;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.activities.main.defaults.auth.Login;
import com.miritix.ecommerce.activities.main.defaults.profile.Profile;
import com.miritix.ecommerce.elements.Common;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.services.LocalSQLDatabase;
import com.miritix.ecommerce.utilities.common.AsyncTaskProcess;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Text;
import com.miritix.ecommerce.utilities.design.Design;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are shared by every callback below: settings and the user id are read once
 * in initView, items and jsonSite are rebuilt on every reload, and the transaction totals are
 * written only by countTotal and read by submitTransaction and callShippingActivity.
 */
public class Cart extends AppBaseActivity {
    /**
     * Settings strings come from the "global_setting" preference and idUser from "current_login";
     * an empty idUser is treated as not logged in. shippingJSONData is set only by
     * setShippingData, codeDiscount only by setDiscount, and productValidationJSONData only when
     * the order endpoint answers with status "validation".
     */
    private String
            resourceStaticUrl,
            idUser,
            shippingJSONData,
            currency,
            taxType,
            tax,
            codeDiscount,
            discountDescriptionLabel,
            showStock,
            detailDeliveryOptionsJSONString,
            productValidationJSONData;
    /**
     * Results of the last countTotal run, kept so that submit and the shipping screen send exactly
     * what is shown; discountPromotion is the amount of the last promotion found by setDiscount
     * and is counted only while codeDiscount is non-empty.
     */
    private double
            transactionSubTotal,
            transactionTaxTotal,
            discountPromotion,
            transactionGrandTotal,
            transactionWeightTotal;
    /**
     * jsonProfile is the "data" object of the profile response, or null when that request failed.
     * jsonSite is null when stock is hidden; otherwise it holds "site_parsed", the list of
     * distinct cart locations, and, after a choice in the dialog, "site_selected".
     */
    private JSONObject
            jsonProfile,
            jsonSite;
    private LinearLayout
            containerProduct,
            containerProductEmpty,
            containerDiscount,
            containerShipping,
            containerFooter,
            containerShippingData;
    private TextView
            textViewPromotionName,
            textViewShippingSource,
            textViewShippingDestination,
            textViewShippingCourier,
            textViewSubTotal,
            textViewDiscount,
            textViewTax,
            textViewGrandTotal,
            textViewWeightTotal,
            textViewCurrentUserSite;
    private MaterialButton
            buttonSearch,
            buttonShipping,
            buttonSubmit,
            buttonSiteChange;
    private TextInputEditText
            editTextPromotionId;
    private RadioGroup
            radioGroupShippingOption;
    /**
     * Rows currently loaded from SQLite; null before the first load and again at the start of each
     * checkStockCondition, so promotion checks are skipped during a reload. Validation results
     * overwrite price and discount values in these objects in memory only.
     */
    private ArrayList<ContentValues>
            items;

    /**
     * The layout must be set before initView, because initView and everything it starts look views
     * up with findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        initView();
    }

    /**
     * Request code 9 is the one passed by callShippingActivity; the chosen shipping JSON arrives
     * in the "result" extra and is shown and stored by setShippingData. A cancelled screen leaves
     * the earlier shipping data in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9 && resultCode == Activity.RESULT_OK && data != null) {
            setShippingData(data.getStringExtra("result"));
        }
    }

    /**
     * Always returns RESULT_OK with no data so the caller can refresh its cart state; the search
     * button instead sends the "resultfromcart" extra with the same code.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Order matters: the settings must be read first because the delivery options are parsed from
     * detailDeliveryOptionsJSONString, the views must be found before getProfile because its
     * callbacks fill them, and initDesign runs after the base activity is set up because it styles
     * textViewTitle from the base class.
     */
    private void initView() {
        // Debounce delay in milliseconds for the promotion field, read from an integer resource.
        int editTextChangeDelay = getResources().getInteger(R.integer.delay_long);

        {
            // A JSON parse failure is only logged; fields assigned before the failing line keep
            // their values and the remaining ones stay null.
            try {
                AppSharedPreferences prefs = AppSharedPreferences.getInstance();
                // The "{}" default makes a missing preference parse as an empty object instead of
                // failing.
                JSONObject jsonSettings = new JSONObject(prefs.get("global_setting", "{}"));
                resourceStaticUrl = Json.getJsonString(jsonSettings, "url_resource");
                taxType = Json.getJsonString(jsonSettings, "tax_type");
                tax = Json.getJsonString(jsonSettings, "tax");
                currency = Json.getJsonString(jsonSettings, "currency");
                showStock = Json.getJsonString(jsonSettings, "view_stock");
                detailDeliveryOptionsJSONString = Json.getJsonString(jsonSettings, "transaction_detail_delivery_button");

                JSONObject jsonCurrentLogin = new JSONObject(prefs.get("current_login", "{}"));
                idUser = Json.getJsonString(jsonCurrentLogin, "id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Prefix for the per-row quantity discount text, kept so rows built on the background
            // task do not need to load it themselves.
            discountDescriptionLabel = getString(R.string.list_product_discount_description_prefix_label);
        }

        containerProduct = findViewById(R.id.container_products);
        containerProductEmpty = findViewById(R.id.container_product_empyty);
        containerDiscount = findViewById(R.id.container_discount_label);
        containerShipping = findViewById(R.id.container_shipping);
        containerShippingData = findViewById(R.id.container_shipping_data);
        containerFooter = findViewById(R.id.container_footer);
        {
            editTextPromotionId = findViewById(R.id.textinputedittext_promotion);
            // Debounces the promotion field: every change cancels the pending Timer and schedules
            // a new one, so checkPromotion runs once, editTextChangeDelay milliseconds after the
            // last keystroke; typing four characters quickly gives one request.
            editTextPromotionId.addTextChangedListener(new TextWatcher() {
                private Timer timer = new Timer();

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A cancelled java.util.Timer cannot schedule again, so a new one replaces it
                    // on every change.
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // TimerTask runs on the Timer's own thread, while
                                    // checkPromotion reads the field and shows a dialog, so it is
                                    // posted to the UI thread.
                                    runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    checkPromotion();
                                                }
                                            }
                                    );
                                }
                            },
                            editTextChangeDelay
                    );
                }
            });
        }
        textViewPromotionName = findViewById(R.id.textview_promotion_name);
        textViewShippingSource = findViewById(R.id.textview_shipping_source);
        textViewShippingDestination = findViewById(R.id.textview_shipping_destination);
        textViewShippingCourier = findViewById(R.id.textview_shipping_courier);
        textViewDiscount = findViewById(R.id.textview_discount);
        textViewTax = findViewById(R.id.textview_tax);
        textViewWeightTotal = findViewById(R.id.textview_weighttotal);
        textViewSubTotal = findViewById(R.id.textview_subtotal);
        textViewGrandTotal = findViewById(R.id.textview_grandtotal);
        textViewCurrentUserSite = findViewById(R.id.textview_current_user_site_label);

        {
            // Finishing with "resultfromcart" set to "search_item" hands control back to the
            // calling screen with a request to show products, instead of the plain result from
            // onBackPressed.
            buttonSearch = findViewById(R.id.button_allproducts);
            buttonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("resultfromcart", "search_item");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }

        {
            buttonShipping = findViewById(R.id.button_shipping);
            buttonShipping.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a login the login screen opens. With a login, the profile must hold
                    // a "data" object whose seven address and contact fields are all non-empty;
                    // the else-if chain stops at the first empty one. An incomplete profile opens
                    // the profile screen, and a missing profile or parse error shows an error;
                    // both end this screen.
                    if (!idUser.equals("")) {
                        JSONObject data = jsonProfile;
                        boolean isComplete = false;
                        try {
                            if (Json.validateJsonObject(jsonProfile, "data")) {
                                // The nested "data" object is re-parsed from its string form,
                                // giving a separate JSONObject to read the fields from.
                                JSONObject jsonProfileData = new JSONObject(Json.getJsonObject(data, "data")
                                        .toString());
                                isComplete = true;
                                {
                                    if (Json.getJsonString(jsonProfileData, "id_country")
                                            .equals("")) {
                                        isComplete = false;
                                    } else if (Json.getJsonString(jsonProfileData, "id_province")
                                            .equals("")) {
                                        isComplete = false;
                                    } else if (Json.getJsonString(jsonProfileData, "id_city")
                                            .equals("")) {
                                        isComplete = false;
                                    } else if (Json.getJsonString(jsonProfileData, "id_district")
                                            .equals("")) {
                                        isComplete = false;
                                    } else if (Json.getJsonString(jsonProfileData, "id_subdistrict")
                                            .equals("")) {
                                        isComplete = false;
                                    } else if (Json.getJsonString(jsonProfileData, "phone")
                                            .equals("")) {
                                        isComplete = false;
                                    } else if (Json.getJsonString(jsonProfileData, "address")
                                            .equals("")) {
                                        isComplete = false;
                                    }
                                }

                                // Only a complete profile may open the shipping screen;
                                // callShippingActivity additionally needs a positive total weight.
                                if (isComplete) {
                                    callShippingActivity();
                                } else {
                                    Toast
                                            .makeText(
                                                    getApplicationContext(),
                                                    getResources().getText(R.string.item_cart_warning_profileincomplete_label),
                                                    Toast.LENGTH_LONG
                                            )
                                            .show();
                                    // The profile screen is started and the cart closed, so the
                                    // user comes back to a fresh cart after editing the profile.
                                    callProfileActivity();
                                    finish();
                                }
                            } else {
                                Toast
                                        .makeText(
                                                getApplicationContext(),
                                                getResources().getText(R.string.item_cart_error_noprofile_label),
                                                Toast.LENGTH_LONG
                                        )
                                        .show();
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast
                                    .makeText(
                                            getApplicationContext(),
                                            getResources().getText(R.string.item_cart_error_noprofile_label),
                                            Toast.LENGTH_LONG
                                    )
                                    .show();
                            finish();
                        }
                    } else {
                        callLoginActivity();
                    }
                }
            });

            // Default is not visible
            buttonShipping.setVisibility(View.GONE);
        }

        // Delivery Options
        {
            radioGroupShippingOption = findViewById(R.id.radiogroup_shipping_option);
            // Cleared first so the buttons below are the only ones in the group, whatever the
            // layout declared.
            radioGroupShippingOption.removeAllViews();
            try {
                // Each array entry becomes one RadioButton: its "id" is kept as the tag, which the
                // listener and preSubmitTransaction read back, and its "name" is the label. A
                // parse error leaves the buttons added before the failure.
                JSONArray jsonListDeliveryOption = new JSONArray(detailDeliveryOptionsJSONString);
                for (int i = 0; i < jsonListDeliveryOption.length(); i++) {
                    JSONObject jsonItem = jsonListDeliveryOption.getJSONObject(i);

                    RadioButton radioButton = new RadioButton(this);
                    radioButton.setTag(Json.getJsonString(jsonItem, "id"));
                    radioButton.setText(Json.getJsonString(jsonItem, "name"));
                    // The view id is the array index, so the first option has id 0, the second id
                    // 1, and getCheckedRadioButtonId returns these indexes.
                    radioButton.setId(i);
                    radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_smaller));
                    // Equal weight 1 with MATCH_PARENT width lets the options share the group's
                    // space evenly.
                    radioButton.setLayoutParams(new RadioGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1
                    ));
                    radioButton.setGravity(Gravity.CENTER);
                    radioGroupShippingOption.addView(radioButton);
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            radioGroupShippingOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The checked button's tag decides the delivery type; a null or empty tag
                    // counts as "0". With options whose ids are "1" and "2", choosing the first
                    // shows the shipping button and choosing the second hides it again.
                    RadioButton radioButton = group.findViewById(group.getCheckedRadioButtonId());
                    if (radioButton != null) {
                        Object valueDeliveryType = radioButton.getTag();
                        if (valueDeliveryType == null || valueDeliveryType.equals("")) {
                            valueDeliveryType = "0";
                        }

                        {
                            // Shipping button only for delivery option "1"
                            buttonShipping.setVisibility(
                                    valueDeliveryType.equals("1") ? View.VISIBLE : View.GONE
                            );
                        }
                    }
                    Log.wtf(getClass().getName(), "Post selected delivery: " + group.getCheckedRadioButtonId());
                }
            });
        }

        {
            buttonSubmit = findViewById(R.id.button_submit);
            buttonSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preSubmitTransaction();
                }
            });
        }

        {
            // Reopens the site dialog with the current jsonSite so the user can move to another
            // site's rows.
            buttonSiteChange = findViewById(R.id.button_site_change);
            buttonSiteChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        openSiteChangeDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Starts the asynchronous chain profile request, then checkStockCondition, then the cart
        // load, so rows and totals appear only after the profile request has answered.
        getProfile();

        // App Base
        {
            // Routes the base activity's back action to this class's onBackPressed, so leaving
            // through the toolbar also returns RESULT_OK.
            super.onBaseActivityActions = new OnBaseActivityActions() {
                @Override
                public void onBackPressed() {
                    Cart.this.onBackPressed();
                }
            };
            super.initAppBaseActivity();
            super.setAppBaseActivityTitle(null);
        }

        try {
            initDesign();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the cart's styling in the "application_structure" preference. When it has a "data"
     * array, the first entry with location "cart", type "container" and an empty design_code is
     * used, compared in lower case, and jsonDesign stays null if none matches; without "data" the
     * whole object is used.
     */
    private void initDesign() throws JSONException {
        AppSharedPreferences prefs = AppSharedPreferences.getInstance();
        JSONObject jsonStructure = new JSONObject(
                prefs.get(
                        "application_structure",
                        "{}"
                )
        );

        JSONObject jsonDesign = jsonStructure;
        if (Json.validateJsonObject(jsonStructure, "data")) {
            jsonDesign = null;
            JSONArray jsonArrayStructure = jsonStructure.getJSONArray("data");
            for (int i = 0; i < jsonArrayStructure.length(); i++) {
                JSONObject jsonObjectStructure = jsonArrayStructure.getJSONObject(i);
                String strLocation = Json.getJsonString(jsonObjectStructure, "location").toLowerCase();
                String strType = Json.getJsonString(jsonObjectStructure, "type").toLowerCase();
                String strCode = Json.getJsonString(jsonObjectStructure, "design_code").toLowerCase();

                if (
                        strLocation.equals("cart") &&
                                strType.equals("container") &&
                                strCode.equals("")
                ) {
                    jsonDesign = jsonObjectStructure;
                    break;
                }
            }
        }

        JSONObject jsonDesignOther = null;
        {
            // "other" and "colour" are JSON objects stored as strings; a value that does not parse
            // becomes an empty object, so every lookup below then finds nothing and the layout
            // defaults remain.
            String strOther = Json.getJsonString(jsonDesign, "other");

            try {
                jsonDesignOther = new JSONObject(strOther);
            } catch (JSONException e) {
                jsonDesignOther = new JSONObject();
            }
        }

        JSONObject jsonDesignColour = null;
        {
            String strColour = Json.getJsonString(jsonDesign, "colour");

            try {
                jsonDesignColour = new JSONObject(strColour);
            } catch (JSONException e) {
                jsonDesignColour = new JSONObject();
            }
        }

        {
            String strContainerColour = Json.getJsonString(jsonDesignColour, "container");

            // The container colour is applied to the first child of the content frame, which is
            // the root of activity_cart as set by setContentView.
            if (!strContainerColour.equals("")) {
                ViewGroup viewGroup = findViewById(android.R.id.content);
                View view = viewGroup.getChildAt(0);
                view.setBackgroundColor(Other.setColourFromHexString(strContainerColour));
            }
        }

        // textViewTitle belongs to the base activity and may be null, so title text, colour and
        // size are only applied when it exists.
        if (textViewTitle != null) {
            // List Title Text
            {
                String strTitleText = Json.getJsonString(jsonDesignOther, "text_list_title");
                if (!strTitleText.equals("")) {
                    textViewTitle.setText(strTitleText);
                }
            }

            // List Title Font Colour
            {
                String strTitleFontColour = Json.getJsonString(jsonDesignColour, "font_list_title");
                if (!strTitleFontColour.equals("")) {
                    textViewTitle.setTextColor(Other.setColourFromHexString(strTitleFontColour));
                }
            }

            // List Title Font Size
            {
                // Sizes are read as sp floats; a non-numeric or non-positive value leaves the size
                // unchanged, e.g. "16" sets 16sp while "big" or "0" does nothing. The same pattern
                // repeats for every size key below.
                String strTitleFontSize = Json.getJsonString(jsonDesignOther, "font_list_title_size");
                if (!strTitleFontSize.equals("")) {
                    float fTitleSize = 0;
                    try {
                        fTitleSize = Float.parseFloat(strTitleFontSize);
                    } catch (NumberFormatException e) {
                    }

                    if (fTitleSize > 0) {
                        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fTitleSize);
                    }
                }
            }
        }

        {
            // The no-item warning view is looked up by id and may be absent from the layout, hence
            // the null check.
            TextView textView = findViewById(R.id.textview_noitem_warning);
            if (textView != null) {
                // List Warning - No Item Text
                {
                    String strWarningNoItemText = Json.getJsonString(jsonDesignOther, "text_list_warning_noitem");
                    if (!strWarningNoItemText.equals("")) {
                        textView.setText(strWarningNoItemText);
                    }
                }

                // List Warning - No Item Font Colour
                {
                    String strWarningNoItemFontColour = Json.getJsonString(jsonDesignColour, "font_list_warning_noitem");
                    if (!strWarningNoItemFontColour.equals("")) {
                        textView.setTextColor(Other.setColourFromHexString(strWarningNoItemFontColour));
                    }
                }

                // List Warning - No Item Font Size
                {
                    String strFontSize = Json.getJsonString(jsonDesignOther, "font_list_warning_noitem_size");
                    if (!strFontSize.equals("")) {
                        float fFontSize = 0;
                        try {
                            fFontSize = Float.parseFloat(strFontSize);
                        } catch (NumberFormatException e) { }
                        if (fFontSize > 0) {
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fFontSize);
                        }
                    }
                }
            }
        }

        {
            {
                // Discount and tax labels are styled only when their keys are present; an empty
                // colour or size string means keep the layout default.
                String strDiscountColour = Json.getJsonString(jsonDesignColour, "font_cart_discount");
                if (!strDiscountColour.equals("")) {
                    textViewDiscount.setTextColor(Other.setColourFromHexString(strDiscountColour));
                }
            }
            {
                String strDiscountSize = Json.getJsonString(jsonDesignOther, "font_cart_discount_size");
                if (!strDiscountSize.equals("")) {
                    float fDiscountSize = 0;
                    try {
                        fDiscountSize = Float.parseFloat(strDiscountSize);
                    } catch (NumberFormatException e) { }
                    if (fDiscountSize > 0) {
                        textViewDiscount.setTextSize(TypedValue.COMPLEX_UNIT_SP, fDiscountSize);
                    }
                }
            }

            {
                String strTaxColour = Json.getJsonString(jsonDesignColour, "font_cart_tax");
                if (!strTaxColour.equals("")) {
                    textViewTax.setTextColor(Other.setColourFromHexString(strTaxColour));
                }
            }
            {
                String strTaxSize = Json.getJsonString(jsonDesignOther, "font_cart_tax_size");
                if (!strTaxSize.equals("")) {
                    float fTaxSize = 0;
                    try {
                        fTaxSize = Float.parseFloat(strTaxSize);
                    } catch (NumberFormatException e) { }
                    if (fTaxSize > 0) {
                        textViewTax.setTextSize(TypedValue.COMPLEX_UNIT_SP, fTaxSize);
                    }
                }
            }
        }

        {
            // The promotion field's size stays 0 when the key is missing or non-numeric, and that
            // value is passed to Design as it is.
            float fEditTextFontSize = 0;
            {
                String strFontSize = Json.getJsonString(jsonDesignOther, "font_cart_promotion_id_size");
                if (!strFontSize.equals("")) {
                    try {
                        fEditTextFontSize = Float.parseFloat(strFontSize);
                    } catch (NumberFormatException e) { }
                }
            }

            int fontColour = Other.setColourFromHexString(Json.getJsonString(jsonDesignColour, "font_cart_promotion_id"));
            int strokeColour = Other.setColourFromHexString(Json.getJsonString(jsonDesignOther, "input_box_stroke_cart_promotion_id"));
            // The hint colour reads the same "font_cart_promotion_id" key as the text colour, so
            // both always match.
            int hintColour = Other.setColourFromHexString(Json.getJsonString(jsonDesignColour, "font_cart_promotion_id"));
            Design.setDesignEditTextProperties(editTextPromotionId, fontColour, strokeColour, hintColour, fEditTextFontSize);
        }

        {
            {
                // Promotion name, weight, subtotal, grand total and the three shipping labels
                // below follow the same pair of optional colour and size keys, each applied only
                // when set.
                String strFontColour = Json.getJsonString(jsonDesignColour, "font_cart_promotion_name");
                if (!strFontColour.equals("")) {
                    textViewPromotionName.setTextColor(Other.setColourFromHexString(strFontColour));
                }
            }
            {
                String strFontSize = Json.getJsonString(jsonDesignOther, "font_cart_promotion_name_size");
                if (!strFontSize.equals("")) {
                    float fFontSize = 0;
                    try {
                        fFontSize = Float.parseFloat(strFontSize);
                    } catch (NumberFormatException e) { }
                    if (fFontSize > 0) {
                        textViewPromotionName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fFontSize);
                    }
                }
            }
        }
        {
            {
                String strFontColour = Json.getJsonString(jsonDesignColour, "font_cart_weight");
                if (!strFontColour.equals("")) {
                    textViewWeightTotal.setTextColor(Other.setColourFromHexString(strFontColour));
                }
            }
            {
                String strFontSize = Json.getJsonString(jsonDesignOther, "font_cart_weight_size");
                if (!strFontSize.equals("")) {
                    float fFontSize = 0;
                    try {
                        fFontSize = Float.parseFloat(strFontSize);
                    } catch (NumberFormatException e) { }
                    if (fFontSize > 0) {
                        textViewWeightTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, fFontSize);
                    }
                }
            }
        }
        {
            {
                String strFontColour = Json.getJsonString(jsonDesignColour, "font_cart_subtotal");
                if (!strFontColour.equals("")) {
                    textViewSubTotal.setTextColor(Other.setColourFromHexString(strFontColour));
                }
            }
            {
                String strFontSize = Json.getJsonString(jsonDesignOther, "font_cart_subtotal_size");
                if (!strFontSize.equals("")) {
                    float fFontSize = 0;
                    try {
                        fFontSize = Float.parseFloat(strFontSize);
                    } catch (NumberFormatException e) { }
                    if (fFontSize > 0) {
                        textViewSubTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, fFontSize);
                    }
                }
            }
        }
        {
            {
                String strFontColour = Json.getJsonString(jsonDesignColour, "font_cart_grandtotal");
                if (!strFontColour.equals("")) {
                    textViewGrandTotal.setTextColor(Other.setColourFromHexString(strFontColour));
                }
            }
            {
                String strFontSize = Json.getJsonString(jsonDesignOther, "font_cart_grandtotal_size");
                if (!strFontSize.equals("")) {
                    float fFontSize = 0;
                    try {
                        fFontSize = Float.parseFloat(strFontSize);
                    } catch (NumberFormatException e) { }
                    if (fFontSize > 0) {
                        textViewGrandTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, fFontSize);
                    }
                }
            }
        }

        {
            {
                String strFontColour = Json.getJsonString(jsonDesignColour, "font_cart_shipping_source");
                if (!strFontColour.equals("")) {
                    textViewShippingSource.setTextColor(Other.setColourFromHexString(strFontColour));
                }
            }
            {
                String strFontSize = Json.getJsonString(jsonDesignOther, "font_cart_shipping_source_size");
                if (!strFontSize.equals("")) {
                    float fFontSize = 0;
                    try {
                        fFontSize = Float.parseFloat(strFontSize);
                    } catch (NumberFormatException e) { }
                    if (fFontSize > 0) {
                        textViewShippingSource.setTextSize(TypedValue.COMPLEX_UNIT_SP, fFontSize);
                    }
                }
            }
        }
        {
            {
                String strFontColour = Json.getJsonString(jsonDesignColour, "font_cart_shipping_destination");
                if (!strFontColour.equals("")) {
                    textViewShippingDestination.setTextColor(Other.setColourFromHexString(strFontColour));
                }
            }
            {
                String strFontSize = Json.getJsonString(jsonDesignOther, "font_cart_shipping_destination_size");
                if (!strFontSize.equals("")) {
                    float fFontSize = 0;
                    try {
                        fFontSize = Float.parseFloat(strFontSize);
                    } catch (NumberFormatException e) { }
                    if (fFontSize > 0) {
                        textViewShippingDestination.setTextSize(TypedValue.COMPLEX_UNIT_SP, fFontSize);
                    }
                }
            }
        }
        {
            {
                String strFontColour = Json.getJsonString(jsonDesignColour, "font_cart_shipping_courier");
                if (!strFontColour.equals("")) {
                    textViewShippingCourier.setTextColor(Other.setColourFromHexString(strFontColour));
                }
            }
            {
                String strFontSize = Json.getJsonString(jsonDesignOther, "font_cart_shipping_courier_size");
                if (!strFontSize.equals("")) {
                    float fFontSize = 0;
                    try {
                        fFontSize = Float.parseFloat(strFontSize);
                    } catch (NumberFormatException e) { }
                    if (fFontSize > 0) {
                        textViewShippingCourier.setTextSize(TypedValue.COMPLEX_UNIT_SP, fFontSize);
                    }
                }
            }
        }

        {
            {
                String strFontColour = Json.getJsonString(jsonDesignColour, "font_cart_shipping_option");
                if (!strFontColour.equals("")) {
                }
            }
            {
                String strFontSize = Json.getJsonString(jsonDesignOther, "font_cart_shipping_option_size");
                if (!strFontSize.equals("")) {
                    float fFontSize = 0;
                    try {
                        fFontSize = Float.parseFloat(strFontSize);
                    } catch (NumberFormatException e) { }
                }
            }
        }

        {
            {
                // One button colour, font colour and size apply to the search, shipping and submit
                // buttons together; the site change button is not styled here.
                String strButtonColour = Json.getJsonString(jsonDesignColour, "button");
                if (!strButtonColour.equals("")) {
                    buttonSearch.setBackgroundColor(Other.setColourFromHexString(strButtonColour));
                    buttonShipping.setBackgroundColor(Other.setColourFromHexString(strButtonColour));
                    buttonSubmit.setBackgroundColor(Other.setColourFromHexString(strButtonColour));
                }
            }

            {
                String strButtonFontColour = Json.getJsonString(jsonDesignColour, "font_button");
                if (!strButtonFontColour.equals("")) {
                    buttonSearch.setTextColor(Other.setColourFromHexString(strButtonFontColour));
                    buttonShipping.setTextColor(Other.setColourFromHexString(strButtonFontColour));
                    buttonSubmit.setTextColor(Other.setColourFromHexString(strButtonFontColour));
                }
            }

            {
                String strButtonFontSize = Json.getJsonString(jsonDesignOther, "font_button_size");
                if (!strButtonFontSize.equals("")) {
                    float fButtonFontSize = 0;
                    try {
                        fButtonFontSize = Float.parseFloat(strButtonFontSize);
                    } catch (NumberFormatException e) { }
                    if (fButtonFontSize > 0) {
                        buttonSearch.setTextSize(TypedValue.COMPLEX_UNIT_SP, fButtonFontSize);
                        buttonShipping.setTextSize(TypedValue.COMPLEX_UNIT_SP, fButtonFontSize);
                        buttonSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP, fButtonFontSize);
                    }
                }
            }
        }
    }

    /**
     * Sends the logged-in user's id to "ecommerce/user" as a JSON object encrypted with
     * App.cryptDefaultKey. A successful response's "data" goes to postGetProfile; a response
     * without "data" is only logged and the cart is not loaded; a failed request still calls
     * postGetProfile with null, so the cart loads without a profile.
     */
    private void getProfile() {
        try {
            JSONObject jsonCurrentLogin = new JSONObject(
                    AppSharedPreferences.getInstance()
                            .get(
                                    "current_login",
                                    "{}"
                            )
            );

            String userId = Json.getJsonString(jsonCurrentLogin, "id");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", userId);

            // The initialization vector is derived from the current time in milliseconds, so every
            // request gets a new one.
            String initializationVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));

            // Modal loading dialog shown for the duration of the request and dismissed in both
            // callbacks.
            AlertDialog loading = new AlertDialog
                    .Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            loading.show();

            super.baseActivityPostJsonResponseJson(
                    "ecommerce/user",
                    Crypt.encrypt(App.cryptDefaultKey, initializationVector, jsonObject.toString()),
                    new OnBaseActivityHttpRequest() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            loading.dismiss();
                            try {
                                JSONObject data = jsonObject.getJSONObject("data");
                                postGetProfile(data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject jsonObject, String exception) {
                            loading.dismiss();
                            postGetProfile(null);
                        }
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * jsonProfile is stored before the cart loads, so the shipping and submit checks see the
     * newest profile; those checks look for a further "data" object inside it.
     */
    private void postGetProfile(JSONObject data) {
        jsonProfile = data;
        checkStockCondition();
    }

    /**
     * showStock is parsed as a double and truncated, so "1" or "1.5" gives 1 and enables per-site
     * loading, while "", "0" or a non-number gives 0 and loads every row without a site filter.
     */
    private void checkStockCondition() {
        int viewStock = 0;
        {
            if (!showStock.equals("")) {
                try {
                    viewStock = (int) Double.parseDouble(showStock);
                } catch (NumberFormatException e) { }
            }
        }

        // Clearing items first makes checkPromotion and validateItems treat the cart as empty
        // until the new rows are assigned.
        items = null;
        View elementStockParent = findViewById(R.id.container_stock_parent);
        if (viewStock > 0) {
            // Stock shown
            elementStockParent.setVisibility(View.VISIBLE);

            getSitesFromCart();
        } else {
            // Stock hidden
            elementStockParent.setVisibility(View.GONE);

            // With jsonSite null, no later query, update or delete adds the location_id condition.
            jsonSite = null;
            getProductsFromCart();
        }
    }

    /**
     * Looks up the typed promotion id for the logged-in user, and an empty field is sent as well.
     * It is skipped while the cart is empty or not loaded yet; without a login it opens the login
     * screen instead.
     */
    private void checkPromotion() {
        if (!idUser.equals("")) {
            if (items != null && items.size() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id_user", idUser);
                    jsonObject.put("id", editTextPromotionId.getText().toString());

                    String initializationVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));

                    {
                        AlertDialog loading = new AlertDialog
                                .Builder(Cart.this)
                                .setMessage(getString(R.string.loading_label))
                                .create();
                        loading.show();

                        super.baseActivityPostJsonResponseJson(
                                "ecommerce/master/promotion",
                                Crypt.encrypt(App.cryptDefaultKey, initializationVector, jsonObject.toString()),
                                new OnBaseActivityHttpRequest() {
                                    @Override
                                    public void onSuccess(JSONObject jsonObject) {
                                        loading.dismiss();
                                        try {
                                            JSONObject jsonData = jsonObject.getJSONObject("data");
                                            setDiscount(jsonData);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(JSONObject jsonObject, String exception) {
                                        loading.dismiss();
                                        try {
                                            onCommonHttpFailure(jsonObject, exception, false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                        );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            callLoginActivity();
        }
    }

    /**
     * Applies the promotion lookup result. A nested "data" object with a non-empty "code" stores
     * the code, sets the amount from "total" (0 if it is not a number) and shows the promotion
     * name; an empty code or a missing "data" clears the code, the amount and the labels. Either
     * way the totals are recounted.
     */
    private void setDiscount(JSONObject jsonData) throws JSONException {
        String tag = getLocalClassName();

        Log.wtf(tag, "Data:\n" + jsonData);

        // The success toast depends only on "data" being present, so it is also shown when the
        // returned code is empty and nothing is applied.
        if (Json.validateJsonObject(jsonData, "data")) {
            Toast
                    .makeText(
                            getApplicationContext(),
                            getResources().getText(R.string.cart_promotion_success_label),
                            Toast.LENGTH_LONG
                    )
                    .show();

            JSONObject jsonObject = new JSONObject(Json.getJsonObject(jsonData, "data").toString());

            codeDiscount = Json.getJsonString(jsonObject, "code");
            if (!codeDiscount.equals("")) {
                {
                    discountPromotion = 0;
                    {
                        try {
                            // A "total" of "5000" gives a promotion of 5000 that countTotal
                            // subtracts from the grand total; the value is an absolute amount and
                            // is not scaled by the subtotal.
                            discountPromotion = Double.parseDouble(Json.getJsonString(jsonObject, "total"));
                        } catch (NumberFormatException e) { }
                    }
                }

                textViewPromotionName.setText(Json.getJsonString(jsonObject, "name"));
                textViewPromotionName.setVisibility(View.VISIBLE);
                containerDiscount.setVisibility(View.VISIBLE);
            } else {
                discountPromotion = 0;

                textViewPromotionName.setText("");
                textViewPromotionName.setVisibility(View.GONE);
                containerDiscount.setVisibility(View.GONE);
            }
        } else {
            Toast
                    .makeText(
                            getApplicationContext(),
                            getResources().getText(R.string.cart_promotion_not_found_label),
                            Toast.LENGTH_LONG
                    )
                    .show();

            // Clearing codeDiscount is what removes the promotion from countTotal, which ignores
            // discountPromotion whenever the code is empty.
            codeDiscount = "";
            discountPromotion = 0;

            textViewPromotionName.setText("");
            textViewPromotionName.setVisibility(View.GONE);
            containerDiscount.setVisibility(View.GONE);
        }

        countTotal();
    }

    /**
     * Loads every cart row without a filter to find which stock locations the cart uses; the site
     * dialog is then built from these locations.
     */
    private void getSitesFromCart() {
        LocalSQLDatabase localSQLDatabase = LocalSQLDatabase.getInstance(this);
        ArrayList<ContentValues> listCart = localSQLDatabase.loadAllData(
                "cart",
                new String[] {
                        "id",
                        "type",
                        "active",
                        "new",
                        "name",
                        "string_json",
                        "image_url",
                        "alias",
                        "note",
                        "inventory",
                        "consignment",
                        "serial",
                        "serial_date_start",
                        "serial_length",
                        "batch",
                        "item_group",
                        "unit_base",
                        "unit_purchase",
                        "base_conversion_purchase",
                        "currency_purchase",
                        "price_purchase",
                        "discount_purchase",
                        "unit_sale",
                        "base_conversion_sale",
                        "currency_sale",
                        "price_sale",
                        "discount_sale",
                        "id_user",
                        "user_name",
                        "tax",
                        "other_1",
                        "other_2",
                        "other_3",
                        "other_4",
                        "other_5",
                        "site_all",
                        "location",
                        "location_id",
                        "length",
                        "width",
                        "height",
                        "weight",
                        "sync",
                        "parent",
                        "execution",
                        "execution_temporary",
                        "execution_column",
                        "principal",
                        "discount",
                        "active_online",
                        "item_group_online",
                        "brand",
                        "specification",
                        "created_user",
                        "created_time",
                        "modified_user",
                        "modified_time",
                        "category_1",
                        "category_1_value",
                        "category_2",
                        "category_2_value",
                        "note_complete",
                        "keyword",
                        "code",
                        "stock",
                        "unit_system",
                        "base_conversion_system",
                        "currency_system",
                        "price_system",
                        "discount_system",
                        "code_discount",
                        "id_discount",
                        "discount_date_start",
                        "discount_date_end",
                        "note_discount",
                        "type_discount",
                        "quantity_discount",
                        "amount_discount",
                        "quantity"
                },
                "",
                new String[] {},
                "",
                "",
                "",
                ""
        );

        Log.wtf(getClass().getName(), "Items from SQLite: " + listCart);

        View elementStockParent = findViewById(R.id.container_stock_parent);

        try {
            // jsonSite is replaced on every call, which drops any earlier "site_selected".
            jsonSite = new JSONObject();
            if (listCart.size() > 0) {
                JSONObject jsonSiteId = new JSONObject();
                JSONArray jsonSites = new JSONArray();
                // jsonSiteId works as a seen-set keyed by location_id, so only the first row of
                // each location contributes its "location" JSON; rows at A, B, A give two sites, A
                // and B, in that order.
                for (ContentValues item : listCart) {
                    String locationId = item.getAsString("location_id");

                    if (!Json.validateJsonObject(jsonSiteId, locationId)) {
                        JSONObject jsonLocation = new JSONObject();
                        try {
                            // A row whose "location" text does not parse still adds an empty
                            // object, so that location id keeps a place in the list.
                            jsonLocation = new JSONObject(item.getAsString("location"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        jsonSiteId.put(locationId, "");
                        jsonSites.put(jsonLocation);
                    }
                }

                {
                    jsonSite.put("site_parsed", jsonSites);
                }

                elementStockParent.setVisibility(View.VISIBLE);
                // With rows present the user must pick a site; the dialog's submit callback is
                // what loads the rows through getProductsFromCart.
                openSiteChangeDialog();
            } else {
                elementStockParent.setVisibility(View.GONE);
            }

            // items is still null at this point, so the empty-cart view stays visible until a site
            // is chosen and its rows are loaded.
            validateItems();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches between the empty-cart placeholder and the product list, shipping block and footer,
     * based on whether items holds rows.
     */
    private void validateItems() {
        if (items != null && items.size() > 0) {
            containerProductEmpty.setVisibility(View.GONE);

            containerProduct.setVisibility(View.VISIBLE);
            containerShipping.setVisibility(View.VISIBLE);
            containerFooter.setVisibility(View.VISIBLE);
        } else {
            containerProductEmpty.setVisibility(View.VISIBLE);

            containerProduct.setVisibility(View.GONE);
            // Removing the row views also makes the view-count check in countTotal fail, so the
            // totals drop to zero for an empty cart.
            containerProduct.removeAllViews();
            containerShipping.setVisibility(View.GONE);
            containerFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the site picker built from jsonSite's "site_parsed". Only a "submit" with a non-null
     * param acts: a "site" entry is stored as the selected site's JSON string, then the label and
     * the rows are refreshed. A submit without "site" reloads with the earlier selection.
     */
    private void openSiteChangeDialog() throws JSONException {
        com.miritix.ecommerce.utilities.dialog.Item.showSiteSelectDialog(
                this,
                jsonSite,
                new com.miritix.ecommerce.utilities.dialog.Item.ItemActionListener() {
                    @Override
                    public void onItemActionClick(String type, JSONObject param) {
                        try {
                            if (type.equals("submit") && param != null) {
                                if (Json.validateJsonObject(param, "site")) {
                                    // The "site" value is a Common object placed in the JSON by
                                    // the dialog; its string JSON is what the queries later read
                                    // "site_id" from.
                                    Common commonSite = (Common) param.get("site");

                                    jsonSite.put("site_selected", commonSite.getStringJson());
                                }

                                validateCurrentUserSite();
                                getProductsFromCart();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onItemClick(JSONObject jsonSite) {

                    }

                    @Override
                    public void onImageClick(JSONObject jsonSite) {

                    }
                }
        );
    }

    /**
     * Shows the selected site's "site_name" after a prefix, or a resource text when no site is
     * selected or stock is hidden.
     */
    private void validateCurrentUserSite() throws JSONException {
        String jsonObjectString = jsonSite != null ? Json.getJsonString(jsonSite, "site_selected") : "";

        if (!jsonObjectString.equals("")) {
            JSONObject jsonSiteName = new JSONObject(jsonObjectString);
            String strCurrentUserSiteLabel = getString(R.string.item_stock_current_user_site_pre_label) + " " + Json.getJsonString(jsonSiteName, "site_name");
            textViewCurrentUserSite.setText(strCurrentUserSiteLabel);
        } else {
            textViewCurrentUserSite.setText(R.string.item_stock_current_user_site_empty_label);
        }
    }

    /**
     * Loads the cart rows, filtered by the selected site when jsonSite is set, into items. Rows
     * are built off the UI thread and attached on it, after which validateItems and countTotal
     * run; an empty result refreshes the site label, the empty view and the totals directly.
     */
    private void getProductsFromCart() {
        LocalSQLDatabase localSQLDatabase = LocalSQLDatabase.getInstance(this);

        String cond = "";
        List<String> condArgs = new ArrayList<>();

        // Site
        if (jsonSite != null) {
            try {
                // A failure to read "site_selected" is only logged and the query then runs without
                // the location filter.
                JSONObject siteJson = new JSONObject(Json.getJsonObject(jsonSite, "site_selected").toString());
                // Only one condition is built here, so the result is " location_id = ? " with the
                // site id as its single argument.
                cond += (cond.equals("") ? "" : " and ") + " location_id = ? ";
                condArgs.add(Json.getJsonString(siteJson, "site_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.wtf(Cart.class.getName(), "Conds: " + cond + ", " + condArgs);

        ArrayList<ContentValues> listItems = localSQLDatabase.loadAllData(
                "cart",
                new String[] {
                        "id",
                        "type",
                        "active",
                        "new",
                        "name",
                        "string_json",
                        "image_url",
                        "alias",
                        "note",
                        "inventory",
                        "consignment",
                        "serial",
                        "serial_date_start",
                        "serial_length",
                        "batch",
                        "item_group",
                        "unit_base",
                        "unit_purchase",
                        "base_conversion_purchase",
                        "currency_purchase",
                        "price_purchase",
                        "discount_purchase",
                        "unit_sale",
                        "base_conversion_sale",
                        "currency_sale",
                        "price_sale",
                        "discount_sale",
                        "id_user",
                        "user_name",
                        "tax",
                        "other_1",
                        "other_2",
                        "other_3",
                        "other_4",
                        "other_5",
                        "site_all",
                        "location_id",
                        "location",
                        "length",
                        "width",
                        "height",
                        "weight",
                        "sync",
                        "parent",
                        "execution",
                        "execution_temporary",
                        "execution_column",
                        "principal",
                        "discount",
                        "active_online",
                        "item_group_online",
                        "brand",
                        "specification",
                        "created_user",
                        "created_time",
                        "modified_user",
                        "modified_time",
                        "category_1",
                        "category_1_value",
                        "category_2",
                        "category_2_value",
                        "note_complete",
                        "keyword",
                        "code",
                        "stock",
                        "unit_system",
                        "base_conversion_system",
                        "currency_system",
                        "price_system",
                        "discount_system",
                        "code_discount",
                        "id_discount",
                        "discount_date_start",
                        "discount_date_end",
                        "note_discount",
                        "type_discount",
                        "quantity_discount",
                        "amount_discount",
                        "quantity"
                },
                cond,
                condArgs.toArray(new String[] {}),
                "",
                "",
                "",
                ""
        );

        Log.wtf(getClass().getName(), "Items from SQLite: " + listItems);

        // items and listItems are the same list, so the price and discount values written into
        // listItems during validation below are also seen by countTotal and submitTransaction.
        items = listItems;
        if (listItems.size() > 0) {
            // The task runs on AsyncTask.THREAD_POOL_EXECUTOR; views are created on it but
            // attached to the screen only inside the runOnUiThread block at its end.
            super.addThread(new AsyncTaskProcess.TaskProcess() {
                @Override
                public void process(AsyncTaskProcess task) {
                    JSONObject jsonStructure;
                    try {
                        AppSharedPreferences prefs = AppSharedPreferences.getInstance();
                        jsonStructure = new JSONObject(
                                prefs.get(
                                        "application_structure",
                                        "{}"
                                )
                        );

                        // Same design lookup as initDesign, repeated here because this task needs
                        // the item-level keys from the same "other" and "colour" objects.
                        JSONObject jsonDesign = jsonStructure;
                        if (Json.validateJsonObject(jsonStructure, "data")) {
                            jsonDesign = null;
                            JSONArray jsonArrayStructure = jsonStructure.getJSONArray("data");
                            for (int i = 0; i < jsonArrayStructure.length(); i++) {
                                JSONObject jsonObjectStructure = jsonArrayStructure.getJSONObject(i);
                                String strLocation = Json.getJsonString(jsonObjectStructure, "location").toLowerCase();
                                String strType = Json.getJsonString(jsonObjectStructure, "type").toLowerCase();
                                String strCode = Json.getJsonString(jsonObjectStructure, "design_code").toLowerCase();

                                if (
                                        strLocation.equals("cart") &&
                                                strType.equals("container") &&
                                                strCode.equals("")
                                ) {
                                    jsonDesign = jsonObjectStructure;
                                    break;
                                }
                            }
                        }

                        JSONObject jsonDesignOther = null;
                        {
                            String strOther = Json.getJsonString(jsonDesign, "other");

                            try {
                                jsonDesignOther = new JSONObject(strOther);
                            } catch (JSONException e) {
                                jsonDesignOther = new JSONObject();
                            }
                        }

                        JSONObject jsonDesignColour = null;
                        {
                            String strColour = Json.getJsonString(jsonDesign, "colour");

                            try {
                                jsonDesignColour = new JSONObject(strColour);
                            } catch (JSONException e) {
                                jsonDesignColour = new JSONObject();
                            }
                        }

                        // productValidationJSONData holds the "data" of a validation response, and
                        // its own "data" object is read as a map from product id to corrected
                        // values. Without a stored validation every row takes the normal branch.
                        JSONObject productValidationJson = null;
                        {
                            productValidationJson = new JSONObject();
                            if (productValidationJSONData != null && !productValidationJSONData.equals("")) {
                                JSONObject productValidationJsonTemp = new JSONObject(productValidationJSONData);
                                productValidationJson = new JSONObject(
                                        Json.getJsonObject(productValidationJsonTemp, "data").toString()
                                );
                            }
                        }

                        LinearLayout containerParent = new LinearLayout(Cart.this);
                        containerParent.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        ));
                        containerParent.setOrientation(LinearLayout.VERTICAL);

                        // item_width is given in dp and converted to pixels here, so "80" becomes
                        // 80dp in px; a missing or non-numeric value stays 0.
                        int itemImageWidth = 0;
                        {
                            {
                                String strWidth = Json.getJsonString(jsonDesignOther, "item_width");
                                if (!strWidth.equals("")) {
                                    try {
                                        itemImageWidth = Integer.parseInt(strWidth);
                                    } catch (NumberFormatException e) { }
                                }
                            }

                            itemImageWidth = Other.dp_to_px(
                                    Cart.this,
                                    itemImageWidth
                            );
                        }

                        int itemImageHeight;
                        {
                            itemImageHeight = 0;
                            {
                                // item_height is used as the given integer without a dp
                                // conversion, and a missing value falls back to the converted
                                // width below.
                                String strHeight = Json.getJsonString(jsonDesignOther, "item_height");
                                if (!strHeight.equals("")) {
                                    try {
                                        itemImageHeight = Integer.parseInt(strHeight);
                                    } catch (NumberFormatException e) { }
                                }
                            }
                        }

                        if (itemImageHeight == 0) {
                            itemImageHeight = itemImageWidth;
                        }

                        // Empty colour strings mean keep the row layout's default; each is checked
                        // before being applied.
                        String ItemContainerColour;
                        String ItemNameFontColour;
                        String ItemNoteFontColour;
                        String ItemQuantityFontColour;
                        String ItemQuantityStrokeColour;
                        String ItemWeightFontColour;
                        String ItemValidationFontColour;
                        String ItemPriceFontColour;
                        String ItemPriceDiscountFontColour;
                        String ItemPriceDiscountDescriptionFontColour;

                        String strDiscountMode;
                        String strImageScaleType;
                        String strResellerPriceLabel, strUserPriceLabel;
                        {
                            Log.wtf(Cart.class.getName(), "container design: " + jsonDesignColour);

                            ItemContainerColour = Json.getJsonString(jsonDesignColour, "container_item");
                            ItemNameFontColour = Json.getJsonString(jsonDesignColour, "font_item_name");
                            ItemNoteFontColour = Json.getJsonString(jsonDesignColour, "font_item_note");
                            ItemQuantityFontColour = Json.getJsonString(jsonDesignColour, "font_item_quantity");
                            ItemQuantityStrokeColour = Json.getJsonString(jsonDesignColour, "input_box_stroke_item_quantity");
                            ItemWeightFontColour = Json.getJsonString(jsonDesignColour, "font_item_weight");
                            ItemValidationFontColour = Json.getJsonString(jsonDesignColour, "font_item_validation");
                            ItemPriceFontColour = Json.getJsonString(jsonDesignColour, "font_item_price");
                            ItemPriceDiscountFontColour = Json.getJsonString(jsonDesignColour, "font_item_price_discount");
                            ItemPriceDiscountDescriptionFontColour = Json.getJsonString(jsonDesignColour, "font_item_price_discount_description");

                            strDiscountMode = Json.getJsonString(jsonDesignOther, "item_discount_mode");
                            strImageScaleType = Json.getJsonString(jsonDesignOther, "item_scale_type");
                            // Price labels fall back to string resources when the design gives no
                            // text.
                            strResellerPriceLabel = Json.getJsonString(jsonDesignOther, "text_price_reseller");
                            if (strResellerPriceLabel.equals("")) {
                                strResellerPriceLabel = getResources().getString(R.string.front_product_reseller_price_label);
                            }
                            strUserPriceLabel = Json.getJsonString(jsonDesignOther, "text_price_user");
                            if (strUserPriceLabel.equals("")) {
                                strUserPriceLabel = getResources().getString(R.string.front_product_user_price_label);
                            }
                        }

                        // Font Size
                        float FontItemNameSize;
                        float FontItemNoteSize;
                        float FontItemQuantitySize;
                        float FontItemWeightSize;
                        float FontItemValidationSize;
                        float FontItemPriceSize;
                        float FontItemPriceDiscountSize;
                        float FontItemPriceDiscountDescriptionSize;
                        {
                            // Each row size starts at 0 and is applied only when positive, so a
                            // missing or non-numeric key keeps the layout size.
                            FontItemNameSize = 0;
                            {
                                String strFontSize = Json.getJsonString(jsonDesignOther, "font_item_name_size");
                                if (!strFontSize.equals("")) {
                                    try {
                                        FontItemNameSize = Float.parseFloat(strFontSize);
                                    } catch (NumberFormatException e) { }
                                }
                            }

                            FontItemNoteSize = 0;
                            {
                                String strFontSize = Json.getJsonString(jsonDesignOther, "font_item_note_size");
                                if (!strFontSize.equals("")) {
                                    try {
                                        FontItemNoteSize = Float.parseFloat(strFontSize);
                                    } catch (NumberFormatException e) { }
                                }
                            }

                            FontItemQuantitySize = 0;
                            {
                                String strFontSize = Json.getJsonString(jsonDesignOther, "font_item_quantity_size");
                                if (!strFontSize.equals("")) {
                                    try {
                                        FontItemQuantitySize = Float.parseFloat(strFontSize);
                                    } catch (NumberFormatException e) { }
                                }
                            }

                            FontItemWeightSize = 0;
                            {
                                String strFontSize = Json.getJsonString(jsonDesignOther, "font_item_weight_size");
                                if (!strFontSize.equals("")) {
                                    try {
                                        FontItemWeightSize = Float.parseFloat(strFontSize);
                                    } catch (NumberFormatException e) { }
                                }
                            }

                            FontItemValidationSize = 0;
                            {
                                String strFontSize = Json.getJsonString(jsonDesignOther, "font_item_validation_size");
                                if (!strFontSize.equals("")) {
                                    try {
                                        FontItemValidationSize = Float.parseFloat(strFontSize);
                                    } catch (NumberFormatException e) { }
                                }
                            }

                            FontItemPriceSize = 0;
                            {
                                String strFontSize = Json.getJsonString(jsonDesignOther, "font_item_price_size");
                                if (!strFontSize.equals("")) {
                                    try {
                                        FontItemPriceSize = Float.parseFloat(strFontSize);
                                    } catch (NumberFormatException e) { }
                                }
                            }

                            FontItemPriceDiscountSize = 0;
                            {
                                String strFontSize = Json.getJsonString(jsonDesignOther, "font_item_price_discount_size");
                                if (!strFontSize.equals("")) {
                                    try {
                                        FontItemPriceDiscountSize = Float.parseFloat(strFontSize);
                                    } catch (NumberFormatException e) { }
                                }
                            }

                            FontItemPriceDiscountDescriptionSize = 0;
                            {
                                String strFontSize = Json.getJsonString(jsonDesignOther, "font_item_price_discount_description_size");
                                if (!strFontSize.equals("")) {
                                    try {
                                        FontItemPriceDiscountDescriptionSize = Float.parseFloat(strFontSize);
                                    } catch (NumberFormatException e) { }
                                }
                            }
                        }

                        for (int i = 0; i < listItems.size(); i++) {
                            ContentValues item = listItems.get(i);
                            // A new row view is inflated for every cart item and collected in
                            // containerParent, which is swapped into containerProduct in one step
                            // at the end.
                            View itemContainer = getLayoutInflater().inflate(R.layout.sub_activity_cart_product, null, false);

                            {
                                // Container Item Colour
                                if (!ItemContainerColour.equals("")) {
                                    itemContainer.setBackgroundColor(
                                            Other.setColourFromHexString(ItemContainerColour)
                                    );
                                }
                            }

                            // The product id is the key for looking up validation data for this
                            // row.
                            final String productId = item.getAsString("id");

                            // Name
                            {
                                TextView textView = itemContainer.findViewById(R.id.textview_name);
                                textView.setText(item.getAsString("name"));

                                // Font Size
                                if (FontItemNameSize > 0) {
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontItemNameSize);
                                }

                                // Colour
                                if (!ItemNameFontColour.equals("")) {
                                    textView.setTextColor(
                                            Other.setColourFromHexString(ItemNameFontColour)
                                    );
                                }
                            }

                            // Note
                            {
                                String note = item.getAsString("note");
                                // The note view is shown only for a non-empty note and hidden
                                // otherwise, since it is the only optional text in the row.
                                if (note != null && !note.equals("")) {
                                    TextView textView = itemContainer.findViewById(R.id.textview_description);
                                    textView.setText(note);
                                    textView.setVisibility(View.VISIBLE);

                                    // Font Size
                                    if (FontItemNoteSize > 0) {
                                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontItemNoteSize);
                                    }

                                    // Colour
                                    if (!ItemNoteFontColour.equals("")) {
                                        textView.setTextColor(
                                                Other.setColourFromHexString(ItemNoteFontColour)
                                        );
                                    }
                                } else {
                                    itemContainer.findViewById(R.id.textview_description).setVisibility(View.GONE);
                                }
                            }

                            // Item Image
                            {
                                String url = item.getAsString("image_url");
                                if (url != null && !url.equals("")) {
                                    // Stored image paths are relative and are prefixed with the
                                    // "url_resource" setting; the helper receives the computed
                                    // pixel size, and its download callback does nothing further.
                                    url = resourceStaticUrl + url;

                                    ImageView itemImage = itemContainer.findViewById(R.id.imageview_image);

                                    Image.getImageLocalOrServer(
                                            Cart.this,
                                            url,
                                            itemImage,
                                            false,
                                            "imagesproduct",
                                            itemImageWidth,
                                            itemImageHeight,
                                            false,
                                            new Http.AfterDownloadImage() {
                                                @Override
                                                public void afterDownload(Bitmap bitmap) {
                                                }
                                            }
                                    );

                                    // Width and height are set only when positive, so a size of 0
                                    // keeps the layout's own dimensions.
                                    if (itemImageWidth > 0) {
                                        itemImage.getLayoutParams().width = itemImageWidth;
                                    }
                                    if (itemImageHeight > 0) {
                                        itemImage.getLayoutParams().height = itemImageHeight;
                                    }
                                    if (!strImageScaleType.equals("")) {
                                        com.miritix.ecommerce.utilities.view.ImageView.setScaleType(itemImage, strImageScaleType);
                                    }
                                }
                            }

                            // Remove
                            {
                                itemContainer.findViewById(R.id.imageview_remove).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Removal goes through a confirmation dialog in
                                            // removeItem; nothing is deleted until the user
                                            // confirms.
                                            removeItem(item);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            final EditText editTextQuantity = itemContainer.findViewById(R.id.edittext_quantity);
                            {
                                // The watcher is attached before the initial setText below, so
                                // filling the field also queues, for each row, a write of its
                                // stored quantity and a recount of the totals.
                                editTextQuantity.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        // Posting to the UI thread is needed because the first
                                        // trigger comes from the background task that builds the
                                        // rows.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                {
                                                    double qty = 0;
                                                    {
                                                        try {
                                                            qty = Double.parseDouble(editTextQuantity.getText().toString());
                                                        } catch (NumberFormatException e) { }
                                                    }

                                                    try {
                                                        // An empty, non-numeric or non-positive entry
                                                        // becomes 1 and is written back into the field; that
                                                        // setText fires the watcher again with "1", so
                                                        // clearing the field stores quantity 1.
                                                        if (qty <= 0) {
                                                            qty = 1;
                                                            editTextQuantity.setText(Integer.toString((int) qty));
                                                        }

                                                        // Writes the new quantity to SQLite and to the
                                                        // in-memory item, so the recount that follows uses
                                                        // it.
                                                        updateItemInCart(item.getAsString("id"), qty);
                                                        countTotal();
                                                    } catch (NumberFormatException e) { }
                                                }
                                            }
                                        });
                                    }
                                });

                                {
                                    int txtColour = Other.setColourFromHexString(ItemQuantityFontColour);
                                    int strokeColour = Other.setColourFromHexString(ItemQuantityStrokeColour);
                                    // The text colour goes in the hint slot and 0 in the font
                                    // colour slot of Design.setDesignEditTextProperties.
                                    Design.setDesignEditTextProperties(editTextQuantity, 0, strokeColour, txtColour, FontItemQuantitySize);
                                }

                                double qty = 0;
                                {
                                    try {
                                        qty = item.getAsDouble("quantity");
                                    } catch (NumberFormatException e) { }
                                }

                                // The stored quantity is shown truncated to an int, e.g. 2.5
                                // displays as "2", and the watcher then stores 2.
                                editTextQuantity.setText(Integer.toString((int) qty));
                            }

                            // Weight
                            {
                                // The "weight" column is read in grams and shown in kilograms per
                                // sale unit: 250 gives 0.25 and 0 gives 0.1, the same minimum
                                // countTotal uses; a non-numeric weight hides the label.
                                try {
                                    double weightKg = 0;
                                    {
                                        String strWeightInGram = item.getAsString("weight");
                                        double d = Double.parseDouble(strWeightInGram);

                                        if (d == 0) {
                                            weightKg = 0.1;
                                        } else {
                                            weightKg = d / 1000;
                                        }
                                    }

                                    TextView textView = itemContainer.findViewById(R.id.textview_weight);
                                    // Displays the weight with "." and "," as the separator
                                    // arguments, followed by the weight unit label and the row's
                                    // sale unit.
                                    textView.setText(
                                            new StringBuilder()
                                                    .append(Text.convertToStringDecimal(weightKg, ".", ","))
                                                    .append(" ")
                                                    .append(getString(R.string.item_cart_default_weight_unit_label))
                                                    .append(" / ")
                                                    .append(item.getAsString("unit_sale"))
                                                    .toString()
                                    );
                                    textView.setVisibility(View.VISIBLE);

                                    // Font Size
                                    if (FontItemWeightSize > 0) {
                                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontItemWeightSize);
                                    }

                                    // Colour
                                    if (!ItemWeightFontColour.equals("")) {
                                        textView.setTextColor(
                                                Other.setColourFromHexString(ItemWeightFontColour)
                                        );
                                    }
                                } catch (NumberFormatException e) {
                                    itemContainer.findViewById(R.id.textview_weight).setVisibility(View.GONE);
                                }
                            }

                            // Subtract / Add
                            {
                                itemContainer.findViewById(R.id.imageview_subtract).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            double qty = 0;
                                            {
                                                try {
                                                    qty = Double.parseDouble(editTextQuantity.getText().toString());
                                                } catch (NumberFormatException e) { }
                                            }

                                            // Subtract lowers the field by one. Reaching 0 opens
                                            // the remove confirmation and sets the field back to
                                            // 1, so from 1 the row keeps quantity 1 unless removal
                                            // is confirmed.
                                            qty = qty - 1;

                                            if (qty <= 0) {
                                                removeItem(item);
                                                qty = 1;
                                            }

                                            editTextQuantity.setText(Integer.toString((int) qty));
                                            updateItemInCart(item.getAsString("id"), qty);

                                            countTotal();
                                        } catch (JSONException e) {
                                        }
                                    }
                                });

                                itemContainer.findViewById(R.id.imageview_add).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        double qty = 0;
                                        {
                                            try {
                                                // Add works from the field's text; an unparsable
                                                // field gives 0, which the quantity watcher then
                                                // turns into 1.
                                                qty = Double.parseDouble(editTextQuantity.getText().toString()) + 1;
                                            } catch (NumberFormatException e) { }
                                        }

                                        editTextQuantity.setText(Integer.toString((int) qty));
                                        updateItemInCart(item.getAsString("id"), qty);
                                        countTotal();
                                    }
                                });
                            }

                            TextView textViewItemWarning;
                            {
                                // The warning view is styled for every row but made visible only
                                // in the validation branch below.
                                textViewItemWarning = itemContainer.findViewById(R.id.textview_warning_item);
                                {
                                    // Font Size
                                    if (FontItemValidationSize > 0) {
                                        textViewItemWarning.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontItemValidationSize);
                                    }

                                    // Colour
                                    if (!ItemValidationFontColour.equals("")) {
                                        textViewItemWarning.setTextColor(
                                                Other.setColourFromHexString(ItemValidationFontColour)
                                        );
                                    }
                                }
                            }

                            TextView textViewPrice, textViewPriceDiscount, textViewDiscountDescription;
                            {
                                {
                                    textViewPrice = itemContainer.findViewById(R.id.textview_price);
                                    {
                                        // Font Size
                                        if (FontItemPriceSize > 0) {
                                            textViewPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontItemPriceSize);
                                        }

                                        // Colour
                                        if (!ItemPriceFontColour.equals("")) {
                                            textViewPrice.setTextColor(
                                                    Other.setColourFromHexString(ItemPriceFontColour)
                                            );
                                        }
                                    }
                                }

                                {
                                    textViewPriceDiscount = itemContainer.findViewById(R.id.textview_price_discount);
                                    {
                                        // Font Size
                                        if (FontItemPriceDiscountSize > 0) {
                                            textViewPriceDiscount.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontItemPriceDiscountSize);
                                        }

                                        // Colour
                                        if (!ItemPriceDiscountFontColour.equals("")) {
                                            textViewPriceDiscount.setTextColor(
                                                    Other.setColourFromHexString(ItemPriceDiscountFontColour)
                                            );
                                        }
                                    }
                                }

                                {
                                    textViewDiscountDescription = itemContainer.findViewById(R.id.textview_discount_description);
                                    {
                                        // Font Size
                                        if (FontItemPriceDiscountDescriptionSize > 0) {
                                            textViewDiscountDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontItemPriceDiscountDescriptionSize);
                                        }

                                        // Colour
                                        if (!ItemPriceDiscountDescriptionFontColour.equals("")) {
                                            textViewDiscountDescription.setTextColor(
                                                    Other.setColourFromHexString(ItemPriceDiscountDescriptionFontColour)
                                            );
                                        }
                                    }
                                }
                            }

                            // Validation
                            if (Json.validateJsonObject(productValidationJson, productId)) {
                                // The server reported this product when the order was submitted:
                                // its corrected price replaces price_sale in memory with
                                // price_system set to 0, so countTotal and submitTransaction use
                                // it; the row turns orange with a warning. A corrected price of
                                // "12000" gives price_sale 12000.
                                JSONObject currentValidationJson = new JSONObject(
                                        Json.getJsonObject(productValidationJson, productId).toString()
                                );

                                double priceSale = 0;
                                {
                                    try {
                                        priceSale = Double.parseDouble(Json.getJsonString(currentValidationJson, "price"));

                                        listItems.get(i).put("price_sale", priceSale);

                                        // Zeroing price_system matters because every price lookup
                                        // prefers price_system when it is positive.
                                        listItems.get(i).put("price_system", 0);
                                    } catch (NumberFormatException e) { }
                                }

                                // Price
                                {
                                    if (priceSale > 0) {
                                        textViewPrice.setText(
                                                item.getAsString("currency_sale") + " " + Text.convertToStringDecimal(priceSale, ".", ",")
                                        );
                                        textViewPrice.setVisibility(View.VISIBLE);
                                    }
                                }

                                // Discount
                                {
                                    {
                                        double quantityDiscount = 0;
                                        {
                                            try {
                                                quantityDiscount = Double.parseDouble(Json.getJsonString(currentValidationJson, "quantity_discount"));

                                                // The corrected threshold and discount are also
                                                // stored on the item, so countTotal applies the
                                                // server's values rather than the ones saved in
                                                // SQLite.
                                                listItems.get(i).put("quantity_discount", quantityDiscount);
                                            } catch (NumberFormatException e) { }
                                        }

                                        double discount = 0;
                                        {
                                            try {
                                                discount = Double.parseDouble(Json.getJsonString(currentValidationJson, "amount_discount"));

                                                listItems.get(i).put("amount_discount", discount);

                                                // An amount between 0 and 1 (exclusive) is a
                                                // fraction of the unit price: 0.1 on a price of
                                                // 12000 shows a discount of 1200. Values of 1 or
                                                // more are absolute amounts. The item keeps the raw
                                                // value.
                                                if (discount < 1 && discount > 0) {
                                                    discount = (priceSale * discount);
                                                }
                                            } catch (NumberFormatException e) { }
                                        }

                                        String code = Json.getJsonString(currentValidationJson, "code_discount");

                                        listItems.get(i).put("code_discount", code);

                                        if (discount > 0) {
                                            textViewPriceDiscount.setText(
                                                    getString(R.string.item_cart_discount_label) + ": " + item.getAsString("currency_sale") + " " + Text.convertToStringDecimal(discount, ".", ",")
                                            );
                                            // The description shows the quantity threshold as an
                                            // integer followed by the sale unit, e.g. the prefix
                                            // label, then 3, then the row's unit.
                                            textViewDiscountDescription.setText(
                                                    discountDescriptionLabel + " " + (int) quantityDiscount + " " + item.getAsString("unit_sale")
                                            );
                                            textViewDiscountDescription.setVisibility(View.VISIBLE);
                                            textViewPriceDiscount.setVisibility(View.VISIBLE);
                                        } else {
                                            itemContainer.findViewById(R.id.textview_price_discount).setVisibility(View.GONE);
                                            itemContainer.findViewById(R.id.textview_discount_description).setVisibility(View.GONE);
                                        }
                                    }
                                }

                                itemContainer.setBackgroundColor(ContextCompat.getColor(Cart.this, R.color.orange));
                                textViewItemWarning.setText(getString(R.string.item_cart_warning_item_validation));
                                textViewItemWarning.setVisibility(View.VISIBLE);
                            } else {
                                // Rows without validation data show price_system when positive,
                                // otherwise price_sale; the same order is used by countTotal and
                                // submitTransaction.
                                double priceSale = 0;

                                // Price
                                {
                                    {
                                        {
                                            Log.wtf(Cart.class.getName(), "Item Value: " + item);
                                            try {
                                                priceSale = Double.parseDouble(item.getAsString("price_system"));
                                            } catch (NumberFormatException e) { }
                                            if (priceSale <= 0) {
                                                try {
                                                    priceSale = Double.parseDouble(item.getAsString("price_sale"));
                                                } catch (NumberFormatException e) { }
                                            }
                                        }

                                        if (priceSale > 0) {
                                            textViewPrice.setText(
                                                    item.getAsString("currency_sale") + " " + Text.convertToStringDecimal(priceSale, ".", ",")
                                            );
                                            textViewPrice.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }

                                // Discount
                                {
                                    {
                                        double quantityDiscount = 0;

                                        {
                                            try {
                                                quantityDiscount = Double.parseDouble(item.getAsString("quantity_discount"));
                                            } catch (NumberFormatException e) { }
                                        }

                                        double discount = 0;
                                        {
                                            try {
                                                // Same fraction rule as the validation branch: 0.25
                                                // on a price of 8000 is shown as 2000.
                                                discount = Double.parseDouble(item.getAsString("amount_discount"));
                                                if (discount < 1 && discount > 0) {
                                                    discount = (priceSale * discount);
                                                }
                                            } catch (NumberFormatException e) {
                                            }
                                        }

                                        item.getAsString("code_discount");

                                        if (discount > 0) {
                                            textViewPriceDiscount.setText(
                                                    getString(R.string.item_cart_discount_label) + ": " + item.getAsString("currency_sale") + " " + Text.convertToStringDecimal(discount, ".", ",")
                                            );
                                            textViewDiscountDescription.setText(
                                                    discountDescriptionLabel + " " + (int) quantityDiscount + " " + item.getAsString("unit_sale")
                                            );
                                            textViewDiscountDescription.setVisibility(View.VISIBLE);
                                            textViewPriceDiscount.setVisibility(View.VISIBLE);
                                        } else {
                                            itemContainer.findViewById(R.id.textview_price_discount).setVisibility(View.GONE);
                                            itemContainer.findViewById(R.id.textview_discount_description).setVisibility(View.GONE);
                                        }
                                    }
                                }

                                // The transparent background and hidden warning reset any
                                // highlight left from an earlier validation pass.
                                itemContainer.setBackgroundColor(ContextCompat.getColor(Cart.this, R.color.transparent));
                                textViewItemWarning.setVisibility(View.GONE);
                            }

                            containerParent.addView(itemContainer);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The whole list is replaced at once; containerProduct then has
                                // exactly one child, the wrapper, which is the shape countTotal
                                // checks for.
                                containerProduct.removeAllViews();
                                containerProduct.addView(containerParent);

                                Log.wtf(Cart.class.getName(), "Container Product size: " + containerProduct.getChildCount());

                                // validateItems and countTotal run only after the new rows are
                                // attached, so the totals match what is shown.
                                validateItems();
                                countTotal();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // With no rows there is no background work, so the site label, empty view and zero
            // totals are updated directly.
            try {
                validateCurrentUserSite();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            validateItems();
            countTotal();
        }
    }

    /**
     * Recalculates subtotal, tax, grand total and weight from items and shows them. Calculation
     * happens only while containerProduct holds the single wrapper with at least one row;
     * otherwise all four stay 0. Each item contributes (unit price minus item discount) times
     * quantity to a taxed or untaxed subtotal, and the tax mode then decides how tax and the
     * promotion combine.
     */
    private void countTotal() {
        String tag = getClass().getName();
        Log.wtf(tag, "count");

        double subTotal = 0;
        double taxTotal = 0;
        double grandTotal = 0;
        double weightTotal = 0;

        if (containerProduct.getChildCount() == 1 && ((LinearLayout)containerProduct.getChildAt(0)).getChildCount() > 0) {
            int iTaxType = 0;
            {
                try {
                    // The tax mode and rate come from settings; a value that is not a number
                    // counts as 0, meaning no tax.
                    iTaxType = Integer.parseInt(taxType);
                } catch (NumberFormatException e) {
                }
            }

            double dTax = 0;
            {
                try {
                    dTax = Double.parseDouble(tax);
                } catch (NumberFormatException e) {
                }
            }

            double subTotalWithTax = 0;
            double subTotalWithoutTax = 0;

            for (int i = 0; i < items.size(); i++) {
                ContentValues item = items.get(i);

                double unitPrice = 0;
                {
                    try {
                        // Unit price prefers a positive price_system and falls back to price_sale,
                        // the same rule used for display and submission.
                        unitPrice = Double.parseDouble(item.getAsString("price_system"));
                    } catch (NumberFormatException e) {
                    }
                    if (unitPrice <= 0) {
                        try {
                            unitPrice = Double.parseDouble(item.getAsString("price_sale"));
                        } catch (NumberFormatException e) {
                        }
                    }
                }

                double qty = 0;
                {
                    try {
                        qty = Double.parseDouble(item.getAsString("quantity"));
                    } catch (NumberFormatException e) {
                    }
                }

                double quantityDiscount = 0;
                {
                    try {
                        quantityDiscount = Double.parseDouble(item.getAsString("quantity_discount"));
                    } catch (NumberFormatException e) {
                    }
                }

                double itemDiscount;

                // A discount with a code needs the quantity threshold: with a code,
                // quantity_discount 5 and quantity 3 the item discount is 0, while quantity 5 gets
                // the full discount. Without a code the amount always applies, and a fraction
                // below 1 is multiplied by the unit price.
                if (!item.getAsString("code_discount").equals("") && qty < quantityDiscount) {
                    itemDiscount = 0;
                } else {
                    {
                        try {
                            itemDiscount = Double.parseDouble(item.getAsString("amount_discount"));

                            if (itemDiscount < 1 && itemDiscount > 0) {
                                itemDiscount = unitPrice * itemDiscount;
                            }
                        } catch (NumberFormatException e) {
                            itemDiscount = 0;
                        }
                    }
                }

                // Rows with an empty id_discount have their discount metadata cleared in memory
                // and in SQLite through clearItemDiscount; amount_discount is not among the
                // cleared fields.
                if (!item.getAsString("id_discount").equals("")) {
                    Date dateStart = com.miritix.ecommerce.utilities.common.Date
                            .getDateFromString(
                                    item.getAsString("discount_date_start"),
                                    "yyyy-MM-dd HH:mm:ss"
                            );
                    Date dateEnd = com.miritix.ecommerce.utilities.common.Date
                            .getDateFromString(
                                    item.getAsString("discount_date_end"),
                                    "yyyy-MM-dd HH:mm:ss"
                            );
                    Date dateNow = Calendar.getInstance().getTime();
                    {
                        Log.wtf(getClass().getName(),
                                "Discount check: " + item.getAsString("name") + ", " +
                                        (dateStart != null ? dateStart.getTime() : "-") + ", " +
                                        (dateEnd != null ? dateEnd.getTime() : "-") + ", " +
                                        dateNow.getTime() + ""
                        );
                    }
                } else {
                    clearItemDiscount(i);
                }

                double itemTax = 0;
                {
                    try {
                        // An item tax that is not a number counts as 0, which puts the item in the
                        // untaxed subtotal.
                        itemTax = Double.parseDouble(item.getAsString("tax"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Weight starts at 0.1 kg, so an item with zero or unparsable weight still adds
                // weight; 500 grams gives 0.5 kg.
                double weightPerItemInKg = 0.1;
                {
                    try {
                        double d = Double.parseDouble(item.getAsString("weight"));
                        if (d != 0) {
                            weightPerItemInKg = d / 1000;   // To KG
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                Log.wtf(getClass().getName(), "Item tax (" + item.getAsString("id") + "): " + iTaxType +", " + itemTax);

                // An item goes into the taxed subtotal only when both its own tax value and the
                // tax mode are non-zero; e.g. price 10000, discount 0.1 (1000) and quantity 2 add
                // 18000.
                if (itemTax != 0 && iTaxType != 0) {
                    subTotalWithTax = subTotalWithTax + ((unitPrice - itemDiscount) * qty);
                } else {
                    subTotalWithoutTax = subTotalWithoutTax + ((unitPrice - itemDiscount) * qty);
                }

                // Weight is summed per unit of quantity, so 0.5 kg times 3 adds 1.5 kg to the
                // total.
                weightTotal = weightTotal + (weightPerItemInKg * qty);
            }

            double discountPromotion;
            {
                // The promotion is counted and shown only while a valid code is stored; otherwise
                // it is 0 and its label is hidden.
                if (codeDiscount != null && !codeDiscount.equals("")) {
                    discountPromotion = this.discountPromotion;

                    textViewDiscount.setText(Text.convertToStringDecimal(discountPromotion, ".", ","));

                    textViewDiscount.setVisibility(View.VISIBLE);
                } else {
                    discountPromotion = 0;

                    textViewDiscount.setVisibility(View.GONE);
                }
            }

            Log.wtf(getClass().getName(), "Pre Values: " + iTaxType + ", " + dTax + ", " + subTotalWithTax + ", " + subTotalWithoutTax);

            // Mode 2 treats tax as already inside the taxed prices: with rate 10, a taxed subtotal
            // of 110000 and no promotion, the tax is 110000 × 10 / 110 = 10000 and the grand total
            // stays 110000.
            if (iTaxType == 2) {
                subTotal = (subTotalWithTax + subTotalWithoutTax);
                taxTotal = (((subTotalWithTax - discountPromotion) * dTax) / (dTax + 100));
                grandTotal = subTotal - discountPromotion;
                subTotalWithoutTax = subTotal;
            } else if (iTaxType == 1) {
                subTotal = (subTotalWithTax + subTotalWithoutTax);
                // Mode 1 adds tax on top: with rate 10 and a taxed subtotal of 100000 the tax is
                // 10000 and the grand total is 110000 minus any promotion.
                taxTotal = (((subTotalWithTax - discountPromotion) * dTax) / 100);
                grandTotal = subTotal + taxTotal - discountPromotion;
                subTotalWithoutTax = subTotal;
            } else {
                // Any other mode has no tax, and the grand total is the subtotal minus the
                // promotion.
                subTotal = subTotalWithTax + subTotalWithoutTax;
                taxTotal = 0;
                grandTotal = subTotal - discountPromotion;
            }

            Log.wtf(getClass().getName(), "Post Values: " + iTaxType + ", " + dTax + ", " + subTotal + ", " + subTotalWithoutTax);
        }

        // Stored for submitTransaction, preSubmitTransaction and callShippingActivity, which read
        // these fields instead of recomputing them.
        transactionSubTotal = subTotal;
        transactionTaxTotal = taxTotal;
        transactionGrandTotal = grandTotal;
        transactionWeightTotal = weightTotal;

        textViewSubTotal.setText(Text.convertToStringDecimal(subTotal, ".", ","));
        textViewTax.setText(Text.convertToStringDecimal(taxTotal, ".", ","));
        textViewGrandTotal.setText(Text.convertToStringDecimal(grandTotal, ".", ","));
        {
            // The total weight label uses the same kilogram unit label as the rows.
            String strTotalWeight = Text.convertToStringDecimal(weightTotal, ".", ",") + " " + getString(R.string.item_cart_default_weight_unit_label);
            textViewWeightTotal.setText(strTotalWeight);
        }
    }

    /**
     * Clears the discount code, id, dates, note, type and quantity threshold of one item and
     * writes the row back to SQLite, matched by product id and, when a site is selected, its
     * location_id.
     */
    private void clearItemDiscount(int index) {
        items.get(index).put("code_discount", "");
        items.get(index).put("id_discount", "");
        items.get(index).put("discount_date_start", "");
        items.get(index).put("discount_date_end", "");
        items.get(index).put("note_discount", "");
        items.get(index).put("type_discount", "");
        items.get(index).put("quantity_discount", "");

        // Update in SQLite
        {
            LocalSQLDatabase localSQLDatabase = LocalSQLDatabase.getInstance(this);

            // values is the same ContentValues as the item, so the full row with the cleared
            // fields is what updateData writes.
            ContentValues values = items.get(index);
            values.put("code_discount", "");
            values.put("id_discount", "");
            values.put("discount_date_start", "");
            values.put("discount_date_end", "");
            values.put("note_discount", "");
            values.put("type_discount", "");
            values.put("quantity_discount", "");

            String conds = "";
            List<String> condArgs = new ArrayList<>();

            // ID Product
            {
                if (items != null && items.get(index) != null) {
                    conds += " id = ? ";
                    condArgs.add(items.get(index).getAsString("id"));
                }
            }

            // Site
            {
                // The site condition keeps the update limited to the row for the selected
                // location, since the same product id can appear once per site.
                String locationId = "";

                if (jsonSite != null) {
                    try {
                        JSONObject json = new JSONObject(Json.getJsonObject(jsonSite, "site_selected").toString());
                        locationId = Json.getJsonString(json, "site_id");

                        if (!locationId.equals("")) {
                            conds += (conds.equals("") ? "" : " and ") + " location_id = ? ";
                            condArgs.add(locationId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Log.wtf(Cart.class.getName(), "Json Site: " + locationId + ", " + condArgs + ", " + jsonSite);
            }

            try {
                localSQLDatabase.updateData("cart", conds, condArgs.toArray(new String[] {}), values, true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets one product's quantity: the matching row's id and quantity are loaded, the new quantity
     * is written back through the same condition, and the first in-memory item with that id is
     * updated. When no row matches, nothing changes.
     */
    private void updateItemInCart(String productId, double qty) {
        try {
            LocalSQLDatabase localSQLDatabase = LocalSQLDatabase.getInstance(this);

            String conds = "";
            List<String> condArgs = new ArrayList<>();

            // ID Product
            {
                conds += " id = ? ";
                condArgs.add(productId);
            }

            // Site
            {
                String locationId = "";

                // Same site filter as clearItemDiscount and removeItem, so all three address the
                // same row.
                if (jsonSite != null) {
                    try {
                        JSONObject json = new JSONObject(Json.getJsonObject(jsonSite, "site_selected").toString());
                        locationId = Json.getJsonString(json, "site_id");

                        if (!locationId.equals("")) {
                            conds += (conds.equals("") ? "" : " and ") + " location_id = ? ";
                            condArgs.add(locationId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Log.wtf(Cart.class.getName(), "Json Site: " + locationId + ", " + condArgs + ", " + jsonSite);
            }

            ArrayList<ContentValues> itemSQLite = localSQLDatabase.loadAllData(
                    "cart",
                    new String[] {
                            "id",
                            "quantity"
                    },
                    conds,
                    condArgs.toArray(new String[] {}),
                    "",
                    "",
                    "",
                    ""
            );

            // Only the first matching row is loaded and written back; the in-memory loop stops at
            // the first item with the same id.
            if (itemSQLite.size() > 0) {
                ContentValues values = itemSQLite.get(0);
                values.put("quantity", qty);

                localSQLDatabase.updateData("cart", conds, condArgs.toArray(new String[] {}), values, true);

                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getAsString("id").equals(productId)) {
                        items.get(i).put("quantity", qty);

                        break;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a JSONObject or a ContentValues row; any other type, or an empty id, does nothing.
     * On confirmation the rows with that id (and the selected site) are deleted and
     * checkStockCondition reloads the cart, which reopens the site dialog when stock is shown.
     */
    private void removeItem(Object item) throws JSONException {
        if (item != null) {
            String idProduct = "";
            String nameProduct = "";

            if (item instanceof JSONObject) {
                idProduct = Json.getJsonString((JSONObject) item, "id");
                nameProduct = Json.getJsonString((JSONObject) item, "name");
            } else if (item instanceof ContentValues) {
                idProduct = ((ContentValues) item).getAsString("id");
                nameProduct = ((ContentValues) item).getAsString("name");
            }

            if (idProduct != null && !idProduct.equals("")) {
                // The confirmation text wraps the product name between a prefix and a suffix
                // resource string.
                String strMessage = getString(R.string.item_cart_clear_cart_prefix_label) + " " + nameProduct + " " + getString(R.string.item_cart_clear_cart_suffix_label);

                final String id = idProduct;
                {
                    // setCancelable(false) means the dialog closes only through its two buttons.
                    AlertDialog dialog = new AlertDialog
                            .Builder(this, R.style.StandartDialogTheme)
                            .setMessage(strMessage)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.main_dialog_bluetooth_ok_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LocalSQLDatabase localSQLDatabase = LocalSQLDatabase.getInstance(Cart.this);

                                    String conds = "";
                                    List<String> condArgs = new ArrayList<>();

                                    // ID Product
                                    {
                                        conds += " id = ? ";
                                        condArgs.add(id);
                                    }

                                    // Site
                                    {
                                        String locationId = "";

                                        if (jsonSite != null) {
                                            try {
                                                JSONObject json = new JSONObject(Json.getJsonObject(jsonSite, "site_selected").toString());
                                                locationId = Json.getJsonString(json, "site_id");

                                                if (!locationId.equals("")) {
                                                    conds += (conds.equals("") ? "" : " and ") + " location_id = ? ";
                                                    condArgs.add(locationId);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        Log.wtf(Cart.class.getName(), "Json Site: " + locationId + ", " + condArgs + ", " + jsonSite);
                                    }

                                    localSQLDatabase.deleteData("cart", conds, condArgs.toArray(new String[] {}), true);

                                    // The full reload rebuilds items, the row views and the totals
                                    // from SQLite after the delete.
                                    checkStockCondition();
                                }
                            })
                            .setNegativeButton(getString(R.string.main_dialog_bluetooth_cancel_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Builds the shipping labels from the Shipping screen's JSON: the "source" text, "province,
     * city" with the address on a second line, and "courier name, cost name". The raw JSON is
     * stored only after every part has parsed, so a malformed result keeps the earlier shipping
     * data.
     */
    private void setShippingData(String jsonData) {
        try {
            JSONObject jsonObjectData = new JSONObject(jsonData);

            String txtSourceCity = Json.getJsonString(jsonObjectData, "source");
            textViewShippingSource.setText(txtSourceCity);

            String txtDestinationCity = Json.getJsonString(new JSONObject(Json.getJsonObject(jsonObjectData, "destination_province").toString()), "name");
            txtDestinationCity += ", " + Json.getJsonString(new JSONObject(Json.getJsonObject(jsonObjectData, "destination_city").toString()), "name");
            txtDestinationCity += "\n" + Json.getJsonString(jsonObjectData, "destination_address");
            textViewShippingDestination.setText(txtDestinationCity);

            String txtShippingCourier = Json.getJsonString(new JSONObject(Json.getJsonObject(jsonObjectData, "courier").toString()), "name") + ", " +
                    Json.getJsonString(new JSONObject(Json.getJsonObject(jsonObjectData, "courier_cost").toString()), "name");
            textViewShippingCourier.setText(txtShippingCourier);

            containerShippingData.setVisibility(View.VISIBLE);

            shippingJSONData = jsonData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks, in order, login, a profile "data" object with the seven required fields, a non-empty
     * cart, a positive total weight, shipping data when delivery type "1" is chosen, and a valid
     * promotion when one was typed. A failing step shows a message, and a missing or unreadable
     * profile logs the user out and closes the screen.
     */
    private void preSubmitTransaction() {
        if (idUser != null && !idUser.equals("")) {
            JSONObject data = jsonProfile;
            try {
                boolean isComplete = false;
                if (Json.validateJsonObject(jsonProfile, "data")) {
                    JSONObject jsonProfileData = new JSONObject(Json.getJsonObject(data, "data")
                            .toString());
                    isComplete = true;
                    {
                        if (Json.getJsonString(jsonProfileData, "id_country")
                                .equals("")
                        ) {
                            isComplete = false;
                        } else if (Json.getJsonString(jsonProfileData, "id_province")
                                .equals("")) {
                            isComplete = false;
                        } else if (Json.getJsonString(jsonProfileData, "id_city")
                                .equals("")) {
                            isComplete = false;
                        } else if (Json.getJsonString(jsonProfileData, "id_district")
                                .equals("")) {
                            isComplete = false;
                        } else if (Json.getJsonString(jsonProfileData, "id_subdistrict")
                                .equals("")) {
                            isComplete = false;
                        } else if (Json.getJsonString(jsonProfileData, "phone")
                                .equals("")) {
                            isComplete = false;
                        } else if (Json.getJsonString(jsonProfileData, "address")
                                .equals("")) {
                            isComplete = false;
                        }
                    }

                    if (isComplete) {
                        // items comes from the last load; after a successful load it is a list,
                        // possibly empty.
                        if (items.size() > 0) {
                            // The weight check uses the last countTotal result; since each unit
                            // counts at least 0.1 kg, it fails only when no positive quantity is
                            // counted.
                            if (transactionWeightTotal > 0) {
                                String deliveryType = "0";
                                {
                                    RadioButton radioButton = radioGroupShippingOption.findViewById(radioGroupShippingOption.getCheckedRadioButtonId());
                                    if (radioButton != null) {
                                        // The tag is read back as a String, the type set for each
                                        // option in initView; a missing tag means delivery type
                                        // "0".
                                        deliveryType = (String) radioButton.getTag();
                                        if (deliveryType == null || deliveryType.equals("")) {
                                            deliveryType = "0";
                                        }
                                    }

                                    // Only delivery type "1" requires a shipping result; the
                                    // method returns before any request when none is stored.
                                    if (deliveryType.equals("1")) {
                                        if (shippingJSONData == null || shippingJSONData.equals("")) {
                                            Toast
                                                    .makeText(this, getString(R.string.item_cart_warning_shipping_empty), Toast.LENGTH_LONG)
                                                    .show();
                                            return;
                                        }
                                    }
                                }

                                // Text in the promotion field without a valid code opens a dialog;
                                // OK submits without a promotion and Cancel keeps the user in the
                                // cart.
                                if (!editTextPromotionId.getText().toString().equals("")) {
                                    if (codeDiscount == null || codeDiscount.equals("")) {
                                        AlertDialog dialog = new AlertDialog
                                                .Builder(this, R.style.StandartDialogTheme)
                                                .setMessage(getString(R.string.item_cart_warning_promotioncode_invalid))
                                                .setCancelable(false)
                                                .setPositiveButton(getString(R.string.main_dialog_bluetooth_ok_label), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        submitTransaction();
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.main_dialog_bluetooth_cancel_label), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .create();
                                        dialog.show();

                                        return;
                                    }
                                }

                                submitTransaction();
                            } else {
                                Toast
                                        .makeText(this, getString(R.string.item_cart_warning_item_weight_empty), Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast
                                    .makeText(this, getString(R.string.item_cart_warning_item_empty), Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        getResources().getText(R.string.item_cart_warning_profileincomplete_label),
                                        Toast.LENGTH_LONG
                                )
                                .show();
                        callProfileActivity();
                        finish();
                    }
                } else {
                    // A profile without "data" ends the session with logoutProcess before the
                    // screen closes.
                    logoutProcess(Cart.this);

                    Toast
                            .makeText(
                                    getApplicationContext(),
                                    getResources().getText(R.string.item_cart_error_noprofile_label),
                                    Toast.LENGTH_LONG
                            )
                            .show();
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                logoutProcess(Cart.this);
                finish();

                Toast
                        .makeText(
                                getApplicationContext(),
                                getResources().getText(R.string.item_cart_error_noprofile_label),
                                Toast.LENGTH_LONG
                        )
                        .show();
            }
        } else {
            callLoginActivity();
        }
    }

    private void submitTransaction() {
        if (!idUser.equals("")) {
            JSONObject shippingJSONObject = null;
            try {
                // With no shipping chosen shippingJSONData is null, the parse fails, and the order
                // is sent without shipping.
                shippingJSONObject = new JSONObject(shippingJSONData);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            try {
                JSONArray itemArr = new JSONArray();
                for (int i = 0; i < items.size(); i++) {
                    ContentValues item = items.get(i);

                    // Each line's price follows the rule used in countTotal, so a validated
                    // price_sale with price_system zeroed is what gets sent.
                    double unitPrice = 0;
                    {
                        try {
                            unitPrice = Double.parseDouble(item.getAsString("price_system"));
                        } catch (NumberFormatException e) {
                        }
                        if (unitPrice <= 0) {
                            try {
                                unitPrice = Double.parseDouble(item.getAsString("price_sale"));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }

                    JSONObject itemJSONObject = new JSONObject();
                    itemJSONObject.put("id", item.getAsString("id"));
                    // Quantity, discount fields, sale unit, conversion and tax are sent as the
                    // strings stored on the item; only the price is a parsed number.
                    itemJSONObject.put("quantity", item.getAsString("quantity"));
                    itemJSONObject.put("code_discount", item.getAsString("code_discount"));
                    itemJSONObject.put("id_discount", item.getAsString("id_discount"));
                    itemJSONObject.put("unit_sale", item.getAsString("unit_sale"));
                    itemJSONObject.put("price", unitPrice);
                    itemJSONObject.put("amount_discount", item.getAsString("amount_discount"));
                    itemJSONObject.put("base_conversion_sale", item.getAsString("base_conversion_sale"));
                    itemJSONObject.put("tax", item.getAsString("tax"));
                    itemArr.put(itemJSONObject);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id_user", idUser);
                jsonObject.put("items", itemArr);
                // org.json's put removes the key when the value is null, so a missing shipping
                // object or promotion code is left out of the payload.
                jsonObject.put("shipping", shippingJSONObject);
                // The typed promotion text is sent as "id_discount" next to the code returned by
                // the lookup.
                jsonObject.put("id_discount", editTextPromotionId.getText().toString());
                jsonObject.put("code_discount", codeDiscount);
                jsonObject.put("discount", discountPromotion);
                jsonObject.put("tax", transactionTaxTotal);
                jsonObject.put("subtotal", transactionSubTotal);
                jsonObject.put("grandtotal", transactionGrandTotal);

                // With stock shown the order is tied to the selected site through its "site_id".
                if (jsonSite != null) {
                    JSONObject json = new JSONObject(Json.getJsonObject(jsonSite, "site_selected").toString());
                    String locationId = Json.getJsonString(json, "site_id");

                    jsonObject.put("location", locationId);
                }

                {

                    String initializationVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));

                    AlertDialog loading = new AlertDialog
                            .Builder(Cart.this)
                            .setMessage(getString(R.string.loading_label))
                            .create();
                    loading.show();

                    // The payload is encrypted the same way as the profile and promotion requests,
                    // with a new time-based initialization vector.
                    super.baseActivityPostJsonResponseJson(
                            "ecommerce/transaction/savesalesorder",
                            Crypt.encrypt(App.cryptDefaultKey, initializationVector, jsonObject.toString()),
                            new OnBaseActivityHttpRequest() {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    loading.dismiss();
                                    try {
                                        String status = Json.getJsonString(jsonObject, "status");
                                        // "success" clears the cart and leaves the screen;
                                        // "validation" stores the reported products and rebuilds
                                        // the rows so they are highlighted with corrected prices;
                                        // any other status does nothing beyond closing the loading
                                        // dialog.
                                        if (status.equals("success")) {
                                            postSubmitTransaction();

                                            {
                                                Toast
                                                        .makeText(
                                                                Cart.this,
                                                                getString(R.string.item_cart_success_transaction_submit),
                                                                Toast.LENGTH_SHORT
                                                        )
                                                        .show();
                                            }
                                        } else if (status.equals("validation")) {
                                            JSONObject jsonData = Json.getJsonObject(jsonObject, "data");
                                            productValidationJSONData = jsonData.toString();

                                            // Rebuilding the rows reruns countTotal, so the totals
                                            // shown already use the server's corrected values
                                            // before the user submits again.
                                            getProductsFromCart();

                                            {
                                                Toast
                                                        .makeText(
                                                                Cart.this,
                                                                getString(R.string.item_cart_warning_transaction_validation),
                                                                Toast.LENGTH_SHORT
                                                        )
                                                        .show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(JSONObject jsonObject, String exception) {
                                    loading.dismiss();
                                    try {
                                        onCommonHttpFailure(jsonObject, exception, false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            callLoginActivity();
        }
    }

    /**
     * The cart is cleared before leaving, and onBackPressed returns RESULT_OK to the caller.
     */
    private void postSubmitTransaction() {
        clearCart();

        onBackPressed();
    }

    /**
     * Deletes the cart rows for the selected site, or runs the delete with an empty condition when
     * no site is in use; any exception is only logged.
     */
    private void clearCart() {
        try {
            LocalSQLDatabase localSQLDatabase = LocalSQLDatabase.getInstance(this);

            String conds = "";
            List<String> condArgs = new ArrayList<>();

            // Site
            {
                if (jsonSite != null) {
                    try {
                        JSONObject json = new JSONObject(Json.getJsonObject(jsonSite, "site_selected").toString());
                        conds += (conds.equals("") ? "" : " and ") + " location_id = ? ";
                        condArgs.add(Json.getJsonString(json, "site_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            localSQLDatabase.deleteData("cart", conds, condArgs.toArray(new String[] {}), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callShippingActivity() {
        // Opens the Shipping screen only with a positive weight, passing the profile, the earlier
        // shipping JSON (null if none) and the weight in kilograms; the result comes back through
        // request code 9.
        if (transactionWeightTotal > 0) {
            Intent callIntent = new Intent(this, Shipping.class);
            callIntent.putExtra("profile", jsonProfile.toString());
            callIntent.putExtra("data", shippingJSONData);
            callIntent.putExtra("shipping_weight", transactionWeightTotal);
            startActivityForResult(callIntent, 9);
        } else {
            Toast
                    .makeText(this, getString(R.string.item_cart_warning_item_weight_empty), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Starts the login screen on top of the cart without closing it.
     */
    private void callLoginActivity() {
        Intent callIntent = new Intent(this, Login.class);
        startActivity(callIntent);
    }

    /**
     * Starts the profile screen; the callers close the cart right after it.
     */
    private void callProfileActivity() {
        Intent callIntent = new Intent(this, Profile.class);
        startActivity(callIntent);
    }
}
