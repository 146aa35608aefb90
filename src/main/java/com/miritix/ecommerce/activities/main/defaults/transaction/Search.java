/*
 * Lets the user edit a transaction search (free text, one sort option and a start and end date)
 * and returns the result to the calling activity. The caller passes the current state as extras:
 * "search", "sort" (the tag of the chosen option), "date" (a JSON object with "start" and "end")
 * and "jsonsort" (a JSON array of options, each with "id" and "name"). initView fills the form
 * from these extras and initSort builds the sort choices. initDesign then restyles the screen from
 * the stored application structure. Search returns the three values with RESULT_OK, while back and
 * Cancel return RESULT_CANCELED with no data.
 */
package com.miritix.ecommerce.activities.main.defaults.transaction;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.design.Design;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends AppBaseActivity {
    private LinearLayout containerDateStart, containerDateEnd;
    private TextView textViewDateStart, textViewDateEnd;
    private RadioGroup radioGroupSort;
    private MaterialButton buttonSearch, buttonCancel;

    /**
     * stringSelectedSort holds the chosen option's "id" tag and stringSelectedDate holds JSON text
     * of the form {start, end}; both are read from the intent and rewritten by applySearch before
     * being returned. stringJsonSort is the raw options array.
     */
    private String stringSelectedSort, stringSelectedDate, stringJsonSort;
    private TextInputEditText editTextSearch;

    // Declare variables
    private DatePickerDialog datePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_search);
        initView();
    }

    @Override
    public void onBackPressed() {
        // Every exit that skips the search ends here: system back, the Cancel button and the base
        // activity's back action. Each of them returns RESULT_CANCELED with no intent data.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void initView() {
        // Get intents
        Intent intent = getIntent();
        stringSelectedSort = intent.getStringExtra("sort");
        stringSelectedDate = intent.getStringExtra("date");
        // A missing or empty date extra becomes "{}", so the JSON parse further down succeeds and
        // simply finds neither key.
        stringSelectedDate = (stringSelectedDate == null || stringSelectedDate.equals("")) ? "{}" : stringSelectedDate;
        stringJsonSort = intent.getStringExtra("jsonsort");
        Log.wtf(getClass().getName(), "Intents: " + intent.getDataString());
        Log.wtf(getClass().getName(), "Master Values: " + stringJsonSort);

        // Declare main UI components
        editTextSearch = findViewById(R.id.textinputedittext_search);
        editTextSearch.setText(getIntent().getStringExtra("search"));

        textViewDateStart = findViewById(R.id.textview_datestart);
        containerDateStart = findViewById(R.id.container_datestart);
        containerDateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date currently shown when that text parses as "dd MMM
                // yyyy". Otherwise the start picker opens one month before today.
                Calendar c = Calendar.getInstance();
                String stringDate = textViewDateStart.getText().toString();
                Date oldDate = com.miritix.ecommerce.utilities.common.Date.getDateFromString(stringDate, "dd MMM yyyy");

                if (oldDate != null) { // If date is not empty
                    c.setTime(oldDate);
                }
                else { // Default date
                    c.add(Calendar.MONTH, -1); // Reduce a month from today
                }

                datePickerDialog = new DatePickerDialog(Search.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker months are zero-based, hence month + 1. For example, day 5
                        // with month index 2 builds "5-3-" followed by the year, which is then
                        // reformatted from dd-MM-yyyy into the dd MMM yyyy form that the click
                        // handlers parse back.
                        String date = (day + "-" + (month + 1) + "-" + year);
                        String newStringDate = com.miritix.ecommerce.utilities.common.Date.changeDateStringFormat(date, "dd-MM-yyyy", "dd MMM yyyy");
                        textViewDateStart.setText(newStringDate);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        textViewDateEnd = findViewById(R.id.textview_dateend);
        containerDateEnd = findViewById(R.id.container_dateend);
        containerDateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                String stringDate = textViewDateEnd.getText().toString();
                Date oldDate = com.miritix.ecommerce.utilities.common.Date.getDateFromString(stringDate, "dd MMM yyyy");

                // The end date has no fallback, so without parsable text its picker opens on
                // today.
                if (oldDate != null) { // If date is not empty
                    c.setTime(oldDate);
                }

                datePickerDialog = new DatePickerDialog(Search.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        String date = (day + "-" + (month + 1) + "-" + year);
                        String newStringDate = com.miritix.ecommerce.utilities.common.Date.changeDateStringFormat(date, "dd-MM-yyyy", "dd MMM yyyy");
                        textViewDateEnd.setText(newStringDate);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        // Populate saved inputs
        try {
            // Intents for Date
            JSONObject jsonObjectDate = new JSONObject(stringSelectedDate);
            // These keys match the ones setSelectedDateValue writes, so dates returned by an
            // earlier visit to this screen are restored here.
            String stringDateStart = Json.getJsonString(jsonObjectDate, "start");
            textViewDateStart.setText(stringDateStart);
            String stringDateEnd = Json.getJsonString(jsonObjectDate, "end");
            textViewDateEnd.setText(stringDateEnd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        radioGroupSort = findViewById(R.id.container_sort);

        buttonSearch = findViewById(R.id.button_search);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySearch();
            }
        });

        buttonCancel = findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        editTextSearch.requestFocus();
        // Must run before initDesign, because initDesign restyles the radio buttons that initSort
        // adds.
        initSort();

        // Set base activity boundaries
        onBaseActivityActions = new AppBaseActivity.OnBaseActivityActions() {
            @Override
            public void onBackPressed() {
                Search.this.onBackPressed();
            }
        };
        super.initAppBaseActivity();
        super.setAppBaseActivityTitle(null);

        try {
            // A JSONException from initDesign, for example invalid stored structure JSON, is
            // caught here and leaves the screen unstyled.
            initDesign();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry in the jsonsort array becomes a radio button whose "id" is stored as its tag and
     * whose "name" is its label. Whenever options exist, one button ends up checked: the first on
     * a new search, otherwise the one tagged with the incoming sort. An empty array hides the
     * whole sort section.
     */
    private void initSort() {
        try {
            JSONArray jsonArray = new JSONArray(stringJsonSort);
            Log.wtf(getClass().getName(), "stringJsonSort: " + stringJsonSort);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);

                    // Create radio buttons
                    RadioButton rb = new RadioButton(Search.this);
                    rb.setTag(Json.getJsonString(object, "id"));
                    rb.setText(Json.getJsonString(object, "name"));
                    // Using the array index as view id gives ids 0 to n-1 that are unique within
                    // the group; setSelectedSortValue relies on them through
                    // getCheckedRadioButtonId and findViewById.
                    rb.setId(i);
                    radioGroupSort.addView(rb);
                }

                // Initialise default check
                if (stringSelectedSort == null || stringSelectedSort.equals("")) { // New selection
                    // Check default button which is the first button
                    radioGroupSort.getChildAt(0).performClick();
                }
                else { // Reapply selection
                    // Check the button tagged with stringSelectedSort
                    RadioButton rb = radioGroupSort.findViewWithTag(stringSelectedSort);
                    rb.setChecked(true);
                }

                // Show sort container
                ((View) radioGroupSort.getParent()).setVisibility(View.VISIBLE);
            }
            else {
                // Hide sort container
                ((View) radioGroupSort.getParent()).setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Styles the screen from the JSON stored under "application_structure", which defaults to
     * "{}". When that JSON has a "data" array, the first entry whose location is "searchtran",
     * whose type is "container" and whose design_code is empty is used; all three are compared in
     * lower case. The chosen entry carries two JSON strings: "colour" holds colours by key, and
     * "other" holds texts and sizes by key.
     */
    private void initDesign() throws JSONException {
        // Populate data from shared preferences
        AppSharedPreferences preferences = AppSharedPreferences.getInstance();
        JSONObject obj = new JSONObject(preferences.get("application_structure", "{}"));

        // Get the data from shared preferences for current page design; without a data array the whole structure is used
        JSONObject jsonObjectDesign = obj;
        if(Json.validateJsonObject(obj, "data")) {
            JSONArray jsonArrayDesign = obj.getJSONArray("data");
            // Set to null so that, when no entry in the array matches, the null check below skips
            // all styling.
            jsonObjectDesign = null;

            // Look for the style inside data shared preferences
            for (int j = 0; j < jsonArrayDesign.length(); j++) {
                JSONObject designObj = jsonArrayDesign.getJSONObject(j);
                String stringLocationDesign = Json.getJsonString(designObj, "location").toLowerCase();
                String stringTypeDesign = Json.getJsonString(designObj, "type").toLowerCase();

                // Current page design found
                if (stringLocationDesign.equals("searchtran") && stringTypeDesign.equals("container") && Json.getJsonString(designObj, "design_code").toLowerCase().equals("")) {
                    jsonObjectDesign = designObj;
                    break;
                }
            }
        }

        // If a design is available, proceed to apply it
        if (jsonObjectDesign != null) {
            // Define variables
            String stringTemp;
            int intTemp;
            float floatTemp;
            JSONObject objOther;
            JSONObject objColour;

            // Get other details for current page design
            try {
                // "other" and "colour" are stored as JSON text inside the entry. Unparsable text
                // falls back to an empty object, so the steps below run against it instead of
                // aborting.
                objOther = new JSONObject(Json.getJsonString(jsonObjectDesign, "other"));
            } catch (JSONException jex) {
                objOther = new JSONObject();
            }

            // Get colours details for current page design
            try {
                objColour = new JSONObject(Json.getJsonString(jsonObjectDesign, "colour"));
            } catch (JSONException je) {
                objColour = new JSONObject();
            }

            // Set parent container colour
            stringTemp = Json.getJsonString(objColour, "container_transaction_search");
            // Each colour or text is applied only when its key holds a non-empty string; the same
            // guard is used in every block below.
            if (!stringTemp.equals("")) {
                intTemp = Other.setColourFromHexString(stringTemp);
                ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0).setBackgroundColor(intTemp);
            }

            // Set activity title
            if (textViewTitle != null) {
                stringTemp = Json.getJsonString(objOther, "text_transaction_search_title");
                if (!stringTemp.equals("")) {
                    textViewTitle.setText(stringTemp);
                }
            }

            // Get design theme for EditText properties
            int intHint = Other.setColourFromHexString(Json.getJsonString(objColour, "font_transaction_search_input_hint"));
            stringTemp = Json.getJsonString(objOther, "font_transaction_search_input_size");
            if (!stringTemp.equals("")) {
                try {
                    floatTemp = Float.parseFloat(stringTemp);
                } catch (NumberFormatException nfex) {
                    floatTemp = 0;
                }
            } else {
                floatTemp = 0;
            }
            int intStroke = Other.setColourFromHexString(Json.getJsonString(objColour, "font_transaction_search_input_box_stroke"));
            int intTextColor = Other.setColourFromHexString(Json.getJsonString(objColour, "font_transaction_search_input_text"));

            // Apply theme to the EditTexts
            if (editTextSearch != null) {
                Design.setDesignEditTextProperties(editTextSearch, intHint, intStroke, intTextColor, floatTemp);
            }

            // Set sort box stroke
            stringTemp = Json.getJsonString(objColour, "subcontainer_transaction_search_sort");
            if(!stringTemp.equals("")) {
                // The sort box gets a 1-pixel outline in this colour over a transparent fill,
                // drawn on the outer container.
                intTemp = Other.setColourFromHexString(stringTemp);

                // Create a drawable object
                GradientDrawable gradientDrawable = new GradientDrawable();
                // Solid color
                gradientDrawable.setColor(Color.TRANSPARENT);
                // Set stroke width and color
                gradientDrawable.setStroke(1, intTemp);

                // Apply the styling to the respective object
                findViewById(R.id.container_sort_outer).setBackground(gradientDrawable);
            }

            // Set the sort title styling
            TextView textViewTitleSort = findViewById(R.id.textview_title_sort);

            // All sort-title styling is skipped when the layout has no sort title view.
            if (textViewTitleSort != null) {
                stringTemp = Json.getJsonString(objOther, "text_transaction_search_sort_title");
                if (!stringTemp.equals("")) {
                    textViewTitleSort.setText(stringTemp);
                }

                stringTemp = Json.getJsonString(objColour, "font_transaction_search_sort_title");
                if (!stringTemp.equals("")) {
                    intTemp = Other.setColourFromHexString(stringTemp);
                    textViewTitleSort.setTextColor(intTemp);
                }

                stringTemp = Json.getJsonString(objOther, "font_transaction_search_full_sort_title_size");
                if (!stringTemp.equals("")) {
                    try {
                        floatTemp = Float.parseFloat(stringTemp);
                    } catch (NumberFormatException nfex) {
                        floatTemp = 0;
                    }
                    // Sizes are in sp and applied only when positive, so a bad or missing value
                    // (0) leaves the layout's size unchanged. For example, "16" becomes 16sp.
                    if (floatTemp > 0) {
                        textViewTitleSort.setTextSize(TypedValue.COMPLEX_UNIT_SP, floatTemp);
                    }
                }
            }

            // Set the sort options styling
            stringTemp = Json.getJsonString(objColour, "font_transaction_search_sort_title");
            if (!stringTemp.equals("")) {
                intTemp = Other.setColourFromHexString(stringTemp);
                // Loops over the buttons added by initSort, which is why initSort has to run
                // first.
                for (int j = 0; j < radioGroupSort.getChildCount(); j++) {
                    RadioButton rbSort = (RadioButton) radioGroupSort.getChildAt(j);
                    rbSort.setTextColor(intTemp);
                }
            }

            stringTemp = Json.getJsonString(objOther, "font_transaction_search_full_sort_title_size");
            if (!stringTemp.equals("")) {
                try {
                    floatTemp = Float.parseFloat(stringTemp);
                } catch (NumberFormatException nfex) {
                    floatTemp = 0;
                }
                if (floatTemp > 0) {
                    for (int j = 0; j < radioGroupSort.getChildCount(); j++) {
                        RadioButton rbSort = (RadioButton) radioGroupSort.getChildAt(j);
                        rbSort.setTextSize(TypedValue.COMPLEX_UNIT_SP, floatTemp);
                    }
                }
            }

            // Set date start label
            TextView textViewLabelStartDate = findViewById(R.id.textview_datestart_label);
            stringTemp = Json.getJsonString(objOther, "text_transaction_search_datestart_label");
            if (!stringTemp.equals("")) {
                textViewLabelStartDate.setText(stringTemp);
            }

            // The start and end labels share one colour key and one size key.
            stringTemp = Json.getJsonString(objColour, "font_transaction_search_label");
            if (!stringTemp.equals("")) {
                intTemp = Other.setColourFromHexString(stringTemp);
                textViewLabelStartDate.setTextColor(intTemp);
            }

            stringTemp = Json.getJsonString(objOther, "font_transaction_search_full_label_size");
            if (!stringTemp.equals("")) {
                try {
                    floatTemp = Float.parseFloat(stringTemp);
                } catch(NumberFormatException nfex) {
                    floatTemp = 0;
                }
                if (floatTemp > 0) {
                    textViewLabelStartDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, floatTemp);
                }
            }

            // Set date end label
            TextView textViewLabelEndDate = findViewById(R.id.textview_dateend_label);
            stringTemp = Json.getJsonString(objOther, "text_transaction_search_dateend_label");
            if (!stringTemp.equals("")) {
                textViewLabelEndDate.setText(stringTemp);
            }

            stringTemp = Json.getJsonString(objColour, "font_transaction_search_label");
            if (!stringTemp.equals("")) {
                intTemp = Other.setColourFromHexString(stringTemp);
                textViewLabelEndDate.setTextColor(intTemp);
            }

            stringTemp = Json.getJsonString(objOther, "font_transaction_search_full_label_size");
            if (!stringTemp.equals("")) {
                try {
                    floatTemp = Float.parseFloat(stringTemp);
                } catch(NumberFormatException nfex) {
                    floatTemp = 0;
                }
                if (floatTemp > 0) {
                    textViewLabelEndDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, floatTemp);
                }
            }

            // Format "Date Start" value
            stringTemp = Json.getJsonString(objColour, "font_transaction_search_value");
            // This is the same view as textViewDateStart, looked up again by id; the end-date
            // block does the same for textViewDateEnd.
            TextView textViewValueStartDate = findViewById(R.id.textview_datestart);
            if (!stringTemp.equals("")) {
                intTemp = Other.setColourFromHexString(stringTemp);
                textViewValueStartDate.setTextColor(intTemp);
            }

            stringTemp = Json.getJsonString(objOther, "font_transaction_search_full_value_size");
            if (!stringTemp.equals("")) {
                try {
                    floatTemp = Float.parseFloat(stringTemp);
                }
                catch (NumberFormatException nfex) {
                    floatTemp = 0;
                }
                if (floatTemp > 0) {
                    textViewValueStartDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, floatTemp);
                }
            }

            // Format "Date End" value
            stringTemp = Json.getJsonString(objColour, "font_transaction_search_value");
            TextView textViewValueEndDate = findViewById(R.id.textview_dateend);
            if (!stringTemp.equals("")) {
                intTemp = Other.setColourFromHexString(stringTemp);
                textViewValueEndDate.setTextColor(intTemp);
            }

            stringTemp = Json.getJsonString(objOther, "font_transaction_search_full_value_size");
            if (!stringTemp.equals("")) {
                try {
                    floatTemp = Float.parseFloat(stringTemp);
                } catch (NumberFormatException nfex) {
                    floatTemp = 0;
                }
                if (floatTemp > 0) {
                    textViewValueEndDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, floatTemp);
                }
            }

            // Button theme
            stringTemp = Json.getJsonString(objColour, "button_transaction_search");
            // Search and Cancel share one background colour, one text colour and one text size.
            if (!stringTemp.equals("")) {
                intTemp = Other.setColourFromHexString(stringTemp);
                buttonSearch.setBackgroundColor(intTemp);
                buttonCancel.setBackgroundColor(intTemp);
            }

            // Button text theme
            stringTemp = Json.getJsonString(objColour, "font_transaction_search_button");
            if (!stringTemp.equals("")) {
                intTemp = Other.setColourFromHexString(stringTemp);
                buttonSearch.setTextColor(intTemp);
                buttonCancel.setTextColor(intTemp);
            }

            // Text size for button text
            stringTemp = Json.getJsonString(objOther, "font_transaction_search_button_size");
            if (!stringTemp.equals("")) {
                try {
                    floatTemp = Float.parseFloat(stringTemp);
                }
                catch (NumberFormatException nfex) {
                    floatTemp = 0;
                }
                if (floatTemp > 0) {
                    buttonSearch.setTextSize(TypedValue.COMPLEX_UNIT_SP, floatTemp);
                    buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, floatTemp);
                }
            }
        }
    }

    /**
     * Refreshes both selection fields from the form, then returns the search text, sort tag and
     * date JSON as RESULT_OK extras. The two setters must run before the extras are built, because
     * the extras take the field values at that moment.
     */
    private void applySearch() {
        setSelectedSortValue();
        setSelectedDateValue();
        Log.wtf(getClass().getName(), "Selected Values: " + stringSelectedSort);

        Intent intent = new Intent();
        intent.putExtra("search", editTextSearch.getText().toString());
        intent.putExtra("sort", stringSelectedSort);
        intent.putExtra("date", stringSelectedDate);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void setSelectedSortValue() {
        RadioGroup radioGroup = radioGroupSort;
        int id = radioGroup.getCheckedRadioButtonId();
        // No button is checked when there are no sort options
        View checkedView = radioGroup.findViewById(id);
        // When a button is checked, its tag is the option's "id" set in initSort.
        stringSelectedSort = checkedView != null ? checkedView.getTag().toString() : "";
    }

    /**
     * Stores the shown texts as {"start": ..., "end": ...}, the same shape initView parses, so
     * reopening the screen with this value restores both dates. A blank label is stored as an
     * empty string.
     */
    private void setSelectedDateValue() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("start", textViewDateStart.getText().toString());
            obj.put("end", textViewDateEnd.getText().toString());
            stringSelectedDate = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // The fallback keeps the returned value parseable as JSON for the next visit.
            stringSelectedDate = "{}";
        }
    }
}
