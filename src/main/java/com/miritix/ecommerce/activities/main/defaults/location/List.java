/*
 * Shows a paged list of locations styled from the stored application structure, or hands over to a
 * dynamic location screen when the structure defines one. onCreate first runs
 * checkDynamicActivity, which starts the dynamic activity and finishes this one when any structure
 * entry has location "location". initView then adds or reuses the list fragment, and initDesign
 * reads the "loclist" container entry, styles the title, and attaches an anonymous listener that
 * holds the parsed colours and texts. That listener styles the fragment's view and each bound row,
 * loads the first page once the fragment view exists, loads more on next-page requests, and opens
 * the location detail screen for a selected item. getLocations guards against overlapping requests
 * with getLocationProcess, and setLocations converts each reply page into Location elements and
 * advances page.
 */
package com.miritix.ecommerce.activities.main.defaults.location;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.fragments.defaults.location.ListAdapter;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.view.ImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class List extends AppBaseActivity {

    private LinearLayout container;
    private com.miritix.ecommerce.fragments.defaults.location.List listFragment;
    private ProgressBar progressBarList;

    private int limit, page;
    /**
     * True while a location request is in flight. getLocations ignores calls while it is set.
     */
    private boolean getLocationProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_list);

        checkDynamicActivity();
        // finish() only marks the activity to close, so initView still runs and builds the list
        // even after the hand-off to the dynamic screen.
        initView();
    }

    /**
     * Any entry whose location is "location", in any case, triggers the hand-off. Type and
     * design_code are not checked here. If the stored structure has no "data" array, getJSONArray
     * throws, the exception is caught, locationTag stays empty and this screen is kept.
     */
    private void checkDynamicActivity() {
        String applicationStructure = AppSharedPreferences.getInstance().get("application_structure", "{}");
        String locationTag = "";
        try {
            JSONObject structureJson = new JSONObject(applicationStructure);
            JSONArray structureJsonArray = structureJson.getJSONArray("data");
            for (int x = 0; x < structureJsonArray.length(); x++) {
                JSONObject structureJObj = structureJsonArray.getJSONObject(x);
                String location = Json.getJsonString(structureJObj, "location");
                if (location.toLowerCase().equals("location")) {
                    // Any non-empty marker works here, because only its emptiness is tested below.
                    locationTag = "exists";
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!locationTag.equals("")) {
            callDynamicLocationActivity();
            finish();
        }
    }

    private void initView() {
        // page starts at 0 and limit at 10, so the first request asks for page 0 of 10 items and a
        // successful reply moves page to 1.
        page = 0;
        limit = 10;
        getLocationProcess = false;
        container = findViewById(R.id.layout_container);
        // A fragment restored after a recreation is reused, so it gets the listener and no second
        // list is added.
        listFragment = (com.miritix.ecommerce.fragments.defaults.location.List) getSupportFragmentManager().findFragmentById(R.id.layout_container);
        if (listFragment == null) {
            listFragment = com.miritix.ecommerce.fragments.defaults.location.List.newInstance();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.layout_container, listFragment);
            fragmentTransaction.commit();
        }

        progressBarList = findViewById(R.id.progressbar_list);

        // The base class is set up before initDesign, because the title styling reads the
        // inherited textViewTitle.
        super.initAppBaseActivity();
        super.setAppBaseActivityTitle(null);

        try {
            initDesign();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws only when the stored structure string is not valid JSON. onCreate's caller catches
     * that, and in that case no listener is attached to the fragment.
     */
    private void initDesign() throws JSONException {
        JSONObject design = new JSONObject(AppSharedPreferences.getInstance().get("application_structure", "{}"));
        if (Json.validateJsonObject(design, "data")) {
            JSONArray dataArray = design.getJSONArray("data");
            // Cleared once the array is taken out, so when no entry matches, design ends up null
            // rather than the whole structure. When there is no "data" array at all, design stays
            // the whole parsed structure.
            design = null;
            for (int x = 0; x < dataArray.length(); x++) {
                JSONObject data = dataArray.getJSONObject(x);
                String location = Json.getJsonString(data, "location");
                String type_ = Json.getJsonString(data, "type");
                String design_code = Json.getJsonString(data, "design_code");

                // Only a "container" entry at location "loclist" with an empty design_code styles
                // this screen. The comparisons ignore case.
                if (location.toLowerCase().equals("loclist") && type_.toLowerCase().equals("container") && design_code.toLowerCase().equals("")) {
                    design = data;
                    break;
                }
            }
        }

        JSONObject other, colour;
        // Malformed or missing "other" and "colour" strings fall back to empty objects, so every
        // later lookup runs against a non-null object.
        String other_ = Json.getJsonString(design, "other");
        try {
            other = new JSONObject(other_);
        } catch (JSONException ex) {
            other = new JSONObject();
        }

        String colour_ = Json.getJsonString(design, "colour");
        try {
            colour = new JSONObject(colour_);
        } catch (JSONException ex) {
            colour = new JSONObject();
        }

        Log.wtf(getClass().getName(), "Design postInit:\n" + design + ", Other:\n" + other + ", Colour:\n" + colour);

        Log.wtf(getClass().getName(), "Design postInit: " + textViewTitle);

        // The first child of android.R.id.content is the layout root set by setContentView, so
        // "container" colours the whole screen.
        String layoutColor_ = Json.getJsonString(colour, "container");
        if (!layoutColor_.equals("")) {
            ViewGroup contentView = findViewById(android.R.id.content);
            View mRootView = contentView.getChildAt(0);
            mRootView.setBackgroundColor(Other.setColourFromHexString(layoutColor_));
        }

        if (textViewTitle != null) {
            // Text View Title Text ----------------------
            String title_ = Json.getJsonString(other, "text_title");
            if (!title_.equals("")) {
                textViewTitle.setText(title_);
            }

            // Text View Title Text Color ----------------------
            String colorText_ = Json.getJsonString(colour, "font_title");
            if (!colorText_.equals("")) {
                textViewTitle.setTextColor(Other.setColourFromHexString(colorText_));
            }

            // Text View Title Text Size ----------------------
            String textSize_ = Json.getJsonString(other, "font_title_size");
            // Sizes are in sp. A value that does not parse stays 0, and only a positive number is
            // applied. For example, "20" gives 20sp and "0" leaves the layout size.
            float textSize = 0;
            if (!textSize_.equals("")) {
                try {
                    textSize = Float.parseFloat(textSize_);
                } catch (NumberFormatException ignored) {
                }

                if (textSize > 0) {
                    textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                }
            }
        }

        // These copies are never reassigned, so the anonymous listener can capture them. other and
        // colour are assigned in both try and catch branches, so they are not effectively final
        // and cannot be captured directly.
        JSONObject finalColour = colour;
        JSONObject finalOther = other;
        com.miritix.ecommerce.fragments.defaults.location.List.FragmentLocationListener fragmentLocationListener = new com.miritix.ecommerce.fragments.defaults.location.List.FragmentLocationListener() {
            @Override
            public void onFragmentLocationPostInit(View view) {
                try {
                    initListDesign(view);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                getLocations();
            }

            @Override
            public void onFragmentListPostBind(ListAdapter.ViewHolder holder) {
                try {
                    initListElementDesign(holder);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnLocationSelected(com.miritix.ecommerce.elements.Location location) {
                // Passes the item's raw JSON, kept by setLocations, as the "data" extra of the
                // detail screen.
                callLocationActivity(location.getStringJson());
            }

            @Override
            public void OnLocationNextPage() {
                getLocations();
            }

            // view is the fragment's root. "container_list" colours it, and the no-item warning
            // text, colour and size are each applied only when set.
            private void initListDesign(View view) throws JSONException {
                String colorHex_ = Json.getJsonString(finalColour, "container_list");
                if (!colorHex_.equals("")) {
                    view.setBackgroundColor(Other.setColourFromHexString(colorHex_));
                }

                TextView textview = view.findViewById(R.id.textview_noitem_warning);

                // Text View No Item Warning Text ----------------------
                if (textview != null) {
                    String title_ = Json.getJsonString(finalOther, "text_list_warning_noitem");
                    if (!title_.equals("")) {
                        textview.setText(title_);
                    }

                    // Text View No Item Warning Text Color ----------------------
                    String colorText_ = Json.getJsonString(finalColour, "font_list_warning_noitem");
                    if (!colorText_.equals("")) {
                        textview.setTextColor(Other.setColourFromHexString(colorText_));
                    }

                    // Text View No Item Warning Text Size ----------------------
                    String textSize_ = Json.getJsonString(finalOther, "font_list_warning_noitem_size");
                    float textSize = 0;
                    if (!textSize_.equals("")) {
                        try {
                            textSize = Float.parseFloat(textSize_);
                        } catch (NumberFormatException ignored) {
                        }

                        if (textSize > 0) {
                            textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        }
                    }
                }
            }

            // Runs for every bound row, so row styling is reapplied to recycled views each time
            // they are bound.
            private void initListElementDesign(ListAdapter.ViewHolder holder) throws JSONException {
                String colorHex_ = Json.getJsonString(finalColour, "container_list_element");
                if (!colorHex_.equals("")) {
                    holder.container.setBackgroundColor(Other.setColourFromHexString(colorHex_));
                }

                // Text View Name Text ----------------------
                if (holder.textviewName != null) {
                    // Text View Name Text Color ----------------------
                    String colorText_ = Json.getJsonString(finalColour, "font_list_element_name");
                    if (!colorText_.equals("")) {
                        holder.textviewName.setTextColor(Other.setColourFromHexString(colorText_));
                    }

                    // Text View Name Text Size ----------------------
                    String textSize_ = Json.getJsonString(finalOther, "font_list_element_name_size");
                    float textSize = 0;
                    if (!textSize_.equals("")) {
                        try {
                            textSize = Float.parseFloat(textSize_);
                        } catch (NumberFormatException ignored) {
                        }

                        if (textSize > 0) {
                            holder.textviewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        }
                    }
                }

                // Text View Description Text ----------------------
                if (holder.textViewDescription != null) {
                    // Text View Description Text Color ----------------------
                    String colorText_ = Json.getJsonString(finalColour, "font_list_element_description");
                    if (!colorText_.equals("")) {
                        holder.textViewDescription.setTextColor(Other.setColourFromHexString(colorText_));
                    }

                    // Text View Description Text Size ----------------------
                    String textSize_ = Json.getJsonString(finalOther, "font_list_element_description_size");
                    float textSize = 0;
                    if (!textSize_.equals("")) {
                        try {
                            textSize = Float.parseFloat(textSize_);
                        } catch (NumberFormatException ignored) {
                        }

                        if (textSize > 0) {
                            holder.textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        }
                    }
                }

                if (holder.imageViewImage != null) {
                    String height_ = Json.getJsonString(finalOther, "image_list_element_height");
                    int height = 0;
                    if (!height_.equals("")) {
                        try {
                            height = Integer.parseInt(height_);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    // The height is read as whole dp, converted by Other.dp_to_px and written
                    // directly into the image's existing layout params. A value that is missing,
                    // not an integer, or not positive leaves the layout height untouched.
                    if (height > 0) {
                        height = Other.dp_to_px(List.this, height);
                        holder.imageViewImage.getLayoutParams().height = height;
                    }

                    String scaleType_ = Json.getJsonString(finalOther, "image_list_element_scale_type");
                    // The raw scale-type string goes to the app's ImageView helper unchanged,
                    // including when it is empty.
                    ImageView.setScaleType(holder.imageViewImage, scaleType_);
                }
            }
        };

        // The listener is set on each creation, including when the fragment was reused from a
        // recreation. The fresh activity therefore receives the fragment's callbacks instead of
        // the old one.
        listFragment.setListener(fragmentLocationListener);
    }

//region | ListFragment Next

    private void getLocations() {
        // The guard drops next-page calls while a request is running, so fast scrolling cannot
        // request the same page twice.
        if (!getLocationProcess) {
            // The flag is raised and the progress bar shown before the request starts. Both
            // callbacks lower the flag again.
            initGetLocation(true);

            try {
                JSONObject dataPost = new JSONObject();
                dataPost.put("column_listmode", true);
                dataPost.put("page", page);
                dataPost.put("limit", limit);

                // The initialization vector is built from the current time in milliseconds. Unlike
                // the coupon request, this body carries no user id, only list mode, page and
                // limit.
                String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
                String encIsi = Crypt.encrypt(App.cryptDefaultKey, iv, dataPost.toString());

                final AlertDialog loadingDialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.loading_label)).create();
                loadingDialog.show();
                baseActivityPostJsonResponseJson("ecommerce/master/location", encIsi, new OnBaseActivityHttpRequest() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        loadingDialog.dismiss();
                        try {
                            setLocations(response.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The flag is cleared after setLocations has run, so a next-page request
                        // made while the new items are being handed over is still ignored.
                        initGetLocation(false);
                    }

                    @Override
                    public void onFailure(JSONObject response, String responseString) {
                        loadingDialog.dismiss();
                        try {
                            onCommonHttpFailure(response, responseString, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // page is unchanged on failure, so the following request retries the same
                        // page.
                        initGetLocation(false);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initGetLocation(boolean process) {
        getLocationProcess = process;
        if (process) {
            progressBarList.setVisibility(View.VISIBLE);
        } else {
            progressBarList.setVisibility(View.GONE);
        }
    }

    /**
     * dataJson is the reply's "data" object, and its own "data" array holds the rows. Without that
     * array, nothing reaches the fragment and page stays put. An empty array still hands over an
     * empty list and advances page.
     */
    private void setLocations(JSONObject dataJson) throws JSONException {
        if (Json.validateJsonObject(dataJson, "data")) {
            ArrayList<com.miritix.ecommerce.elements.Location> locations = new ArrayList<>();
            JSONArray dataArray = dataJson.getJSONArray("data");
            for (int x = 0; x < dataArray.length(); x++) {
                JSONObject data = dataArray.getJSONObject(x);
                String id = Json.getJsonString(data, "id");
                String code = Json.getJsonString(data, "code");
                String title = Json.getJsonString(data, "name");
                String address = Json.getJsonString(data, "address");

                // Only id, code, name and address go through the constructor, with the other slots
                // left blank. City and image URL are set afterwards, and the raw JSON is kept for
                // the detail screen.
                com.miritix.ecommerce.elements.Location location = new com.miritix.ecommerce.elements.Location(id, code, title, "", "", "", address, "", "", "");
                location.setCity(Json.getJsonString(data, "city"));
                location.setImageUrl(Json.getJsonString(data, "image_url"));
                location.setStringJson(data.toString());

                locations.add(location);
            }

            listFragment.setLocations(locations);

            page++;
        }
    }

//endregion

    private void callLocationActivity(String data) {
        // Location here resolves to the Location activity in this package, which is why the
        // listener names the element class by its full name.
        Intent intent = new Intent(this, Location.class);
        intent.putExtra("data", data);
        startActivity(intent);
    }

    private void callDynamicLocationActivity() {
        // Opens the dynamic location activity with no extras. checkDynamicActivity closes this
        // screen right after.
        startActivity(new Intent(this, com.miritix.ecommerce.activities.main.dynamics.Location.class));
    }

}
