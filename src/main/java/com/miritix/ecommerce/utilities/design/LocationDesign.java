/*
 * Builds the views for location designs from server JSON. parseDesigns first turns a flat design
 * list into a tree: entries whose location is location become roots, and front or body entries are
 * placed below them in childs arrays. getContainerView inflates the container layout for a root
 * and hands its childs to the caller's postInitDesign. setContainerItem fills a container with one
 * tappable tile per entry of a location's data array, arranged in rows whose column count and tile
 * size come from the design's column field and its other JSON string.
 */
package com.miritix.ecommerce.utilities.design;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.activities.main.dynamics.Location;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Screen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationDesign {
    /**
     * The container is always cleared first; only design_code 0 builds content, so any other code
     * returns the emptied container.
     */
    public static View getContainerView(AppBaseActivity activity, JSONObject design, LinearLayout oldContainerView, Location.LocationDesignActions actions) throws JSONException {
        //empty all views
        oldContainerView.removeAllViews();
        String designType = Json.getJsonString(design, "design_code");
        if (designType.equals("0")) {
            String baseURL = "";
            try {
                AppSharedPreferences sharedPreference = AppSharedPreferences.getInstance();
                String globalSetting = sharedPreference.get("global_setting", "{}");
                JSONObject jsonObject = new JSONObject(globalSetting);
                baseURL = Json.getJsonString(jsonObject, "url_resource");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String optionJSON = Json.getJsonString(design, "other");
            JSONObject option;
            try {
                option = new JSONObject(optionJSON);
            } catch (JSONException e) {
                option = new JSONObject();
            }
            String designColourJSON = Json.getJsonString(design, "colour");
            JSONObject designColour;
            try {
                designColour = new JSONObject(designColourJSON);
            } catch (JSONException e) {
                designColour = new JSONObject();
            }

            // Inflated with the container as parent for its layout parameters but not attached, so
            // postInitDesign can fill it before it is added.
            View containerView = activity.getLayoutInflater().inflate(R.layout.activity_location_dynamic, oldContainerView, false);
            try {
                // childs is the array that parseDesigns attached to root designs; if it is
                // missing, the error is only printed and the unfilled layout is still added.
                actions.postInitDesign(design.getJSONArray("childs"), containerView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            oldContainerView.addView(containerView);
        }
        return oldContainerView;
    }

    /**
     * Lays out the entries of currentLocation's data array as square tiles in horizontal rows; a
     * missing data array throws JSONException to the caller.
     */
    public static View setContainerItem(AppBaseActivity activity, JSONObject design, JSONObject currentLocation, LinearLayout oldContainerView, Location.LocationDesignActions actions) throws JSONException {
        //empty all views
        oldContainerView.removeAllViews();
        JSONArray location = currentLocation.getJSONArray("data");
        String baseURL = "";
        try {
            AppSharedPreferences sharedPreference = AppSharedPreferences.getInstance();
            String globalSetting = sharedPreference.get("global_setting", "{}");
            JSONObject jsonObject = new JSONObject(globalSetting);
            baseURL = Json.getJsonString(jsonObject, "url_resource");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String optionJSON = Json.getJsonString(design, "other");
        JSONObject option;
        try {
            option = new JSONObject(optionJSON);
        } catch (JSONException e) {
            option = new JSONObject();
        }
        String designColourJSON = Json.getJsonString(design, "colour");
        JSONObject designColour;
        try {
            designColour = new JSONObject(designColourJSON);
        } catch (JSONException e) {
            designColour = new JSONObject();
        }

        int screenWidth = Screen.getScreenWidthPx(activity);
        // The column count comes from the design's column field first, then from option
        // item_limit; text that cannot be parsed leaves it at 0.
        String column_value = Json.getJsonString(design, "column");
        int column_number = 0;
        if (!column_value.equals("")) {
            try {
                column_number = Integer.parseInt(column_value);
            } catch (NumberFormatException ignored) {
            }
        }
        String item_limit = Json.getJsonString(option, "item_limit");
        if (column_number == 0) {
            if (!item_limit.equals("")) {
                try {
                    column_number = Integer.parseInt(item_limit);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        String item_size = Json.getJsonString(option, "item_size");
        int itemWidth = 0;
        // The tile width is the screen width split evenly, e.g. 1080 px with 4 columns gives 270
        // px tiles.
        if (column_number > 0) {
            itemWidth = screenWidth / column_number;
        } else {
            itemWidth = screenWidth;
        }
        // With no column count, option item_size gives the tile width after Other.dp_to_px, and
        // the column count is how many tiles fit, e.g. a 360 px result gives 1080 / 360 = 3
        // columns.
        if (column_number == 0) {
            if (!item_size.equals("")) {
                try {
                    itemWidth = Integer.parseInt(item_size);
                    itemWidth = Other.dp_to_px(activity, itemWidth);
                    column_number = screenWidth / itemWidth;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // The padding is a quarter of the width found so far, e.g. 270 px tiles get 67 px; the
        // fallback below does not recompute it.
        int item_padding = itemWidth / 4;

        Log.wtf(FrontDesign.class.getName(), "Location:" + column_number + "\n" + location);
        // If every source failed, or item_size was wider than the screen, fall back to one
        // full-width tile per row.
        if (column_number == 0) {
            column_number = 1;
            itemWidth = screenWidth;
        }
        LinearLayout currentLinearLayout = null;
        // A new row starts at each multiple of column_number, and the finished row is added at
        // that point; e.g. 5 entries in 2 columns give rows of 2, 2 and 1, with the last row added
        // after the loop.
        for (int a = 0; a < location.length(); a++) {
            if (a % column_number == 0) {
                if (currentLinearLayout != null) {
                    oldContainerView.addView(currentLinearLayout);
                }
                currentLinearLayout = new LinearLayout(activity);
                // Rows span the parent's width and are one tile tall, and centre gravity centres a
                // short last row.
                currentLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemWidth));
                currentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                currentLinearLayout.setGravity(Gravity.CENTER);
            }
            // Inflated against the row for its layout parameters, which are then replaced by a
            // square of itemWidth by itemWidth.
            View view = activity.getLayoutInflater().inflate(R.layout.sub_activity_location_design_item, currentLinearLayout, false);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);
            view.setLayoutParams(linearLayoutParams);
            JSONObject currentObject = location.getJSONObject(a);
            String name = Json.getJsonString(currentObject, "name");
            // An empty name leaves the layout's own text in the tile.
            if (!name.equals("")) {
                ((TextView) view.findViewById(R.id.textview_name)).setText(name);
            }
            String title_background_shape = Json.getJsonString(option, "title_background");

            // Only the radius_all option puts a circle behind the tile, tints it with
            // colour.title_background when that is set, and insets the tile by item_padding on
            // every side; other values keep the layout's default image.
            if (title_background_shape.equals("radius_all")) {
                ImageView imageView = view.findViewById(R.id.imageview_background);
                imageView.setImageResource(R.drawable.background_circle);

                String titleBackgroundColour = Json.getJsonString(designColour, "title_background");
                if (!titleBackgroundColour.equals("")) {
                    // background_circle is expected to be a layer list whose main layer is a
                    // GradientDrawable; the filter uses the same API 29 split as
                    // Design.setViewDrawableColor.
                    GradientDrawable gradientDrawable = (GradientDrawable) ((LayerDrawable) imageView.getDrawable()).findDrawableByLayerId(R.id.main);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        gradientDrawable.setColorFilter(new BlendModeColorFilter(Other.setColourFromHexString(titleBackgroundColour), BlendMode.SRC_ATOP));
                    } else {
                        gradientDrawable.setColorFilter(Other.setColourFromHexString(titleBackgroundColour), PorterDuff.Mode.SRC_ATOP);
                    }
                }

                view.setPadding(item_padding, item_padding, item_padding, item_padding);
            }
            // Each listener captures its own entry, so a tap reports the source "container", the
            // whole design and the tapped location object.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actions.OnItemPressed("container", design, currentObject);
                }
            });
            currentLinearLayout.addView(view);

        }
        // add the last row as well
        if (currentLinearLayout != null) {
            oldContainerView.addView(currentLinearLayout);
        }

        return oldContainerView;
    }

    /**
     * Keeps only entries whose location is location (ignoring case) as candidate roots, and
     * compares each with every front or body entry by trimmed id. A matching parent id sets
     * hasParent, and an entry naming the candidate as its parent sets hasChild; both flags are
     * written into the designs array itself. Candidates with no front or body parent become roots
     * and receive their childs tree.
     */
    public static JSONArray parseDesigns(JSONArray designs) throws JSONException {
        JSONArray rootDesigns = new JSONArray();
        int length = designs.length();
        for (int a = 0; a < length; a++) {
            JSONObject current_design = designs.getJSONObject(a);
            if (Json.getJsonString(current_design, "location").toLowerCase().equals("location")) {
                String currentID = Json.getJsonString(current_design, "id").trim();
                String currentParent = Json.getJsonString(current_design, "parent").trim();
                String currentLocation = "";
                boolean hasParent = false;
                boolean hasChild = false;
                // The scan stops as soon as both flags are set, since later entries cannot change
                // the result.
                for (int b = 0; b < length; b++) {
                    JSONObject comparedDesign = designs.getJSONObject(b);
                    currentLocation = Json.getJsonString(comparedDesign, "location").toLowerCase();
                    if (currentLocation.equals("front") || currentLocation.equals("body")) {
                        String comparedID = Json.getJsonString(comparedDesign, "id").trim();
                        String comparedParent = Json.getJsonString(comparedDesign, "parent").trim();
                        // An entry with the same id is skipped, so a design never counts as its
                        // own parent or child.
                        if (!currentID.equals(comparedID)) {
                            if (currentParent.equals(comparedID)) {
                                designs.getJSONObject(a).put("hasParent", true);
                                hasParent = true;
                            }
                            if (currentID.equals(comparedParent)) {
                                designs.getJSONObject(a).put("hasChild", true);
                                hasChild = true;
                            }
                        }
                        if (hasParent && hasChild) {
                            break;
                        }
                    }
                }
                // A parent that is itself a location entry is not counted, so such an entry still
                // becomes a root.
                if (!hasParent) {
                    rootDesigns.put(current_design);
                }
            }
        }
        // For example, a root with id 1 and a body entry with id 2 and parent 1 gets childs
        // containing entry 2.
        for (int a = 0; a < rootDesigns.length(); a++) {
            rootDesigns.getJSONObject(a).put("childs", findDesignChilds(rootDesigns.getJSONObject(a), designs));
        }
        return rootDesigns;
    }

    /**
     * Collects the front and body entries whose parent equals currentDesign's id, compared
     * untrimmed here, and recurses into those whose hasChild reads true. parseDesigns sets
     * hasChild only on location entries, so deeper levels are followed only when front or body
     * entries already carry that flag. Returns an empty array when hasChild is not true; on a
     * JSONException, the entries gathered so far are returned.
     */
    private static JSONArray findDesignChilds(JSONObject currentDesign, JSONArray designs) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (Json.getJsonString(currentDesign, "hasChild").equals("true")) {
                int length = designs.length();

                for (int b = 0; b < length; b++) {
                    JSONObject comparedDesign = designs.getJSONObject(b);
                    if (Json.getJsonString(comparedDesign, "location").toLowerCase().equals("front") || Json.getJsonString(comparedDesign, "location").toLowerCase().equals("body")) {
                        if (Json.getJsonString(comparedDesign, "parent").equals(Json.getJsonString(currentDesign, "id"))) {
                            jsonArray.put(comparedDesign);
                            if (Json.getJsonString(comparedDesign, "hasChild").equals("true")) {
                                comparedDesign.put("childs", findDesignChilds(comparedDesign, designs));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

}
