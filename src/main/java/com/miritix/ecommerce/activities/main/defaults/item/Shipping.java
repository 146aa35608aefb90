/*
 * Lets the user pick a courier, a destination province and city, type a destination address and
 * choose a priced shipping service, then hands those choices back to the caller as a JSON string
 * in the "result" extra. Couriers come from the stored global setting. Provinces, cities and costs
 * are fetched over HTTP: each request is started through addThread, hops to the UI thread, and is
 * applied by a matching set method that refills a list shared with its spinner adapter. Control
 * runs as a chain: provinces load on start, each province selection loads its cities, and the
 * check-price button or a restored city posts the cost request. Changing the courier, province or
 * city clears the cost list and hides submit. A previous result passed in the "data" extra is
 * restored piece by piece, and each key is removed from initialShippingData once its spinner has
 * been set.
 */
package com.miritix.ecommerce.activities.main.defaults.item;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.Common;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.AsyncTaskProcess;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Text;
import com.miritix.ecommerce.utilities.design.Design;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the whole shipping form; every method below runs its view work on the UI
 * thread, including the HTTP callbacks, which are posted back with runOnUiThread before they touch
 * the lists or spinners.
 */
public class Shipping extends AppBaseActivity {

    /**
     * Backing lists for the four spinners. Each adapter is built on the same list instance, so the
     * set methods clear and refill these lists in place and then call notifyDataSetChanged;
     * replacing a list with a new object would detach it from its spinner.
     */
    private List<Common> couriers, provinces, cities, shippingCosts;
    private Spinner spinnerCourier, spinnerProvince, spinnerCity, spinnerShippingCost;
    /**
     * One adapter per spinner; besides display they provide getSelectedPosition, which the restore
     * steps use to turn a stored id into a spinner index.
     */
    private CustomSpinnerAdapter customSpinnerCourierAdapter,
            customSpinnerProvinceAdapter,
            customSpinnerCityAdapter,
            customSpinnerShippingCostAdapter;
    /**
     * Read once from the "global_setting" preference in initView: the API key used in every
     * request, the origin city code sent in the cost request, the origin address copied into the
     * result, and the JSON array text that getCouriers parses.
     */
    private String shippingApiKey, shippingSourceCityCode,
            shippingSourceAddress, shippingCourierJSONString;
    /**
     * Weight from the "shipping_weight" extra; getShippingCost multiplies it by 1000 and truncates
     * to an int before sending, so 1.5 becomes 1500.
     */
    private double shippingWeight;
    /**
     * Containers whose visibility is driven by the responses: the city row by setCities, the cost
     * row by setShippingCosts.
     */
    private LinearLayout containerDestinationCity, containerShippingCost;
    private TextInputEditText editTextDestination;
    /**
     * initialShippingData is the earlier result being restored and shrinks as keys are consumed;
     * profileData is the inner "data" object of the "profile" extra, used as a fallback to match
     * province and city by name and to prefill the address.
     */
    private JSONObject initialShippingData, profileData;
    private MaterialButton buttonCheckPrice, buttonSubmit;

