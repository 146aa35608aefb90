/*
 * Shows an item search and filter screen and hands the chosen filters back to the calling activity
 * as a result. The caller passes the search text, the current selections and JSON lists of sort
 * options, categories, brands and a price range as Intent extras. initView builds a sort radio
 * group, a category checkbox tree, a flat brand checkbox list and a max-price seek bar from these,
 * then restyles the screen from a stored JSON design. Category and brand rows are built in worker
 * tasks and attached on the UI thread, and only then are the preselected ids checked, which fires
 * the same listeners a tap would. The search button, or a scanned barcode, returns the current
 * state with RESULT_OK, while cancel and back return RESULT_CANCELED.
 */
package com.miritix.ecommerce.activities.main.defaults.item;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.AsyncTaskProcess;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.design.Design;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on the app's base activity, whose title view, task registration (addThread), back-action
 * hook and initialisation are used below.
 */
public class Search extends AppBaseActivity {

    /**
     * Starts the external scan flow, whose result comes back through onActivityResult.
     */
    private IntentIntegrator barcodeScanner;
    /**
     * The min and max are the bounds derived from the price JSON in initPrice. The selected pair
     * comes from the extras. applySearch overwrites the selected max with the field's value and
     * passes the selected min back unchanged.
     */
    private double doublePriceMin, doublePriceMax, doubleSelectedPriceMin, doubleSelectedPriceMax;
    /**
     * The stringJson* lists come straight from the extras, except that initCategory replaces
     * stringJsonCategory with a copy carrying hasParent and hasChild flags. The selected values
     * hold what the caller passed until applySearch overwrites them just before the result is
     * returned.
     */
    private String stringJsonCategory, stringJsonBrand, stringJsonPrice, stringJsonSort,
            stringSelectedSort, stringJsonSelectedCategory, stringJsonSelectedBrand;
    /**
     * Each overlay is shown while its list is built in a worker task and hidden once the built
     * rows are attached. containerCategory holds the chip summary of the checked categories.
     */
    private LinearLayout containerCategoryOverlay, containerCategory, containerCategoryList,
            containerBrandOverlay, containerBrandList;
    /**
     * Holds one chip per checked brand, kept in step by the brand checkbox listener.
     */
    private ChipGroup chipGroupBrand;
    private RadioGroup radioGroupSort;
    private MaterialButton buttonCategoryAdd, buttonBrandAdd, buttonSearch, buttonCancel;
    private SeekBar seekBarPriceMax;
    private TextInputEditText editTextSearch, editTextPriceMax;
    private ImageView buttonScan;
    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_search);
        this.initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                this.editTextSearch.setText(result.getContents());
                this.buttonSearch.performClick();
            }
        }
    }

    @Override
    public void onBackPressed() {
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    private void initView() {
        // The order of steps matters here. The price views and the radio group are looked up
        // before initPrice and initSort use them. initDesign runs last because it restyles the
        // radio buttons that initSort added and the search and cancel buttons that are looked up
        // further down.
        final Intent intent = this.getIntent();

        this.barcodeScanner = new IntentIntegrator(this);
        this.stringSelectedSort = intent.getStringExtra("sort");
        this.stringJsonSelectedCategory = intent.getStringExtra("category");
        this.stringJsonSelectedBrand = intent.getStringExtra("brand");
        // A price extra that does not parse as a number leaves that selected bound at 0. In
        // initPrice a 0 max means there is no preselected limit.
        try {
            this.doubleSelectedPriceMin = Double.parseDouble(intent.getStringExtra("price_min"));
        } catch (NumberFormatException ex) {
            this.doubleSelectedPriceMin = 0;
        }
        try {
            this.doubleSelectedPriceMax = Double.parseDouble(intent.getStringExtra("price_max"));
        } catch (NumberFormatException ex) {
            this.doubleSelectedPriceMax = 0;
        }

        // These are JSON texts. Sort, category and brand are arrays of objects with id and name,
        // and categories also carry a parent id. Price is an object. Each init method parses its
        // own text and skips its section on a parse error.
        this.stringJsonSort = intent.getStringExtra("jsonsort");
        this.stringJsonCategory = intent.getStringExtra("jsoncategory");
        this.stringJsonBrand = intent.getStringExtra("jsonbrand");
        this.stringJsonPrice = intent.getStringExtra("jsonprice");
        // Writes the received extras and lists to the log through Log.wtf. These log lines do not
        // affect behaviour.
        Log.wtf(this.getClass().getName(), "Intents: " + intent.getDataString());
        Log.wtf(this.getClass().getName(), "Master Values: " + this.stringJsonSort);
        Log.wtf(this.getClass().getName(), "Master Values: " + this.stringJsonCategory);
        Log.wtf(this.getClass().getName(), "Master Values: " + this.stringJsonBrand);
        Log.wtf(this.getClass().getName(), "Master Values: " + this.stringJsonPrice);
        Log.wtf(this.getClass().getName(), "Selected Values: " + this.stringSelectedSort);
        Log.wtf(this.getClass().getName(), "Selected Values: " + this.stringJsonSelectedBrand);
        Log.wtf(this.getClass().getName(), "Selected Values: " + this.stringJsonSelectedCategory);

        this.editTextSearch = this.findViewById(R.id.textinputedittext_search);
        this.editTextSearch.setText(intent.getStringExtra("search"));

        this.radioGroupSort = this.findViewById(R.id.container_sort);
        this.containerCategory = this.findViewById(R.id.container_category);
        this.containerCategoryList = this.findViewById(R.id.container_category_list);
        this.containerCategoryOverlay = this.findViewById(R.id.container_category_overlay);
        this.buttonCategoryAdd = this.findViewById(R.id.button_category_add);
        // Opens or closes the category checkbox list. The chip summary in containerCategory stays
        // visible either way.
        this.buttonCategoryAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerCategoryList.setVisibility(containerCategoryList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        this.chipGroupBrand = this.findViewById(R.id.container_brand);
        this.containerBrandList = this.findViewById(R.id.container_brand_list);
        this.containerBrandOverlay = this.findViewById(R.id.container_brand_overlay);
        this.buttonBrandAdd = this.findViewById(R.id.button_brand_add);
        // Opens or closes the brand checkbox list in the same way. The brand chips stay visible
        // either way.
        this.buttonBrandAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerBrandList.setVisibility(containerBrandList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        this.editTextPriceMax = this.findViewById(R.id.textinputedittext_price_max);
        this.seekBarPriceMax = this.findViewById(R.id.seekbar_price_max);

        this.initSort();
        this.initCategory();
        this.initBrand();
        this.initPrice();

        // Besides a tap, this button is clicked from onActivityResult after a successful scan.
        this.buttonSearch = this.findViewById(R.id.button_search);
        this.buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySearch();
            }
        });
        this.buttonCancel = this.findViewById(R.id.button_cancel);
        this.buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        this.buttonScan = this.findViewById(R.id.imagebutton_barcode);
        this.buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                barcodeScanner.initiateScan();
            }
        });

        this.editTextSearch.requestFocus();

        this.loadingDialog = new AlertDialog.Builder(this).setMessage(this.getString(R.string.loading_label)).create();

        // The base activity calls this hook for its own back action, so that path also ends with
        // RESULT_CANCELED.
        this.onBaseActivityActions = new OnBaseActivityActions() {
            @Override
            public void onBackPressed() {
                Search.this.onBackPressed();
            }
        };

        // The base setup and the null title run before initDesign, which may then replace the
        // title text with the configured one.
        super.initAppBaseActivity();
        super.setAppBaseActivityTitle(null);
        // A stored design that is not valid JSON is caught here, so the screen keeps its layout
        // defaults.
        try {
            this.initDesign();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void initDesign() throws JSONException {
        // The "{}" default has no data entry, so nothing matches. The loop takes the first entry
        // whose location is searchitem, whose type is container and whose design_code is empty,
        // each compared case-insensitively. With no match, objectContainer stays null and no view
        // is restyled.
        JSONObject objectData = new JSONObject(AppSharedPreferences.getInstance().get("application_structure", "{}"));
        JSONObject objectContainer = null;

        if (Json.validateJsonObject(objectData, "data")) {
            JSONArray arrayStructure = objectData.getJSONArray("data");
            for (int i = 0; i < arrayStructure.length(); i++) {
                JSONObject objectCurrent = arrayStructure.getJSONObject(i);
                if (Json.getJsonString(objectCurrent, "location").toLowerCase().equals("searchitem")) {
                    if (Json.getJsonString(objectCurrent, "type").toLowerCase().equals("container")) {
                        if (Json.getJsonString(objectCurrent, "design_code").toLowerCase().equals("")) {
                            objectContainer = objectCurrent;
                            break;
                        }
                    }
                }
            }
        }

        if (objectContainer != null) {
            JSONObject objectOther;
            try {
                // The other and colour settings are JSON objects stored as strings inside the
                // entry. Text that fails to parse becomes an empty object, so its keys are simply
                // absent and those styles are skipped.
                objectOther = new JSONObject(Json.getJsonString(objectContainer, "other"));
            } catch (JSONException ex) {
                objectOther = new JSONObject();
            }
            JSONObject objectColour;
            try {
                objectColour = new JSONObject(Json.getJsonString(objectContainer, "colour"));
            } catch (JSONException ex) {
                objectColour = new JSONObject();
            }

            // Colours the first child of the content frame, which is the root of the layout set in
            // onCreate, but only when a container colour is configured.
            String stringColour = Json.getJsonString(objectColour, "container_transaction_search");
            if (!stringColour.equals("")) {
                final int addColour = Other.setColourFromHexString(stringColour);
                ViewGroup viewGroup = this.findViewById(android.R.id.content);
                viewGroup.getChildAt(0).setBackgroundColor(addColour);
            }

            if (this.textViewTitle != null) {
                String addString = Json.getJsonString(objectOther, "text_transaction_search_title");
                if (!addString.equals("")) {
                    this.textViewTitle.setText(addString);
                }
            }

            // Unlike most settings below, the edit-text colours are converted and passed even when
            // their keys are empty. An empty or non-numeric size is passed as 0, and what Design
            // makes of those values decides the result.
            int addHintColour = Other.setColourFromHexString(Json.getJsonString(objectColour, "font_transaction_search_input_hint"));
            float addTextSize = 0;
            String stringTextSize = Json.getJsonString(objectOther, "font_transaction_search_input_size");
            if (!stringTextSize.equals("")) {
                try {
                    addTextSize = Float.parseFloat(stringTextSize);
                } catch (NumberFormatException ex) {
                    addTextSize = 0;
                }
            }
            int addStrokeColour = Other.setColourFromHexString(Json.getJsonString(objectColour, "font_transaction_search_input_box_stroke"));
            int addTextColour = Other.setColourFromHexString(Json.getJsonString(objectColour, "font_transaction_search_input_text"));

            if (this.editTextSearch != null) {
                Design.setDesignEditTextProperties(this.editTextSearch, addHintColour, addStrokeColour, addTextColour, addTextSize);
            }

            // Draws a 1-pixel outline in the configured colour around the sort section with a
            // transparent fill. GradientDrawable stroke widths are in pixels.
            stringColour = Json.getJsonString(objectColour, "subcontainer_transaction_search_sort");
            if (!stringColour.equals("")) {
                final int addStrokeColour2 = Other.setColourFromHexString(stringColour);
                GradientDrawable drawableContainerSort = new GradientDrawable();
                drawableContainerSort.setColor(Color.TRANSPARENT);
                drawableContainerSort.setStroke(1, addStrokeColour2);
                this.findViewById(R.id.container_sort_outer).setBackground(drawableContainerSort);
            }

            TextView textViewTitleSort = this.findViewById(R.id.textview_title_sort);
            if (textViewTitleSort != null) {
                // Text, colour and size are each applied only when present. A size must parse to a
                // positive number in sp, so "0", "-2" or "abc" leave the layout's size in place.
                String addString = Json.getJsonString(objectOther, "text_transaction_search_sort_title");
                if (!addString.equals("")) {
                    textViewTitleSort.setText(addString);
                }

                addString = Json.getJsonString(objectColour, "font_transaction_search_sort_title");
                if (!addString.equals("")) {
                    final int addColour = Other.setColourFromHexString(addString);
                    textViewTitleSort.setTextColor(addColour);
                }

                addString = Json.getJsonString(objectOther, "font_transaction_search_full_sort_title_size");
                if (!addString.equals("")) {
                    float addSize = 0;
                    try {
                        addSize = Float.parseFloat(addString);
                    } catch (NumberFormatException ex) {
                        addSize = 0;
                    }
                    if (addSize > 0) {
                        textViewTitleSort.setTextSize(TypedValue.COMPLEX_UNIT_SP, addSize);
                    }
                }
            }

            // The radio buttons reuse the sort title's colour and size keys, so the options always
            // match the title. These loops reach only the buttons that initSort has already added.
            String stringFont = Json.getJsonString(objectColour, "font_transaction_search_sort_title");
            if (!stringFont.equals("")) {
                final int addColour = Other.setColourFromHexString(stringFont);
                for (int i = 0; i < this.radioGroupSort.getChildCount(); i++) {
                    ((RadioButton) this.radioGroupSort.getChildAt(i)).setTextColor(addColour);
                }
            }

            String stringSize = Json.getJsonString(objectOther, "font_transaction_search_full_sort_title_size");
            if (!stringSize.equals("")) {
                float addSize = 0;
                try {
                    addSize = Float.parseFloat(stringSize);
                } catch (NumberFormatException ex) {
                    addSize = 0;
                }
                if (addSize > 0) {
                    for (int i = 0; i < this.radioGroupSort.getChildCount(); i++) {
                        ((RadioButton) this.radioGroupSort.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, addSize);
                    }
                }
            }

            // The start and end date labels have separate text keys but share one colour key and
            // one size key. The two value views further down likewise share their colour and size
            // keys.
            TextView textViewTitleDateTimeStart = this.findViewById(R.id.textview_datestart_label);
            String addString = Json.getJsonString(objectOther, "text_transaction_search_datestart_label");
            if (!addString.equals("")) {
                textViewTitleDateTimeStart.setText(addString);
            }

            addString = Json.getJsonString(objectColour, "font_transaction_search_label");
            if (!addString.equals("")) {
                final int addColour = Other.setColourFromHexString(addString);
                textViewTitleDateTimeStart.setTextColor(addColour);
            }

            addString = Json.getJsonString(objectOther, "font_transaction_search_full_label_size");
            if (!addString.equals("")) {
                float addSize = 0;
                try {
                    addSize = Float.parseFloat(addString);
                } catch (NumberFormatException ex) {
                    addSize = 0;
                }
                if (addSize > 0) {
                    textViewTitleDateTimeStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, addSize);
                }
            }

            TextView textViewTitleDateTimeEnd = this.findViewById(R.id.textview_dateend_label);
            addString = Json.getJsonString(objectOther, "text_transaction_search_dateend_label");
            if (!addString.equals("")) {
                textViewTitleDateTimeEnd.setText(addString);
            }

            addString = Json.getJsonString(objectColour, "font_transaction_search_label");
            if (!addString.equals("")) {
                final int addColour = Other.setColourFromHexString(addString);
                textViewTitleDateTimeEnd.setTextColor(addColour);
            }

            addString = Json.getJsonString(objectOther, "font_transaction_search_full_label_size");
            if (!addString.equals("")) {
                float addSize = 0;
                try {
                    addSize = Float.parseFloat(addString);
                } catch (NumberFormatException ex) {
                    addSize = 0;
                }
                if (addSize > 0) {
                    textViewTitleDateTimeEnd.setTextSize(TypedValue.COMPLEX_UNIT_SP, addSize);
                }
            }

            TextView textViewValueDateTimeStart = this.findViewById(R.id.textview_datestart);

            addString = Json.getJsonString(objectColour, "font_transaction_search_value");
            if (!addString.equals("")) {
                final int addColour = Other.setColourFromHexString(addString);
                textViewValueDateTimeStart.setTextColor(addColour);
            }

            addString = Json.getJsonString(objectOther, "font_transaction_search_full_value_size");
            if (!addString.equals("")) {
                float addSize = 0;
                try {
                    addSize = Float.parseFloat(addString);
                } catch (NumberFormatException ex) {
                    addSize = 0;
                }
                if (addSize > 0) {
                    textViewValueDateTimeStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, addSize);
                }
            }

            TextView textViewValueDateTimeEnd = this.findViewById(R.id.textview_dateend);

            addString = Json.getJsonString(objectColour, "font_transaction_search_value");
            if (!addString.equals("")) {
                final int addColour = Other.setColourFromHexString(addString);
                textViewValueDateTimeEnd.setTextColor(addColour);
            }

            addString = Json.getJsonString(objectOther, "font_transaction_search_full_value_size");
            if (!addString.equals("")) {
                float addSize = 0;
                try {
                    addSize = Float.parseFloat(addString);
                } catch (NumberFormatException ex) {
                    addSize = 0;
                }
                if (addSize > 0) {
                    textViewValueDateTimeEnd.setTextSize(TypedValue.COMPLEX_UNIT_SP, addSize);
                }
            }

            // The search and cancel buttons always share the same background, text colour and text
            // size.
            stringColour = Json.getJsonString(objectColour, "button_transaction_search");
            if (!stringColour.equals("")) {
                final int addColour = Other.setColourFromHexString(stringColour);
                this.buttonSearch.setBackgroundColor(addColour);
                this.buttonCancel.setBackgroundColor(addColour);
            }

            stringFont = Json.getJsonString(objectColour, "font_transaction_search_button");
            if (!stringFont.equals("")) {
                final int addColour = Other.setColourFromHexString(stringFont);
                this.buttonSearch.setTextColor(addColour);
                this.buttonCancel.setTextColor(addColour);
            }

            stringSize = Json.getJsonString(objectOther, "font_transaction_search_button_size");
            if (!stringSize.equals("")) {
                float addSize = 0;
                try {
                    addSize = Float.parseFloat(stringSize);
                } catch (NumberFormatException ex) {
                    addSize = 0;
                }
                if (addSize > 0) {
                    this.buttonSearch.setTextSize(TypedValue.COMPLEX_UNIT_SP, addSize);
                    this.buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, addSize);
                }
            }
        }
    }

    /**
     * Builds one radio button per sort entry, with the id as its tag and its index as its view id.
     * For example, entries "new" and "cheap" get view ids 0 and 1, and a preselected "cheap"
     * checks the second button. setSelectedSortValue later turns the checked view id back into the
     * tag.
     */
    private void initSort() {
        try {
            JSONArray arrayMaster = new JSONArray(this.stringJsonSort);
            if (arrayMaster.length() > 0) {
                for (int i = 0; i < arrayMaster.length(); i++) {
                    JSONObject objectMaster = arrayMaster.getJSONObject(i);
                    RadioButton radioButton = new RadioButton(this);
                    radioButton.setTag(Json.getJsonString(objectMaster, "id"));
                    radioButton.setText(Json.getJsonString(objectMaster, "name"));
                    radioButton.setId(i);
                    this.radioGroupSort.addView(radioButton);
                }
                // A non-empty preselected sort id checks the matching option, or the first when no
                // option matches. Otherwise the first option is clicked so the group always has a
                // selection.
                if (this.stringSelectedSort != null) {
                    if (!this.stringSelectedSort.equals("")) {
                        RadioButton radioButton = this.radioGroupSort.findViewWithTag(this.stringSelectedSort);
                        if (radioButton == null) {
                            radioButton = (RadioButton) this.radioGroupSort.getChildAt(0);
                        }
                        radioButton.setChecked(true);
                    } else {
                        RadioButton radioButton = (RadioButton) this.radioGroupSort.getChildAt(0);
                        // performClick on an unchecked radio button checks it and notifies the
                        // group, just as a tap would.
                        radioButton.performClick();
                    }
                } else {
                    RadioButton radioButton = (RadioButton) this.radioGroupSort.getChildAt(0);
                    radioButton.performClick();
                }
                ((View) this.radioGroupSort.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) this.radioGroupSort.getParent()).setVisibility(View.GONE);
            }
        } catch (JSONException ex) {
            // Unparseable sort JSON skips the whole section and leaves its visibility as laid out.
            ex.printStackTrace();
        }
    }

    /**
     * Builds the category tree in two worker tasks. The first flags every category and collects
     * the roots, and the second builds the checkbox rows. The tree is attached on the UI thread
     * before the preselected ids are checked, so their listeners run against the finished tree. An
     * empty array never shows the overlay and builds nothing.
     */
    private void initCategory() {
        try {
            JSONArray arrayMaster = new JSONArray(this.stringJsonCategory);
            final int length = arrayMaster.length();
            if (length > 0) {
                this.containerCategoryOverlay.setVisibility(View.VISIBLE);
                super.addThread(new AsyncTaskProcess.TaskProcess() {
                    @Override
                    public void process(AsyncTaskProcess threadCategory) {
                        try {
                            // Compares every pair of categories, so the cost is n squared. A
                            // category has a parent when its parent id equals another category's
                            // id, and it has a child when another category names it as parent;
                            // comparisons with itself are skipped. Example: A{id 1, parent 0},
                            // B{id 2, parent 1} and C{id 3, parent 3} make A a root with hasChild,
                            // B gets hasParent, and C is a root with no flags.
                            boolean hasParent, hasChild;
                            String id, parentId, otherId, otherParentId;
                            JSONArray arrayParent = new JSONArray();
                            JSONObject category, otherCategory;
                            for (int i = 0; i < length; i++) {
                                category = arrayMaster.getJSONObject(i);
                                id = category.getString("id").trim();
                                parentId = category.getString("parent").trim();
                                hasParent = hasChild = false;
                                for (int j = 0; j < length; j++) {
                                    otherCategory = arrayMaster.getJSONObject(j);
                                    otherId = otherCategory.getString("id").trim();
                                    otherParentId = otherCategory.getString("parent").trim();
                                    if (!id.equals(otherId)) {
                                        if (parentId.equals(otherId)) {
                                            arrayMaster.getJSONObject(i).put("hasParent", true);
                                            hasParent = true;
                                        }
                                        if (id.equals(otherParentId)) {
                                            arrayMaster.getJSONObject(i).put("hasChild", true);
                                            hasChild = true;
                                        }
                                    }

                                    // Once both flags are set, the rest of the scan cannot change
                                    // anything for this category.
                                    if (hasParent && hasChild) {
                                        break;
                                    }
                                }

                                // Roots are the categories whose parent is not in the list,
                                // whether that parent id is missing, unknown or their own. Two
                                // categories naming each other as parent both get hasParent, so
                                // neither is a root and neither appears. category is the array's
                                // own element, so the flags written above are serialised with
                                // arrayParent.
                                if (!hasParent) {
                                    arrayParent.put(category);
                                }
                            }

                            // The flagged array is stored back because non-root calls of
                            // findCategoryChild read hasChild from stringJsonCategory.
                            Search.this.stringJsonCategory = arrayMaster.toString();

                            Search.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The row-building task is started from the UI thread. Its
                                    // container carries the root tag and the container_child id.
                                    // The tag makes findCategoryChild treat it as the top level,
                                    // and the id is how the chip rebuild and
                                    // setSelectedCategoryValues find it later.
                                    Search.super.addThread(new AsyncTaskProcess.TaskProcess() {
                                        @Override
                                        public void process(AsyncTaskProcess childThread) {
                                            final LinearLayout container = new LinearLayout(Search.this);
                                            container.setLayoutParams(new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                            ));
                                            container.setOrientation(LinearLayout.VERTICAL);
                                            container.setTag(Search.this.getString(R.string.item_search_xml_tag_container_category_list));
                                            container.setId(R.id.container_child);
                                            Search.this.findCategoryChild(arrayParent.toString(), container);
                                            Search.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Preselection runs only after the tree is attached,
                                                    // because setSelectedCategories finds checkboxes by
                                                    // tag under containerCategoryList.
                                                    Search.this.containerCategoryList.addView(container);
                                                    Search.this.containerCategoryOverlay.setVisibility(View.GONE);
                                                    Search.this.setSelectedCategories();
                                                }
                                            });
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills one level of the category tree and recurses per row. At the root, every entry of the
     * given array is added. Below the root, the given string is a parent id, and rows are made
     * from the full category list for entries with that parent, except the parent itself (a root
     * may name itself as parent). Recursion depth equals the depth of the category tree.
     */
    private void findCategoryChild(String string, View view) {
        try {
            JSONArray array;
            // A view without a tag is treated as a non-root container, so its rows come from the
            // flagged full list.
            Object object = view.getTag();
            if (object == null) {
                object = "";
            }
            boolean isRoot = object.equals(this.getString(R.string.item_search_xml_tag_container_category_list));
            if (isRoot) {
                array = new JSONArray(string);
            } else {
                array = new JSONArray(this.stringJsonCategory);
            }

            int length = array.length();
            if (length > 0) {
                // findViewById also matches the view itself, so when the given view carries the
                // container_child id, that view is the one cleared and filled. removeAllViews
                // makes a repeated call rebuild the level instead of appending to it.
                LinearLayout container = view.findViewById(R.id.container_child);
                if (container != null) {
                    container.removeAllViews();
                }

                try {
                    JSONObject category;
                    MaterialCheckBox checkBoxParent = view.findViewById(R.id.checkbox);
                    boolean isParentChecked = !isRoot && checkBoxParent != null ? checkBoxParent.isChecked() : false;
                    for (int i = 0; i < length; i++) {
                        category = array.getJSONObject(i);
                        if (isRoot || string.trim().equals(Json.getJsonString(category, "parent").trim()) && !string.trim().equals(Json.getJsonString(category, "id").trim())) {
                            // hasChild comes from the flags written in initCategory. Rows without
                            // it get no arrow and no expand handler.
                            boolean hasChild = false;
                            if (category.has("hasChild")) {
                                hasChild = category.getBoolean("hasChild");
                            }
                            final View viewCategoryCheckbox = this.getLayoutInflater().inflate(R.layout.sub_activity_item_search_category_checkbox, null, false);
                            MaterialCheckBox checkBox = viewCategoryCheckbox.findViewById(R.id.checkbox);
                            checkBox.setTag(Json.getJsonString(category, "id").trim());
                            checkBox.setText(Json.getJsonString(category, "name"));
                            // Each row's listener passes the view two levels above the checkbox to
                            // checkCheckedCategory as the row. It passes itself as well, so the
                            // silent updates made there can reattach it.
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    Log.wtf(Search.this.getClass().getName(), "Current Value (OnChecked): " + isChecked);
                                    View viewParent = ((View) buttonView.getParent().getParent());
                                    Search.this.checkCheckedCategory(viewParent, this);
                                }
                            });

                            if (hasChild) {
                                viewCategoryCheckbox.findViewById(R.id.imageview_arrow_left).setVisibility(View.VISIBLE);
                                viewCategoryCheckbox.findViewById(R.id.imageview_arrow_down).setVisibility(View.GONE);
                                // Tapping the row itself, rather than its checkbox, shows or hides
                                // the child container and swaps the left and down arrows.
                                viewCategoryCheckbox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        LinearLayout containerNew = v.findViewById(R.id.container_child);
                                        containerNew.setVisibility(containerNew.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                        viewCategoryCheckbox.findViewById(R.id.imageview_arrow_left).setVisibility(viewCategoryCheckbox.findViewById(R.id.imageview_arrow_left).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                        viewCategoryCheckbox.findViewById(R.id.imageview_arrow_down).setVisibility(viewCategoryCheckbox.findViewById(R.id.imageview_arrow_down).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                    }
                                });
                            }

                            // Rows are placed in the view's container_child when one is found, and
                            // otherwise directly in the view.
                            if (container != null) {
                                container.addView(viewCategoryCheckbox);
                            } else {
                                ((LinearLayout) view).addView(viewCategoryCheckbox);
                            }

                            checkBox.setChecked(isParentChecked);

                            // Recurses into this row's own child container using the row's id, so
                            // every row rescans the full list: n rows times n entries. A leaf row
                            // ends with an empty child container.
                            this.findCategoryChild(checkBox.getTag().toString(), viewCategoryCheckbox.findViewById(R.id.container_child));
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on every category check change, whether it comes from a tap or from code. It first
     * climbs from the changed row two view levels at a time, setting each ancestor's first
     * checkbox to whether all of that ancestor's direct child rows are checked. The climb stops at
     * a view tagged with the list tag or at one with no parent. It then pushes the row's state
     * down to all descendants and finally rebuilds the chips.
     */
    private void checkCheckedCategory(View viewChild, CompoundButton.OnCheckedChangeListener onCheckedListener) {
        String tagRoot = this.getString(R.string.item_search_xml_tag_container_category_list);
        Object object;
        View viewParent = (View) viewChild.getParent();
        if (viewParent.getParent() != null) {
            viewParent = (View) viewParent.getParent();
        }
        if (viewParent != null) {
            object = viewParent.getTag();
        } else {
            object = null;
        }
        while (viewParent != null && (object == null || !(object instanceof String) || !object.equals(tagRoot))) {
            MaterialCheckBox checkBox = viewParent.findViewById(R.id.checkbox);
            // The listener is detached while the ancestor's checkbox is set. Otherwise that change
            // would run this method for the ancestor and push its new state down. For example,
            // unchecking one child would uncheck the parent, and the parent's listener would then
            // uncheck all the siblings.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(this.checkCheckedChildCategory(viewParent));
            checkBox.setOnCheckedChangeListener(onCheckedListener);
            viewParent = (View) viewParent.getParent();
            if (viewParent.getParent() != null) {
                viewParent = (View) viewParent.getParent();
            }
            if (viewParent != null) {
                object = viewParent.getTag();
            } else {
                object = null;
            }
        }

        LinearLayout containerChild = viewChild.findViewById(R.id.container_child);
        // Descendants follow the changed row. Checking a parent checks its whole subtree, and
        // unchecking it clears the whole subtree.
        this.checkCheckedCategoryChild(((MaterialCheckBox) viewChild.findViewById(R.id.checkbox)).isChecked(), containerChild, onCheckedListener);

        // Chips are rebuilt from the whole tree on a worker thread, then swapped in on the UI
        // thread. The tasks run one at a time in order, so the last check's chips are swapped in
        // last. The section is hidden when no chips remain.
        super.addThread(new AsyncTaskProcess.TaskProcess() {
            @Override
            public void process(final AsyncTaskProcess threadCheckedAdd) {
                final ChipGroup chipGroup = new ChipGroup(Search.this);
                chipGroup.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                // The search starts from the first container_child under the list, which is the
                // root container built in initCategory.
                LinearLayout containerChild = containerCategoryList.findViewById(R.id.container_child);
                Search.this.checkAllCheckedCategory(chipGroup, containerChild);

                Search.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Search.this.containerCategory.removeAllViews();
                        Search.this.containerCategory.addView(chipGroup);
                        if (chipGroup.getChildCount() > 0) {
                            Search.this.containerCategory.setVisibility(View.VISIBLE);
                        } else {
                            Search.this.containerCategory.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Walks the rows depth first. A checked row becomes one chip and its subtree is not visited,
     * while an unchecked row is searched further down. Because ancestors are checked when all
     * their children are, X and Y both checked under P give a single chip P, while only X checked
     * gives chip X.
     */
    private void checkAllCheckedCategory(final ChipGroup chipGroup, LinearLayout container) {
        if (container != null && chipGroup != null) {
            int childCount = container.getChildCount();
            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    View view = container.getChildAt(i);
                    MaterialCheckBox checkBox = view.findViewById(R.id.checkbox);
                    if (checkBox.isChecked()) {
                        Chip chip = new Chip(this);
                        chip.setTag(checkBox.getTag());
                        chip.setText(checkBox.getText());
                        chip.setCloseIconVisible(true);
                        // Closing a chip clicks the checkbox found by its category id. That
                        // unchecks it through the normal listener, which also clears its subtree
                        // and rebuilds the chips.
                        chip.setOnCloseIconClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MaterialCheckBox currentCheckBox = containerCategoryList.findViewWithTag(v.getTag());
                                if (currentCheckBox != null) {
                                    currentCheckBox.performClick();
                                }
                            }
                        });
                        chipGroup.addView(chip);
                    } else {
                        LinearLayout viewContainer = view.findViewById(R.id.container_child);
                        Search.this.checkAllCheckedCategory(chipGroup, viewContainer);
                    }
                }
            }
        }
    }

    /**
     * Sets every descendant with its listener detached, so the upward climb and chip rebuild do
     * not run once per row; checkCheckedCategory rebuilds the chips once afterwards. An empty
     * container, as a leaf has, is hidden instead.
     */
    private void checkCheckedCategoryChild(boolean isChecked, LinearLayout container, CompoundButton.OnCheckedChangeListener onCheckedListener) {
        int childCount = container.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View view = container.getChildAt(i);
                MaterialCheckBox checkBox = view.findViewById(R.id.checkbox);
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(isChecked);
                checkBox.setOnCheckedChangeListener(onCheckedListener);
                LinearLayout viewContainer = view.findViewById(R.id.container_child);
                this.checkCheckedCategoryChild(isChecked, viewContainer, onCheckedListener);
            }
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when the row has at least one child row and every child's checkbox is
     * checked, stopping at the first unchecked one. Example: children checked, checked, unchecked
     * give false, and a row with no children also gives false.
     */
    private boolean checkCheckedChildCategory(View viewParent) {
        boolean result = false;
        LinearLayout container = viewParent.findViewById(R.id.container_child);
        int childCount = container.getChildCount();
        if (childCount > 0) {
            result = true;
            for (int i = 0; i < childCount; i++) {
                View view = container.getChildAt(i);
                MaterialCheckBox checkBox = view.findViewById(R.id.checkbox);
                result = checkBox.isChecked();
                if (!result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Checks each preselected id with setChecked, which fires the row listener, so parents cascade
     * down and ancestors update just as on a tap. applySearch returns only leaf ids, so feeding
     * them back here rebuilds the same parent states. Unparseable selection text gives an empty
     * list, and ids not in the tree are ignored.
     */
    private void setSelectedCategories() {
        try {
            JSONArray arraySelected = new JSONArray();
            try {
                arraySelected = new JSONArray(this.stringJsonSelectedCategory);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            for (int i = 0; i < arraySelected.length(); i++) {
                JSONObject object = arraySelected.getJSONObject(i);
                MaterialCheckBox checkBox = this.containerCategoryList.findViewWithTag(Json.getJsonString(object, "id").trim());
                if (checkBox != null) {
                    checkBox.setChecked(true);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the flat brand list in one worker task. The list is attached and the preselection
     * applied on the UI thread only when at least one row was built.
     */
    private void initBrand() {
        try {
            JSONArray arrayMaster = new JSONArray(this.stringJsonBrand);
            final int length = arrayMaster.length();
            if (length > 0) {
                this.containerBrandOverlay.setVisibility(View.VISIBLE);
                super.addThread(new AsyncTaskProcess.TaskProcess() {
                    @Override
                    public void process(AsyncTaskProcess threadBrand) {
                        final LinearLayout container = new LinearLayout(Search.this);
                        container.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        ));
                        container.setId(R.id.container_child);
                        container.setOrientation(LinearLayout.VERTICAL);
                        try {
                            for (int i = 0; i < length; i++) {
                                JSONObject object = arrayMaster.getJSONObject(i);
                                View viewBrandCheckbox = Search.this.getLayoutInflater().inflate(R.layout.sub_activity_item_search_brand_checkbox, null, false);
                                final MaterialCheckBox checkBox = viewBrandCheckbox.findViewById(R.id.checkbox);
                                checkBox.setText(Json.getJsonString(object, "name"));
                                checkBox.setTag(Json.getJsonString(object, "id").trim());
                                // Chips follow check changes one for one. Checking adds a chip
                                // tagged with the brand id at the end of chipGroupBrand, and
                                // unchecking removes the chip found by that tag. setChecked
                                // notifies only on a real state change, so checking an already
                                // checked brand adds no second chip.
                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            Chip chip = new Chip(Search.this);
                                            chip.setTag(buttonView.getTag());
                                            chip.setText(buttonView.getText());
                                            chip.setCloseIconVisible(true);
                                            // The close icon clicks the matching checkbox, which
                                            // unchecks it and so removes this chip through the
                                            // listener above.
                                            chip.setOnCloseIconClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    containerBrandList.findViewWithTag(buttonView.getTag()).performClick();
                                                }
                                            });
                                            chipGroupBrand.addView(chip);
                                        } else {
                                            chipGroupBrand.removeView(chipGroupBrand.findViewWithTag(buttonView.getTag()));
                                        }
                                    }
                                });
                                container.addView(viewBrandCheckbox);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        // If parsing fails partway through, the rows built before the failure are
                        // still attached.
                        if (container.getChildCount() > 0) {
                            Search.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Search.this.containerBrandList.addView(container);
                                    Search.this.containerBrandOverlay.setVisibility(View.GONE);
                                    Search.this.setSelectedBrands();
                                }
                            });
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks the preselected brands by id, and each check runs the listener and so creates its
     * chip. Ids with no matching row are skipped, and unparseable selection text checks nothing.
     */
    private void setSelectedBrands() {
        try {
            JSONArray arraySelected = new JSONArray();
            try {
                arraySelected = new JSONArray(this.stringJsonSelectedBrand);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            for (int i = 0; i < arraySelected.length(); i++) {
                JSONObject object = arraySelected.getJSONObject(i);
                final MaterialCheckBox checkBox = this.containerBrandList.findViewWithTag(Json.getJsonString(object, "id").trim());
                if (checkBox != null) {
                    checkBox.setChecked(true);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The seek bar covers 0 to 100 percent of doublePriceMax, and the text field holds the
     * absolute maximum price; each one updates the other. Only the upper bound can be edited on
     * this screen.
     */
    private void initPrice() {
        try {
            JSONObject objectMaster = new JSONObject(this.stringJsonPrice);

            double valuePriceSaleMin, valuePriceCustomMin, valuePriceSaleMax, valuePriceCustomMax;
            try {
                valuePriceSaleMin = Double.parseDouble(Json.getJsonString(objectMaster, "price_sale_min"));
            } catch (NumberFormatException ex) {
                valuePriceSaleMin = 0;
            }
            try {
                valuePriceCustomMin = Double.parseDouble(Json.getJsonString(objectMaster, "price_custom_min"));
            } catch (NumberFormatException ex) {
                valuePriceCustomMin = 0;
            }
            try {
                valuePriceSaleMax = Double.parseDouble(Json.getJsonString(objectMaster, "price_sale_max"));
            } catch (NumberFormatException ex) {
                valuePriceSaleMax = 0;
            }
            try {
                valuePriceCustomMax = Double.parseDouble(Json.getJsonString(objectMaster, "price_custom_max"));
            } catch (NumberFormatException ex) {
                valuePriceCustomMax = 0;
            }
            Log.wtf(this.getClass().getName(), "Init price: " + objectMaster + ", " + valuePriceSaleMin + ", " + valuePriceSaleMax + ", " + valuePriceCustomMin + ", " + valuePriceCustomMax);
            // Takes the widest range over both price kinds. Sale min 10 and custom min 5 give 5,
            // and sale max 200 and custom max 350 give 350. A field that does not parse counts as
            // 0, which can pull the minimum down to 0.
            this.doublePriceMin = Math.min(valuePriceSaleMin, valuePriceCustomMin);
            this.doublePriceMax = Math.max(valuePriceSaleMax, valuePriceCustomMax);

            final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Converts percent to price and truncates. Progress 25 with a max of 350 gives
                    // 87.5, shown as 87.
                    double valueCurrent = (double) progress / 100 * Search.this.doublePriceMax;
                    Search.this.editTextPriceMax.setText(Integer.toString((int) valueCurrent));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    double valueCurrent;

                    try {
                        valueCurrent = Double.parseDouble(s.toString());
                    } catch (NumberFormatException ex) {
                        valueCurrent = 0;
                    }

                    // Out-of-range input is clamped and written back. Writing it back re-enters
                    // this watcher with the clamped text, which then passes. Empty or non-numeric
                    // text counts as 0 but is not rewritten.
                    if (valueCurrent < 0) {
                        valueCurrent = 0;
                        Search.this.editTextPriceMax.setText(Integer.toString((int) valueCurrent));
                    } else {
                        if (valueCurrent > Search.this.doublePriceMax) {
                            valueCurrent = Search.this.doublePriceMax;
                            Search.this.editTextPriceMax.setText(Integer.toString((int) valueCurrent));
                        }
                    }

                    // The seek bar listener is detached while the progress is set, otherwise the
                    // bar would write its truncated price back into the field as the user types.
                    // Example: a max of 350 and a typed 100 give progress 28. With a max of 0
                    // every value is clamped to 0, and 0/0 is NaN, which Java casts to 0.
                    Search.this.seekBarPriceMax.setOnSeekBarChangeListener(null);
                    Search.this.seekBarPriceMax.setProgress((int) (valueCurrent / Search.this.doublePriceMax * 100));
                    Search.this.seekBarPriceMax.setOnSeekBarChangeListener(seekBarChangeListener);
                }
            };

            // The range and both listeners are set first, so the setText below runs the watcher,
            // which moves the bar silently to match the selected max.
            this.seekBarPriceMax.setMax(100);
            this.seekBarPriceMax.setOnSeekBarChangeListener(seekBarChangeListener);
            this.editTextPriceMax.addTextChangedListener(textWatcher);
            this.editTextPriceMax.setText(Integer.toString((int) this.doubleSelectedPriceMax));

            // With a selected max, this usually repeats the progress the watcher has just set, and
            // an unchanged progress fires no listener. With no selected max, the bar moves to 100,
            // its listener fires and the field shows the full max, for example 350.
            if (this.doubleSelectedPriceMax > 0) {
                this.seekBarPriceMax.setProgress((int) (this.doubleSelectedPriceMax / this.doublePriceMax * 100));
            } else {
                this.seekBarPriceMax.setProgress(100);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the sort, categories and brands from the views, then the max from the text field,
     * where empty or non-numeric text gives 0. price_max and price_min are put as double extras,
     * and price_min is the value that was received.
     */
    private void applySearch() {
        this.setSelectedSortValue();
        this.setSelectedCategoryValues();
        this.setSelectedBrandValues();

        try {
            this.doubleSelectedPriceMax = Double.parseDouble(this.editTextPriceMax.getText().toString());
        } catch (NumberFormatException ex) {
            this.doubleSelectedPriceMax = 0;
        }

        Log.wtf(this.getClass().getName(), "Selected Values: " + this.stringSelectedSort);
        Log.wtf(this.getClass().getName(), "Selected Values: " + this.stringJsonSelectedCategory);
        Log.wtf(this.getClass().getName(), "Selected Values: " + this.stringJsonSelectedBrand);
        Log.wtf(this.getClass().getName(), "Selected Values: " + this.doubleSelectedPriceMax);

        Intent intent = new Intent();
        intent.putExtra("search", this.editTextSearch.getText().toString());
        intent.putExtra("sort", this.stringSelectedSort);
        intent.putExtra("category", this.stringJsonSelectedCategory);
        intent.putExtra("brand", this.stringJsonSelectedBrand);
        intent.putExtra("price_max", this.doubleSelectedPriceMax);
        intent.putExtra("price_min", this.doubleSelectedPriceMin);

        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    private void setSelectedSortValue() {
        // The returned sort value is the id stored in the checked button's tag, not its label.
        // With no button checked (no sort options) the given sort is returned unchanged.
        View radioButton = this.radioGroupSort.findViewById(this.radioGroupSort.getCheckedRadioButtonId());
        if (radioButton != null) {
            this.stringSelectedSort = radioButton.getTag().toString();
        }
    }

    /**
     * Serialises the checked leaf categories. Before the tree is attached there is no
     * container_child under the list, so the result is an empty array.
     */
    private void setSelectedCategoryValues() {
        JSONArray jsonArray = new JSONArray();
        try {
            LinearLayout container = this.containerCategoryList.findViewById(R.id.container_child);
            if (container != null) {
                this.getChildCategories(jsonArray, container);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        this.stringJsonSelectedCategory = jsonArray.toString();
    }

    /**
     * Reports leaf rows only. A row with child rows is never added itself, even when checked, and
     * is searched instead. Example: P checked with children X and Y yields X and Y, even though
     * the chip summary shows P.
     */
    private void getChildCategories(JSONArray jsonArray, LinearLayout container) throws JSONException {
        int childCount = container.getChildCount();

        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View view = container.getChildAt(i);
                MaterialCheckBox checkBox = view.findViewById(R.id.checkbox);
                LinearLayout containerChild = view.findViewById(R.id.container_child);
                if (containerChild.getChildCount() <= 0) {
                    if (checkBox.isChecked()) {
                        JSONObject object = new JSONObject();
                        object.put("id", checkBox.getTag());
                        object.put("name", checkBox.getText());
                        jsonArray.put(object);
                    }
                } else {
                    this.getChildCategories(jsonArray, containerChild);
                }
            }
        }
    }

    /**
     * Collects the checked brands in list order as objects with id and name. A list that was never
     * built gives an empty array.
     */
    private void setSelectedBrandValues() {
        JSONArray jsonArray = new JSONArray();
        try {
            LinearLayout container = this.containerBrandList.findViewById(R.id.container_child);
            if (container != null) {
                int childCount = container.getChildCount();

                if (childCount > 0) {
                    for (int i = 0; i < childCount; i++) {
                        View view = container.getChildAt(i);
                        MaterialCheckBox checkBox = view.findViewById(R.id.checkbox);
                        if (checkBox.isChecked()) {
                            JSONObject object = new JSONObject();
                            object.put("id", checkBox.getTag());
                            object.put("name", checkBox.getText());
                            jsonArray.put(object);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        this.stringJsonSelectedBrand = jsonArray.toString();
    }
}