    /**
     * The layout must be set before initView, because initView looks up every view with
     * findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping);
        initView();
    }

    /**
     * Reads the inputs, wires the spinners and buttons, starts the courier and province loading
     * and then applies the stored design. The adapters and lists have to exist before getCouriers,
     * getProvinces and initDesign run, since each of those calls the adapters.
     */
    private void initView() {
        // Initialize Global Setting
        try {

            // A missing preference falls back to the text "{}", so the parse still succeeds and
            // each key lookup runs against an empty object.
            JSONObject globalSetting = new JSONObject(AppSharedPreferences.getInstance().get("global_setting", "{}"));
            shippingApiKey = Json.getJsonString(globalSetting, "shipping_key");
            shippingSourceCityCode = Json.getJsonString(globalSetting, "shipping_source_id_city");
            shippingSourceAddress = Json.getJsonString(globalSetting, "shipping_source_address");
            shippingCourierJSONString = Json.getJsonString(globalSetting, "shipping_courier_ids");

            // Only a non-empty "data" extra is parsed. Otherwise initialShippingData stays null
            // and every restore step below is skipped. A malformed value throws into the catch,
            // which also skips reading the weight and the profile.
            String strData = getIntent().getStringExtra("data");
            if (strData != null && !strData.equals("")) {
                initialShippingData = new JSONObject(strData);
            }

            // An absent weight extra gives 0, which is sent to the cost request as weight 0.
            shippingWeight = getIntent().getDoubleExtra("shipping_weight", 0);

            // The profile extra is a wrapper object; only its "data" member is kept, and
            // profileData is set back to null when that member does not pass
            // Json.validateJsonObject, which turns off the name matching and the address prefill.
            String profileString = getIntent().getStringExtra("profile");
            if (profileString != null) {
                profileData = new JSONObject(profileString);
                if (Json.validateJsonObject(profileData, "data")) {
                    profileData = profileData.getJSONObject("data");
                } else {
                    profileData = null;
                }
            }

            Log.wtf(this.getClass().getName(), "Initial JSON String: " + strData);
            Log.wtf(this.getClass().getName(), "Initial JSON Data: " + initialShippingData);
            Log.wtf(this.getClass().getName(), "Initial JSON Profile: " + profileData);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The courier spinner's data comes only from the setting string, so it is filled
        // synchronously by getCouriers rather than by a request.
        couriers = new ArrayList<>();
        customSpinnerCourierAdapter = new CustomSpinnerAdapter(this, R.layout.spinner_dropdown_item, R.id.textview_name, couriers);
        spinnerCourier = findViewById(R.id.spinner_courier);
        spinnerCourier.setAdapter(customSpinnerCourierAdapter);
        // Any courier selection, including one made by setSelection during a restore, resets the
        // cost list because the costs shown were priced for the previous courier.
        spinnerCourier.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    setShippingCosts(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The province list starts empty and is filled by setProvinces once the province request
        // returns.
        provinces = new ArrayList<>();
        customSpinnerProvinceAdapter = new CustomSpinnerAdapter(this, R.layout.spinner_dropdown_item, R.id.textview_name, provinces);
        spinnerProvince = findViewById(R.id.spinner_province);
        spinnerProvince.setAdapter(customSpinnerProvinceAdapter);
        // Selecting a province reloads the cities for it and clears the costs; the new city list
        // then fires the city listener, which clears the costs again.
        spinnerProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getCities();
                try {
                    setShippingCosts(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The city row stays hidden until setCities finds a "results" member in a city response.
        containerDestinationCity = findViewById(R.id.container_shipping_destinationcity);
        cities = new ArrayList<>();
        customSpinnerCityAdapter = new CustomSpinnerAdapter(this, R.layout.spinner_dropdown_item, R.id.textview_name, cities);
        spinnerCity = findViewById(R.id.spinner_city);
        spinnerCity.setAdapter(customSpinnerCityAdapter);
        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    setShippingCosts(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The destination address is free text; it is read by preGetShippingCost and
        // setShippingResult, and it may be overwritten by setCities when a stored address is
        // restored.
        editTextDestination = findViewById(R.id.textinputedittext_destination);
        editTextDestination.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Prefills the address from the profile. setCities can later replace it with the
        // "destination_address" of the data being restored.
        if (profileData != null) {
            try {
                editTextDestination.setText(Json.getJsonString(profileData, "address"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The cost row and the submit button start out as laid out and are hidden by the first
        // setShippingCosts call, which every spinner listener makes.
        containerShippingCost = findViewById(R.id.container_shipping_price);
        shippingCosts = new ArrayList<>();
        customSpinnerShippingCostAdapter = new CustomSpinnerAdapter(this, R.layout.spinner_dropdown_item, R.id.textview_name, shippingCosts);
        // The cost spinner has no selection listener; its selection is only read when the result
        // is built.
        spinnerShippingCost = findViewById(R.id.spinner_couriercost);
        spinnerShippingCost.setAdapter(customSpinnerShippingCostAdapter);

        // Button Check Price Call Shipping Cost
        buttonCheckPrice = findViewById(R.id.button_shipping_checkprice);
        // Check price goes through preGetShippingCost, so an empty address shows a warning instead
        // of sending a request.
        buttonCheckPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preGetShippingCost();
            }
        });

        // Submit is visible only after a cost response listed at least one service.
        buttonSubmit = findViewById(R.id.button_submit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Packs the current selections into the result and closes the screen when the
                // address is not empty.
                setShippingResult();
            }
        });

        // Get Initial Couriers
        getCouriers();

        // Get Provinces
        getProvinces();

        // Initialize App Base View
        super.initAppBaseActivity();
        // A null title is passed to the base activity; initDesign may then set the title text from
        // the stored design.
        super.setAppBaseActivityTitle(null);

        // Initialize Design
        try {
            // Runs after the base activity setup because initDesign reads textViewTitle, a field
            // declared outside this class and checked for null there. A JSONException here only
            // skips the remaining styling.
            initDesign();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the design entry for this screen in the "application_structure" preference, parses its
     * "other" and "colour" members as JSON objects, and applies colours and text sizes to the
     * background, title, labels, spinner rows, address field and buttons. A missing or unusable
     * value leaves that view's own style in place.
     */
    private void initDesign() throws JSONException {
        // Find the shipping container structure
        JSONObject appStructure = new JSONObject(AppSharedPreferences.getInstance().get("application_structure", "{}"));
        // When the structure has no "data" member the whole structure object is used as the design
        // entry.
        JSONObject parentStructure = appStructure;
        if (Json.validateJsonObject(appStructure, "data")) {
            JSONArray structureDataArray = appStructure.getJSONArray("data");
            // With a "data" member present, the entry stays null unless the loop finds a match.
            parentStructure = null;
            for (int i = 0; i < structureDataArray.length(); i++) {
                JSONObject realStructure = structureDataArray.getJSONObject(i);
                String strLocation = Json.getJsonString(realStructure, "location").toLowerCase();
                String strType = Json.getJsonString(realStructure, "type").toLowerCase();
                String strDesignCode = Json.getJsonString(realStructure, "design_code").toLowerCase();
                // The match compares lowercased values: location "shipping", type "container" and
                // an empty design code. The first entry that matches wins, for example location
                // "Shipping", type "CONTAINER", design_code "".
                if (strLocation.equals("shipping") && strType.equals("container") && strDesignCode.equals("")) {
                    parentStructure = realStructure;
                    break;
                }
            }
        }

        // "other" holds sizes and texts and "colour" holds hex colours, each stored as a JSON
        // string. Text that does not parse becomes an empty object, so later lookups find nothing
        // instead of throwing.
        String strOther = Json.getJsonString(parentStructure, "other");
        JSONObject otherObject;
        try {
            otherObject = new JSONObject(strOther);
        } catch (JSONException exp) {
            otherObject = new JSONObject();
        }

        String strColour = Json.getJsonString(parentStructure, "colour");
        JSONObject colourObject;
        try {
            colourObject = new JSONObject(strColour);
        } catch (JSONException exp) {
            colourObject = new JSONObject();
        }

        // Container Background Colour
        String strContainer = Json.getJsonString(colourObject, "container");
        if (!strContainer.equals("")) {
            // The first child of the content frame is the root of the layout set in onCreate, so
            // the background colour covers the whole form.
            View containerView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            containerView.setBackgroundColor(Other.setColourFromHexString(strContainer));
        }

        // Title Font
        if (textViewTitle != null) {
            // The title text, colour and size are each applied only when their own value is
            // present, so a design can change one without the others.
            String strTitle = Json.getJsonString(otherObject, "text_title");
            if (!strTitle.equals("")) {
                textViewTitle.setText(strTitle);
            }

            String strFontTitle = Json.getJsonString(colourObject, "font_title");
            if (!strFontTitle.equals("")) {
                textViewTitle.setTextColor(Other.setColourFromHexString(strFontTitle));
            }

            String strFontTitleSize = Json.getJsonString(otherObject, "font_title_size");
            if (!strFontTitleSize.equals("")) {
                // A size that is not a number or is 0 or less is ignored; "18" gives 18sp, while
                // "abc" parses to nothing, stays 0 and is skipped.
                float titleSizeFloat = 0;
                try {
                    titleSizeFloat = Float.parseFloat(strFontTitleSize);
                } catch (NumberFormatException exp) {
                }
                if (titleSizeFloat > 0) {
                    textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSizeFloat);
                }
            }
        }

        // Declared final so the anonymous design callback can capture them. A value of 0 in either
        // one means leave that property unchanged.
        final int spinnerFontColour;
        final float spinnerFontSize;

        String strFontSpinner = Json.getJsonString(colourObject, "font_spinner");
        // There is no empty check before this conversion; the callback below simply skips applying
        // a colour that equals 0.
        spinnerFontColour = Other.setColourFromHexString(strFontSpinner);

        // The spinner size is 0 when the value is missing, not numeric or not positive, and 0
        // turns off the size change in the callback and is also passed as the address field's
        // size.
        String strFontSpinnerSize = Json.getJsonString(otherObject, "font_spinner_size");
        if (!strFontSpinnerSize.equals("")) {
            float spinnerSizeFloat = 0;
            try {
                spinnerSizeFloat = Float.parseFloat(strFontSpinnerSize);
            } catch (NumberFormatException exp) {
            }
            if (spinnerSizeFloat > 0) {
                textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, spinnerSizeFloat);
            }
            spinnerFontSize = spinnerSizeFloat;
        } else {
            spinnerFontSize = 0;
        }

        // One callback shared by all four adapters. The adapters build a fresh row view each time,
        // so the colour and size are applied again to every collapsed and dropdown row.
        OnSpinnerAdapterActions designActions = new OnSpinnerAdapterActions() {
            @Override
            public void postGetDropDownView(@NonNull View view) {
                TextView labelName = view.findViewById(R.id.textview_name);
                if (spinnerFontColour != 0) {
                    labelName.setTextColor(spinnerFontColour);
                }
                if (spinnerFontSize > 0) {
                    labelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, spinnerFontSize);
                }
            }

            @Override
            public void postGetView(@NonNull View view) {
                TextView labelName = view.findViewById(R.id.textview_name);
                if (spinnerFontColour != 0) {
                    labelName.setTextColor(spinnerFontColour);
                }
                if (spinnerFontSize > 0) {
                    labelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, spinnerFontSize);
                }
            }
        };
        // Attached after the adapters already exist, so rows drawn before this call keep the
        // default style until they are rebuilt.
        customSpinnerCityAdapter.setActions(designActions);
        customSpinnerCourierAdapter.setActions(designActions);
        customSpinnerProvinceAdapter.setActions(designActions);
        customSpinnerShippingCostAdapter.setActions(designActions);

        // The address field gets the hint, border and text colours plus the spinner font size
        // through Design.setDesignEditTextProperties.
        Design.setDesignEditTextProperties(editTextDestination,
                Other.setColourFromHexString(Json.getJsonString(colourObject, "font_input_hint")), // Hint Colour
                Other.setColourFromHexString(Json.getJsonString(otherObject, "input_box_stroke")), // Border Colour
                Other.setColourFromHexString(Json.getJsonString(colourObject, "font_input_text")), // Text Colour
                spinnerFontSize
        );

        String strFontText = Json.getJsonString(colourObject, "font_text");
        // Only the courier and province labels are recoloured; the other labels keep their layout
        // colours.
        if (!strFontText.equals("")) {
            TextView labelCourier = findViewById(R.id.textview_shipping_courier_label);
            labelCourier.setTextColor(Other.setColourFromHexString(strFontText));

            TextView labelProvince = findViewById(R.id.textview_shipping_province_label);
            labelProvince.setTextColor(Other.setColourFromHexString(strFontText));
        }

        // Same size parsing as the title: non-numeric or non-positive values are ignored.
        String strFontTextSize = Json.getJsonString(otherObject, "font_text_size");
        if (!strFontTextSize.equals("")) {
            float textSizeFloat = 0;
            try {
                textSizeFloat = Float.parseFloat(strFontTextSize);
            } catch (NumberFormatException exp) {
            }
            if (textSizeFloat > 0) {
                TextView labelCourier = findViewById(R.id.textview_shipping_courier_label);
                labelCourier.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeFloat);

                TextView labelProvince = findViewById(R.id.textview_shipping_province_label);
                labelProvince.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeFloat);
            }
        }

        // Button Design
        String strButton = Json.getJsonString(colourObject, "button");
        // One button colour, and below one font colour and one size, is shared by both buttons.
        if (!strButton.equals("")) {
            buttonCheckPrice.setBackgroundColor(Other.setColourFromHexString(strButton));
            buttonSubmit.setBackgroundColor(Other.setColourFromHexString(strButton));
        }

        String strFontButton = Json.getJsonString(colourObject, "font_button");
        if (!strFontButton.equals("")) {
            buttonCheckPrice.setTextColor(Other.setColourFromHexString(strFontButton));
            buttonSubmit.setTextColor(Other.setColourFromHexString(strFontButton));
        }

        String strFontButtonSize = Json.getJsonString(otherObject, "font_button_size");
        if (!strFontButtonSize.equals("")) {
            float buttonSizeFloat = 0;
            try {
                buttonSizeFloat = Float.parseFloat(strFontButtonSize);
            } catch (NumberFormatException exp) {
            }
            if (buttonSizeFloat > 0) {
                buttonCheckPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonSizeFloat);
                buttonSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonSizeFloat);
            }
        }
    }

    /**
     * Rebuilds the courier list from the JSON array in the global setting, with id, name, note and
     * image_url per courier, then restores the courier from the data being restored.
     */
    private void getCouriers() {
        // Cleared first so a call that fails to parse leaves an empty list rather than a stale
        // one.
        couriers.clear();
        try {
            // Malformed array text throws into the catch and leaves the list empty; the adapter is
            // still notified afterwards.
            JSONArray couriersArray = new JSONArray(shippingCourierJSONString);
            int courierLength = couriersArray.length();
            if (courierLength > 0) {
                for (int i = 0; i < courierLength; i++) {
                    JSONObject courierObject = couriersArray.getJSONObject(i);
                    Common courier = new Common(
                            Json.getJsonString(courierObject, "id"),
                            Json.getJsonString(courierObject, "name"),
                            Json.getJsonString(courierObject, "note"),
                            Json.getJsonString(courierObject, "image_url")
                    );
                    couriers.add(courier);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        customSpinnerCourierAdapter.notifyDataSetChanged();

        // Restoration matches the stored courier by id against the new list.
        if (initialShippingData != null) {
            try {
                JSONObject courierObject = null;
                if (initialShippingData.has("courier")) {
                    courierObject = initialShippingData.getJSONObject("courier");
                }
                if (courierObject != null) {
                    int position = customSpinnerCourierAdapter.getSelectedPosition(Json.getJsonString(courierObject, "id"));
                    if (position > -1) {
                        spinnerCourier.setSelection(position);
                        // The key is removed only when a match is found. An unmatched courier
                        // therefore stays in initialShippingData, and setShippingCosts keeps
                        // "courier_cost" as long as "courier" is present.
                        initialShippingData.remove("courier");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the province list and passes a 200 response to setProvinces. The city list is
     * emptied first so a stale city cannot be used while the provinces load.
     */
    private void getProvinces() {
        cities.clear();
        customSpinnerCityAdapter.notifyDataSetChanged();

        // addThread returns the task and the TaskProcess receives it in process; the task is kept
        // in a field so the callbacks can check isCancelled before touching the screen.
        AsyncTaskProcess getProvincesThread = super.addThread(new AsyncTaskProcess.TaskProcess() {
            private AsyncTaskProcess task;

            @Override
            public void process(AsyncTaskProcess task) {
                this.task = task;
                // The work is posted straight back to the UI thread, because it shows a dialog;
                // the HTTP call itself reports back through callbacks.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The key is sent as a query parameter on a GET request.
                            String URL = "https://api.rajaongkir.com/starter/province?key=" + shippingApiKey;
                            // A loading dialog is shown for each request and dismissed by
                            // whichever callback runs.
                            final AlertDialog loadingDialog = new AlertDialog.Builder(Shipping.this)
                                    .setMessage(getString(R.string.loading_label))
                                    .create();
                            loadingDialog.show();
                            // The callback's object may be an OkHttp Response or some other value;
                            // the success handler below deals with both.
                            Http.appGetNoneResponseJson(URL, new Http.AppHttpResponse() {
                                @Override
                                public void onSuccess(int statusCode, Call httpCall, Object object) {
                                    // Cancellation is checked before posting and again after
                                    // parsing, so a task cancelled while the request was in flight
                                    // does not update the lists.
                                    if (!task.isCancelled()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadingDialog.dismiss();
                                                try {
                                                    JSONObject responseObject;

                                                    // A live Response has its body read as a string,
                                                    // which can be done only once; otherwise, or when
                                                    // the call was cancelled, the object's string form
                                                    // is parsed instead.
                                                    if (object instanceof Response && !httpCall.isCanceled()) {
                                                        Response response = (Response) object;
                                                        responseObject = new JSONObject(response.body().string());
                                                    } else {
                                                        responseObject = new JSONObject(object.toString());
                                                    }
                                                    if (!task.isCancelled()) {
                                                        try {
                                                            // The payload may or may not be wrapped in a
                                                            // "rajaongkir" member; unwrapping it when present
                                                            // lets one check work for both shapes.
                                                            if (Json.validateJsonObject(responseObject, "rajaongkir")) {
                                                                responseObject = responseObject.getJSONObject("rajaongkir");
                                                            }
                                                            // Needs both "status" and "results". A status code
                                                            // other than "200" with results present shows
                                                            // nothing; a payload missing either key shows its
                                                            // "message" or a generic server error.
                                                            if (responseObject.has("status") && responseObject.has("results")) {
                                                                JSONObject statusObject = responseObject.getJSONObject("status");
                                                                String strStatus = Json.getJsonString(statusObject, "code");
                                                                if (strStatus.equals("200")) {
                                                                    setProvinces(responseObject);
                                                                }
                                                            } else {
                                                                if (Json.validateJsonObject(responseObject, "message")) {
                                                                    String strMessage = responseObject.getString("message");
                                                                    Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_LONG).show();
                                                                } else {
                                                                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.http_server_error), Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } catch (JSONException | IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Call httpCall, Object object, Throwable error) {
                                    // On failure the dialog is dismissed and a generic error is
                                    // passed to Http.failedJsonResponseAction, as long as the task
                                    // has not been cancelled.
                                    if (!task.isCancelled()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!task.isCancelled()) {
                                                    loadingDialog.dismiss();
                                                    String failedMessage = getResources().getString(R.string.http_server_error);
                                                    Http.failedJsonResponseAction(getApplicationContext(), failedMessage);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                });
            }
        });
        // Runs on the thread pool executor, so this request can run alongside the city and cost
        // requests.
        getProvincesThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refills the province list from "results" (province_id, province), then selects a province:
     * first the stored "destination_province" id, otherwise a name match with the profile. The
     * chosen selection leads the province listener to load that province's cities.
     */
    private void setProvinces(@Nullable JSONObject responseObject) throws JSONException {
        provinces.clear();
        String provinceIndex = null;

        // A response without a valid "results" member leaves the list empty, and the adapter is
        // still notified so the spinner clears.
        if (Json.validateJsonObject(responseObject, "results")) {
            JSONArray provincesArray = responseObject.getJSONArray("results");
            int provinceLength = provincesArray.length();
            if (provinceLength > 0) {
                for (int i = 0; i < provinceLength; i++) {
                    JSONObject provinceObject = provincesArray.getJSONObject(i);
                    Common province = new Common(
                            Json.getJsonString(provinceObject, "province_id"),
                            Json.getJsonString(provinceObject, "province"),
                            null, null
                    );
                    provinces.add(province);
                }
            }
        }
        customSpinnerProvinceAdapter.notifyDataSetChanged();

        // Stays -1 unless the stored id was found, which is what lets the profile fallback run.
        int provinceIndexResult = -1;
        if (initialShippingData != null) {
            try {
                JSONObject provinceObject = null;
                if (initialShippingData.has("destination_province")) {
                    provinceObject = initialShippingData.getJSONObject("destination_province");
                }
                if (provinceObject != null) {
                    provinceIndexResult = customSpinnerProvinceAdapter.getSelectedPosition(Json.getJsonString(provinceObject, "id"));
                    if (provinceIndexResult > -1) {
                        spinnerProvince.setSelection(provinceIndexResult);
                        // Like the courier, the stored province is removed only when it matched.
                        initialShippingData.remove("destination_province");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The profile match trims and lowercases both sides, so " Central " in the profile matches
        // "central" in the list. The loop does not break, so with duplicate names the last match
        // wins.
        if (provinceIndexResult < 0 && profileData != null) {
            String strProfileProvinceName = Json.getJsonString(profileData, "province_name").trim().toLowerCase();
            for (Common province : provinces) {
                String strProvinceName = province.getName().trim().toLowerCase();
                if (strProvinceName.equals(strProfileProvinceName)) {
                    provinceIndex = province.getId();
                }
            }

            // The matched id is turned back into a position through the adapter, which returns the
            // first index with that id.
            if (provinceIndex != null) {
                provinceIndexResult = customSpinnerProvinceAdapter.getSelectedPosition(provinceIndex);
                if (provinceIndexResult > -1) {
                    spinnerProvince.setSelection(provinceIndexResult);
                }
            }
        }
    }

    /**
     * Requests the cities of the province currently selected and passes a 200 response to
     * setCities; the response handling mirrors getProvinces.
     */
    private void getCities() {
        AsyncTaskProcess getCitiesThread = super.addThread(new AsyncTaskProcess.TaskProcess() {
            private AsyncTaskProcess task;

            @Override
            public void process(AsyncTaskProcess task) {
                this.task = task;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String provinceId = "";
                            // The selection is read on the UI thread when the task runs, not when
                            // it was scheduled; with no valid selection the province parameter is
                            // sent empty.
                            int spinnerIndex = spinnerProvince.getSelectedItemPosition();
                            if (spinnerIndex > -1 && spinnerIndex < provinces.size()) {
                                Common province = customSpinnerProvinceAdapter.getItem(spinnerIndex);
                                provinceId = province.getId();
                            }
                            // Both the key and the province id are sent as query parameters of the
                            // GET request.
                            String URL = "https://api.rajaongkir.com/starter/city?key=" + shippingApiKey + "&province=" + provinceId;
                            final AlertDialog loadingDialog = new AlertDialog.Builder(Shipping.this)
                                    .setMessage(getString(R.string.loading_label))
                                    .create();
                            loadingDialog.show();
                            Http.appGetNoneResponseJson(URL, new Http.AppHttpResponse() {
                                @Override
                                public void onSuccess(int statusCode, Call httpCall, Object object) {
                                    if (!task.isCancelled()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadingDialog.dismiss();
                                                try {
                                                    JSONObject responseObject;

                                                    if (object instanceof Response && !httpCall.isCanceled()) {
                                                        Response response = (Response) object;
                                                        responseObject = new JSONObject(response.body().string());
                                                    } else {
                                                        responseObject = new JSONObject(object.toString());
                                                    }
                                                    if (!task.isCancelled()) {
                                                        try {
                                                            if (Json.validateJsonObject(responseObject, "rajaongkir")) {
                                                                responseObject = responseObject.getJSONObject("rajaongkir");
                                                            }
                                                            if (responseObject.has("status") && responseObject.has("results")) {
                                                                JSONObject statusObject = responseObject.getJSONObject("status");
                                                                String strStatus = Json.getJsonString(statusObject, "code");
                                                                // Only a status code of "200" reaches setCities;
                                                                // other codes leave the previous city list in place.
                                                                if (strStatus.equals("200")) {
                                                                    setCities(responseObject);
                                                                }
                                                            } else {
                                                                if (Json.validateJsonObject(responseObject, "message")) {
                                                                    String strMessage = responseObject.getString("message");
                                                                    Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_LONG).show();
                                                                } else {
                                                                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.http_server_error), Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } catch (JSONException | IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Call httpCall, Object object, Throwable error) {
                                    if (!task.isCancelled()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!task.isCancelled()) {
                                                    loadingDialog.dismiss();
                                                    String failedMessage = getResources().getString(R.string.http_server_error);
                                                    Http.failedJsonResponseAction(getApplicationContext(), failedMessage);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                });
            }
        });
        getCitiesThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refills the city list from "results" (city_id, city_name), shows or hides the city row, and
     * restores the city from the stored data or from the profile name. When the stored data still
     * holds an address and a cost, it also starts the cost request.
     */
    private void setCities(@Nullable JSONObject responseObject) throws JSONException {
        cities.clear();
        String cityIndex = null;

        // The city row is shown whenever "results" is present, even if that array is empty.
        if (Json.validateJsonObject(responseObject, "results")) {
            JSONArray cityArray = responseObject.getJSONArray("results");
            int cityLength = cityArray.length();
            if (cityLength > 0) {
                for (int i = 0; i < cityLength; i++) {
                    JSONObject cityObject = cityArray.getJSONObject(i);
                    Common city = new Common(
                            Json.getJsonString(cityObject, "city_id"),
                            Json.getJsonString(cityObject, "city_name"),
                            null, null
                    );
                    cities.add(city);
                }
            }
            containerDestinationCity.setVisibility(View.VISIBLE);
        } else {
            containerDestinationCity.setVisibility(View.GONE);
        }
        customSpinnerCityAdapter.notifyDataSetChanged();

        // Stays -1 unless the stored city id was found, which gates the profile fallback below.
        int cityIndexResult = -1;
        if (initialShippingData != null) {
            try {
                JSONObject cityObject = null;
                if (initialShippingData.has("destination_city")) {
                    cityObject = initialShippingData.getJSONObject("destination_city");
                }
                if (cityObject != null) {
                    // A city id that matches nothing leaves the spinner at its current position.
                    cityIndexResult = customSpinnerCityAdapter.getSelectedPosition(Json.getJsonString(cityObject, "id"));
                    if (cityIndexResult > -1) {
                        spinnerCity.setSelection(cityIndexResult);
                    }
                    // Unlike the courier and province, "destination_city" is removed even when it
                    // did not match, so it is used by the first city response only.
                    initialShippingData.remove("destination_city");
                    Log.wtf(this.getClass().getName(), "Post remove Destination City: " + initialShippingData);
                    // Restoring chains into pricing only when both "destination_address" and
                    // "courier_cost" are still present. The address is set before getShippingCost,
                    // which does not check it the way preGetShippingCost does.
                    if (initialShippingData.has("destination_address") && initialShippingData.has("courier_cost")) {
                        editTextDestination.setText(Json.getJsonString(initialShippingData, "destination_address"));
                        getShippingCost();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same trimmed, case-insensitive name matching as for provinces, with the last duplicate
        // winning.
        if (cityIndexResult < 0 && profileData != null) {
            String strProfileCityName = Json.getJsonString(profileData, "city_name").trim().toLowerCase();
            for (Common city : cities) {
                String strCityName = city.getName().trim().toLowerCase();
                if (strCityName.equals(strProfileCityName)) {
                    cityIndex = city.getId();
                }
            }

            if (cityIndex != null) {
                cityIndexResult = customSpinnerCityAdapter.getSelectedPosition(cityIndex);
                if (cityIndexResult > -1) {
                    spinnerCity.setSelection(cityIndexResult);
                }
            }
        }
    }

    /**
     * Guards the manual price check: an empty address shows the destination warning and sends
     * nothing.
     */
    private void preGetShippingCost() {
        if (!editTextDestination.getText().toString().equals("")) {
            getShippingCost();
        } else {
            CharSequence warningMessage = getResources().getText(R.string.item_shipping_warning_destination_empty_label);
            Toast.makeText(getApplicationContext(), warningMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the cost request for the selected city and courier and passes a 200 response to
     * setShippingCosts. A 400 status shows its "description"; other failures show "message" or a
     * generic error.
     */
    private void getShippingCost() {
        AsyncTaskProcess getShippingCostThread = super.addThread(new AsyncTaskProcess.TaskProcess() {
            private AsyncTaskProcess task;

            @Override
            public void process(AsyncTaskProcess task) {
                this.task = task;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Get City Destination Code
                            String cityDestinationCode = "";
                            // Spinner positions are checked against the list sizes; with no
                            // selection the destination or courier is sent as an empty string.
                            int cityIndex = spinnerCity.getSelectedItemPosition();
                            if (cityIndex > -1 && cityIndex < cities.size()) {
                                Common city = customSpinnerCityAdapter.getItem(cityIndex);
                                cityDestinationCode = city.getId();
                            }

                            // The weight is multiplied by 1000 and later cast to int, which
                            // truncates: 1.2345 gives 1234.5 and is sent as 1234.
                            double weightGram = shippingWeight * 1000;

                            // Selected Courier
                            String courierCode = "";
                            int courierIndex = spinnerCourier.getSelectedItemPosition();
                            if (courierIndex > -1 && courierIndex < couriers.size()) {
                                Common courier = customSpinnerCourierAdapter.getItem(courierIndex);
                                courierCode = courier.getId();
                            }

                            // The body holds the key, the origin from the global setting, the
                            // destination city id, the whole-gram weight and the courier id, and
                            // is posted as a JSON string.
                            JSONObject prepareData = new JSONObject();
                            prepareData.put("key", shippingApiKey);
                            prepareData.put("origin", shippingSourceCityCode);
                            prepareData.put("destination", cityDestinationCode);
                            prepareData.put("weight", (int) weightGram);
                            prepareData.put("courier", courierCode);

                            final AlertDialog loadingDialog = new AlertDialog.Builder(Shipping.this)
                                    .setMessage(getString(R.string.loading_label))
                                    .create();
                            loadingDialog.show();
                            // Unlike the province and city lookups, the key travels in the POST
                            // body rather than in the URL.
                            Http.appPostJsonResponseJson("https://api.rajaongkir.com/starter/cost", prepareData.toString(), new Http.AppHttpResponse() {
                                @Override
                                public void onSuccess(int statusCode, Call httpCall, Object object) {
                                    if (!task.isCancelled()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadingDialog.dismiss();
                                                try {
                                                    JSONObject responseObject;

                                                    if (object instanceof Response && !httpCall.isCanceled()) {
                                                        Response response = (Response) object;
                                                        responseObject = new JSONObject(response.body().string());
                                                    } else {
                                                        responseObject = new JSONObject(object.toString());
                                                    }
                                                    if (!task.isCancelled()) {
                                                        try {
                                                            if (Json.validateJsonObject(responseObject, "rajaongkir")) {
                                                                responseObject = responseObject.getJSONObject("rajaongkir");
                                                            }
                                                            // A payload with both "status" and "results" is
                                                            // treated as a full answer; only code "200" fills
                                                            // the costs.
                                                            if (responseObject.has("status") && responseObject.has("results")) {
                                                                JSONObject statusObject = responseObject.getJSONObject("status");
                                                                String strStatus = Json.getJsonString(statusObject, "code");
                                                                if (strStatus.equals("200")) {
                                                                    setShippingCosts(responseObject);
                                                                }
                                                            } else {
                                                                // Failed to get json response data.
                                                                if (responseObject.has("status") && responseObject.getJSONObject("status").getString("code").equals("400")) {
                                                                    String warningMessage = responseObject.getJSONObject("status").getString("description");
                                                                    Toast.makeText(getApplicationContext(), warningMessage, Toast.LENGTH_LONG).show();
                                                                } else if (Json.validateJsonObject(responseObject, "message")) {
                                                                    String strMessage = responseObject.getString("message");
                                                                    Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_LONG).show();
                                                                } else {
                                                                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.http_server_error), Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } catch (JSONException | IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Call httpCall, Object object, Throwable error) {
                                    if (!task.isCancelled()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!task.isCancelled()) {
                                                    loadingDialog.dismiss();
                                                    String failedMessage = getResources().getString(R.string.http_server_error);
                                                    Http.failedJsonResponseAction(getApplicationContext(), failedMessage);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        getShippingCostThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resets the cost list and hides the cost row and submit. When it is given a response, it
     * rebuilds the list from the first result's "costs". Then it reselects the stored
     * "courier_cost" by service id. The spinner listeners call it with null purely to reset.
     */
    private void setShippingCosts(@Nullable JSONObject responseObject) throws JSONException {
        // The reset comes first, so both a null argument and an unusable response leave the row
        // and submit hidden.
        shippingCosts.clear();
        containerShippingCost.setVisibility(View.GONE);
        buttonSubmit.setVisibility(View.GONE);

        // Only the first entry of "results" is read; any further entries are ignored.
        if (Json.validateJsonObject(responseObject, "results")) {
            JSONArray resultArray = responseObject.getJSONArray("results");
            if (resultArray.length() > 0) {
                // The parameter is reassigned to that first result, which is still non-null when
                // the restore check further down reads it.
                responseObject = resultArray.getJSONObject(0);
                if (Json.validateJsonObject(responseObject, "costs")) {
                    JSONArray costsArray = responseObject.getJSONArray("costs");
                    int costsLength = costsArray.length();
                    if (costsLength > 0) {
                        for (int i = 0; i < costsLength; i++) {
                            JSONObject costObject = costsArray.getJSONObject(i);
                            String strService = Json.getJsonString(costObject, "service");
                            String strDescription = Json.getJsonString(costObject, "description");

                            // Defaults for a service without price data: price "0" and no ETA
                            // text, so its label is just the description.
                            String strPrice = "0", strEtd = "";
                            try {
                                JSONArray priceArray = costObject.getJSONArray("cost");
                                // Only the first entry of "cost" is used for the price and the
                                // delivery estimate.
                                if (priceArray.length() > 0) {
                                    JSONObject priceObject = priceArray.getJSONObject(0);
                                    String strValue = Json.getJsonString(priceObject, "value");
                                    // The price is parsed before the ETA is built and before
                                    // strPrice is assigned, so a value that is not a number leaves
                                    // both defaults in place.
                                    double dblPrice = Double.parseDouble(strValue);
                                    // Removes any "HARI" and all spaces from the estimate, then
                                    // adds one " HARI", so "2-3" and "2 - 3 HARI" both become "2-3
                                    // HARI".
                                    strEtd = Json.getJsonString(priceObject, "etd").replace("HARI", "").replace(" ", "") + " HARI";
                                    // A positive price is put in front: value 15000 with etd "2-3"
                                    // gives "(" + the text from Text.convertToStringDecimal(15000,
                                    // ".", ",") + ", 2-3 HARI)". A price of 0 gives just "(2-3
                                    // HARI)".
                                    strEtd = ((dblPrice > 0) ? "(" + Text.convertToStringDecimal(dblPrice, ".", ",") + ", " : "(") + strEtd + ")";
                                    // The raw value string is kept as the item's third field.
                                    strPrice = strValue;
                                }
                            } catch (JSONException | NumberFormatException exp) {
                                exp.printStackTrace();
                            }
                            // The label is the description followed by a space and the ETA text
                            // when there is one.
                            final String strSpecs = strDescription + ((strEtd.equals("")) ? "" : " " + strEtd);
                            // The service code is the item id, so a restored "courier_cost"
                            // matches by that code.
                            Common shippingCost = new Common(strService, strSpecs, strPrice, null);
                            shippingCosts.add(shippingCost);
                        }
                    }
                    // The costs are shown whenever the first result has "costs", even when that
                    // array is empty; submit only when it lists a service to choose.
                    containerShippingCost.setVisibility(View.VISIBLE);
                    buttonSubmit.setVisibility(costsLength > 0 ? View.VISIBLE : View.GONE);
                }
            }
        }
        // Notified after the rebuild so the spinner shows the new list, or an empty one after a
        // reset.
        customSpinnerShippingCostAdapter.notifyDataSetChanged();

        Log.wtf(this.getClass().getName(), "Post Load Shipping Cost: " + initialShippingData);
        if (initialShippingData != null) {
            try {
                JSONObject costObject = null;
                if (initialShippingData.has("courier_cost")) {
                    costObject = initialShippingData.getJSONObject("courier_cost");
                }
                if (costObject != null) {
                    // The stored cost is selected whenever its id is present, including after a
                    // null reset, where the empty list yields -1 and nothing is selected.
                    int costIndex = customSpinnerShippingCostAdapter.getSelectedPosition(Json.getJsonString(costObject, "id"));
                    if (costIndex > -1) {
                        spinnerShippingCost.setSelection(costIndex);
                    }
                    // Keep the initial cost until courier and city have been restored from a real response
                    if (responseObject != null && !initialShippingData.has("courier")
                            && !initialShippingData.has("destination_city")) {
                        // A reset call from a spinner listener passes null and keeps the key. A
                        // courier id that never matched keeps "courier" in place, so the key is
                        // then never removed here.
                        initialShippingData.remove("courier_cost");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the result from the current selections and returns it with RESULT_OK, using the same
     * keys that the restore steps read from the "data" extra, so a returned result can be passed
     * back in to rebuild the form.
     */
    private void setShippingResult() {
        String destinationAddress = editTextDestination.getText().toString();
        // An empty address shows the destination warning and the screen stays open.
        if (!destinationAddress.equals("")) {
            try {
                JSONObject resultObject = new JSONObject();
                resultObject.put("source", shippingSourceAddress);
                // Each selected item's string form is parsed as a JSON object; if any of them is
                // not valid JSON the catch only prints the error and the screen stays open without
                // a result.
                resultObject.put("courier", new JSONObject(spinnerCourier.getSelectedItem().toString()));
                resultObject.put("destination_province", new JSONObject(spinnerProvince.getSelectedItem().toString()));
                resultObject.put("destination_city", new JSONObject(spinnerCity.getSelectedItem().toString()));
                resultObject.put("destination_address", destinationAddress);
                // The cost entry comes from the cost spinner, which holds entries only after a
                // cost response listed services.
                resultObject.put("courier_cost", new JSONObject(spinnerShippingCost.getSelectedItem().toString()));
                Intent intent = new Intent();
                // The caller receives the whole result as one JSON string under "result".
                intent.putExtra("result", resultObject.toString());
                setResult(RESULT_OK, intent);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            CharSequence warningMessage = getResources().getText(R.string.item_shipping_warning_destination_empty_label);
            Toast.makeText(getApplicationContext(), warningMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adapter for all four spinners. It draws each row from the item's name and then hands the row
     * to the optional design callback. It also maps an id back to a list position for the restore
     * steps.
     */
    public class CustomSpinnerAdapter extends ArrayAdapter<Common> {

        /**
         * Taken from the activity in the constructor and used to inflate every row.
         */
        private LayoutInflater inflater;
        /**
         * Optional; set by initDesign, and null until then, in which case rows keep the layout's
         * style.
         */
        private OnSpinnerAdapterActions actions;

        /**
         * The list passed here stays the adapter's data, so callers change it in place and then
         * notify.
         */
        public CustomSpinnerAdapter(@NonNull AppBaseActivity context, int resource, int textViewResourceId, @NonNull List<Common> objects) {
            super(context, resource, textViewResourceId, objects);
            inflater = context.getLayoutInflater();
        }

        /**
         * Inflates a new image-item row for every non-null item instead of reusing convertView, so
         * the design callback always runs on a fresh view; with a null item the recycled view is
         * passed through unchanged.
         */
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View dropDownView = convertView;
            Common item = getItem(position);
            if (item != null) {
                // The row is inflated with a null parent, so the layout's root layout parameters
                // are not applied from the spinner.
                dropDownView = inflater.inflate(R.layout.spinner_dropdown_imageitem, null , false);
                TextView labelName = dropDownView.findViewById(R.id.textview_name);
                labelName.setText(item.getName());
            }
            // Styling runs after the name is set, so the callback's colour and size apply to the
            // final text view.
            if (actions != null) {
                actions.postGetDropDownView(dropDownView);
            }
            return dropDownView;
        }

        /**
         * The collapsed spinner view; it is built the same way as the dropdown row but goes
         * through postGetView.
         */
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            Common item = getItem(position);
            if (item != null) {
                // This uses the same image-item layout as the dropdown, not the layout id given to
                // the constructor.
                view = inflater.inflate(R.layout.spinner_dropdown_imageitem, null , false);
                TextView labelName = view.findViewById(R.id.textview_name);
                labelName.setText(item.getName());
            }
            if (actions != null) {
                actions.postGetView(view);
            }
            return view;
        }

        /**
         * Replaces any earlier callback; initDesign gives one shared instance to all four
         * adapters.
         */
        public void setActions (OnSpinnerAdapterActions actions) {
            this.actions = actions;
        }

        /**
         * Linear scan over the adapter's items that returns the first index whose id equals the
         * given id, or -1 when none does; callers treat -1 as "leave the selection alone".
         */
        public int getSelectedPosition(String id) {
            for (int i = 0; i < super.getCount(); i++) {
                Common item = getItem(i);
                // The comparison calls equals on the item's id, so a null id argument never
                // matches.
                if (item != null && item.getId().equals(id)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Hooks called after a row view has been built, one for dropdown rows and one for the
     * collapsed view, letting the activity restyle rows without subclassing the adapter.
     */
    private interface OnSpinnerAdapterActions {
        void postGetDropDownView(@NonNull View view);
        void postGetView(@NonNull View view);
    }
}
