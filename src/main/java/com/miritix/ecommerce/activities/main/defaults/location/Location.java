/*
 * Shows one location's details, passed in as a JSON string extra, and then restyles the screen
 * from cached app settings. onCreate sets the layout and calls initView. initView reads the image
 * prefix from the "global_setting" preference, binds the detail views, fills them from the extra
 * and starts the image load. It then runs the base activity setup and finally initDesign.
 * initDesign must come after both the view binding and initAppBaseActivity, because it colours the
 * bound text views and reads textViewTitle, which it checks for null first.
 */
package com.miritix.ecommerce.activities.main.defaults.location;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Screen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location extends AppBaseActivity {

    private String id;
    private ImageView imageViewImage;
    private TextView textViewName;
    private TextView textViewAddress;
    private TextView textViewCity;
    private TextView textViewZipcode;
    private TextView textViewPhone;
    private TextView textViewFax;
    private TextView textViewEmail;
    private int screenWidthPx;
    /**
     * Prefix taken from the "url_resource" key of the cached global setting; it is concatenated in
     * front of the location's "image_url" to form the image address.
     */
    private String resourceStaticUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before initView, since initView looks up every detail view with
        // findViewById.
        setContentView(R.layout.activity_location);

        initView();

    }

    /**
     * Fills the detail views from the "data" extra, then runs the base setup and styling. finish()
     * only schedules the close: without the extra the method returns, and with invalid JSON the
     * steps after the if/else still run.
     */
    private void initView() {

        String locationData = getIntent().getStringExtra("data");
        if (locationData == null || locationData.equals("")) {
            Toast.makeText(this, getString(R.string.location_error_nolocation_label), Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            try {
                AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
                // The preference defaults to "{}", so a missing entry parses to an empty object
                // instead of throwing; a value that fails to parse is only logged, and
                // resourceStaticUrl is then left unset.
                JSONObject globalSettingJsonObject = new JSONObject(appSharedPreferences.get("global_setting", "{}"));
                resourceStaticUrl = Json.getJsonString(globalSettingJsonObject, "url_resource");
            } catch (JSONException error) {
                error.printStackTrace();
            }

            id = getIntent().getStringExtra("id");
            screenWidthPx = Screen.getScreenWidthPx(this);

            imageViewImage = findViewById(R.id.imageview_image);
            textViewName = findViewById(R.id.textview_name);
            textViewAddress = findViewById(R.id.textview_address);
            textViewCity = findViewById(R.id.textview_city);
            textViewZipcode = findViewById(R.id.textview_zipcode);
            textViewPhone = findViewById(R.id.textview_phone);
            textViewFax = findViewById(R.id.textview_fax);
            textViewEmail = findViewById(R.id.textview_email);

            try {
                JSONObject jsonObject = new JSONObject(locationData);

                // The address is plain concatenation with no separator added: a prefix ending in
                // "/res/" and an image_url of "loc/a.png" give ".../res/loc/a.png". The bitmap
                // callback is empty, so displaying the image relies on the helper placing it into
                // imageViewImage, which is passed in.
                Image.getImageLocalOrServer(this, resourceStaticUrl + Json.getJsonString(jsonObject, "image_url"), imageViewImage, false, "imageslocation", 0, 0, false, new Http.AfterDownloadImage() {
                    @Override
                    public void afterDownload(Bitmap bitmap) {

                    }
                });

                // Each text view is filled directly from the matching JSON key; note that the zip
                // code is read from "zip".
                textViewName.setText(Json.getJsonString(jsonObject, "name"));
                textViewAddress.setText(Json.getJsonString(jsonObject, "address"));
                textViewCity.setText(Json.getJsonString(jsonObject, "city"));
                textViewZipcode.setText(Json.getJsonString(jsonObject, "zip"));
                textViewPhone.setText(Json.getJsonString(jsonObject, "phone"));
                textViewFax.setText(Json.getJsonString(jsonObject, "fax"));
                textViewEmail.setText(Json.getJsonString(jsonObject, "email"));

            } catch (JSONException error) {
                error.printStackTrace();
                Toast.makeText(this, getString(R.string.location_error_nolocation_label), Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        // The base setup runs after the detail views are filled and is given null as the title;
        // initDesign may afterwards replace the title text with the "text_title" setting.
        super.initAppBaseActivity();
        super.setAppBaseActivityTitle(null);

        try {
            // A JSON failure in the design pass is only logged, so any styling applied before the
            // failure stays in place.
            initDesign();
        } catch (JSONException error) {
            error.printStackTrace();
        }

    }

    /**
     * Finds, in the cached "application_structure" list, the first entry whose location is
     * "location", whose type is "container" and whose design code is empty, then applies that
     * entry's settings. Its "colour" and "other" values are JSON strings nested inside the entry,
     * and each falls back to an empty object when it does not parse. A missing key therefore
     * simply leaves that view with its layout defaults.
     */
    private void initDesign() throws JSONException {

        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
        JSONObject jsonObjectResponse = new JSONObject(appSharedPreferences.get("application_structure", "{}"));
        JSONArray jsonArray;
        String stringTemp = "";
        JSONObject jsonObjectTemp;

        if (Json.validateJsonObject(jsonObjectResponse, "data")) {
            jsonArray = jsonObjectResponse.getJSONArray("data");
            // The variable is cleared so that styling is read only from a matching entry, never
            // from the whole structure; if no entry matches, it stays null and the lookups below
            // are passed null.
            jsonObjectResponse = null;
            for (int x = 0; x < jsonArray.length(); x++) {
                jsonObjectTemp = jsonArray.getJSONObject(x);
                stringTemp = Json.getJsonString(jsonObjectTemp, "location");
                // toLowerCase makes every comparison case-insensitive, so values such as
                // "Location" or "CONTAINER" also match.
                if (stringTemp.toLowerCase().equals("location")) {
                    stringTemp = Json.getJsonString(jsonObjectTemp, "type");
                    if (stringTemp.toLowerCase().equals("container")) {
                        stringTemp = Json.getJsonString(jsonObjectTemp, "design_code");
                        // Only an entry with an empty design code is taken, and the break keeps
                        // the first one when several qualify.
                        if (stringTemp.toLowerCase().equals("")) {
                            jsonObjectResponse = jsonObjectTemp;
                            break;
                        }
                    }
                }
            }
        }

        stringTemp = Json.getJsonString(jsonObjectResponse, "other");
        JSONObject jsonObjectOther;
        try {
            jsonObjectOther = new JSONObject(stringTemp);
        } catch (JSONException error) {
            jsonObjectOther = new JSONObject();
        }

        String stringColour = Json.getJsonString(jsonObjectResponse, "colour");
        JSONObject jsonObjectColour;
        try {
            jsonObjectColour = new JSONObject(stringColour);
        } catch (JSONException error) {
            jsonObjectColour = new JSONObject();
        }

        Log.wtf(this.getClass().getName(), "Design postInit:\n" + jsonObjectResponse + ", Other:\n" + jsonObjectOther + ", Colour:\n" + jsonObjectColour);

        Log.wtf(this.getClass().getName(), "Design postInit: " + textViewTitle);

        // The container colour goes on the first child of the activity's content frame, which is
        // the root view of activity_location.
        stringTemp = Json.getJsonString(jsonObjectColour, "container");
        if (!stringTemp.equals("")) {
            ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0).setBackgroundColor(Other.setColourFromHexString(stringTemp));
        }

        // textViewTitle belongs to the base activity, so the whole title block is skipped when the
        // base setup did not provide one.
        if (textViewTitle != null) {
            stringTemp = Json.getJsonString(jsonObjectOther, "text_title");
            if (!stringTemp.equals("")) {
                textViewTitle.setText(stringTemp);
            }

            stringTemp = Json.getJsonString(jsonObjectColour, "font_title");
            if (!stringTemp.equals("")) {
                textViewTitle.setTextColor(Other.setColourFromHexString(stringTemp));
            }

            // Sizes are applied in sp, so "18" gives 18sp. Text that is not a number leaves the
            // value at 0 after the caught NumberFormatException and, like zero or a negative
            // value, leaves the size unchanged.
            stringTemp = Json.getJsonString(jsonObjectOther, "font_title_size");
            if (!stringTemp.equals("")) {
                float stringTempFloat = 0;
                try {
                    stringTempFloat = Float.parseFloat(stringTemp);
                } catch (NumberFormatException error) {

                }
                if (stringTempFloat > 0) {
                    textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, stringTempFloat);
                }
            }
        }

        // Each remaining field repeats the same pair of rules: a colour from "font_<field>" in the
        // colour object and a size from "font_<field>_size" in the other object, each skipped when
        // empty.
        stringTemp = Json.getJsonString(jsonObjectColour, "font_name");
        if (!stringTemp.equals("")) {
            textViewName.setTextColor(Other.setColourFromHexString(stringTemp));
        }

        stringTemp = Json.getJsonString(jsonObjectOther, "font_name_size");
        if (!stringTemp.equals("")) {
            float stringTempFloat = 0;
            try {
                stringTempFloat = Float.parseFloat(stringTemp);
            } catch (NumberFormatException error) {

            }
            if (stringTempFloat > 0) {
                textViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, stringTempFloat);
            }
        }

        stringTemp = Json.getJsonString(jsonObjectColour, "font_address");
        if (!stringTemp.equals("")) {
            textViewAddress.setTextColor(Other.setColourFromHexString(stringTemp));
        }

        stringTemp = Json.getJsonString(jsonObjectOther, "font_address_size");
        if (!stringTemp.equals("")) {
            float stringTempFloat = 0;
            try {
                stringTempFloat = Float.parseFloat(stringTemp);
            } catch (NumberFormatException error) {

            }
            if (stringTempFloat > 0) {
                textViewAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, stringTempFloat);
            }
        }

        stringTemp = Json.getJsonString(jsonObjectColour, "font_city");
        if (!stringTemp.equals("")) {
            textViewCity.setTextColor(Other.setColourFromHexString(stringTemp));
        }

        stringTemp = Json.getJsonString(jsonObjectOther, "font_city_size");
        if (!stringTemp.equals("")) {
            float stringTempFloat = 0;
            try {
                stringTempFloat = Float.parseFloat(stringTemp);
            } catch (NumberFormatException error) {

            }
            if (stringTempFloat > 0) {
                textViewCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, stringTempFloat);
            }
        }

        // The zip code view is styled with the keys "font_zipcode" and "font_zipcode_size", unlike
        // the "zip" key that supplies its text in initView.
        stringTemp = Json.getJsonString(jsonObjectColour, "font_zipcode");
        if (!stringTemp.equals("")) {
            textViewZipcode.setTextColor(Other.setColourFromHexString(stringTemp));
        }

        stringTemp = Json.getJsonString(jsonObjectOther, "font_zipcode_size");
        if (!stringTemp.equals("")) {
            float stringTempFloat = 0;
            try {
                stringTempFloat = Float.parseFloat(stringTemp);
            } catch (NumberFormatException error) {

            }
            if (stringTempFloat > 0) {
                textViewZipcode.setTextSize(TypedValue.COMPLEX_UNIT_SP, stringTempFloat);
            }
        }

        stringTemp = Json.getJsonString(jsonObjectColour, "font_phone");
        if (!stringTemp.equals("")) {
            textViewPhone.setTextColor(Other.setColourFromHexString(stringTemp));
        }

        stringTemp = Json.getJsonString(jsonObjectOther, "font_phone_size");
        if (!stringTemp.equals("")) {
            float stringTempFloat = 0;
            try {
                stringTempFloat = Float.parseFloat(stringTemp);
            } catch (NumberFormatException error) {

            }
            if (stringTempFloat > 0) {
                textViewPhone.setTextSize(TypedValue.COMPLEX_UNIT_SP, stringTempFloat);
            }
        }

        stringTemp = Json.getJsonString(jsonObjectColour, "font_fax");
        if (!stringTemp.equals("")) {
            textViewFax.setTextColor(Other.setColourFromHexString(stringTemp));
        }

        stringTemp = Json.getJsonString(jsonObjectOther, "font_fax_size");
        if (!stringTemp.equals("")) {
            float stringTempFloat = 0;
            try {
                stringTempFloat = Float.parseFloat(stringTemp);
            } catch (NumberFormatException error) {

            }
            if (stringTempFloat > 0) {
                textViewFax.setTextSize(TypedValue.COMPLEX_UNIT_SP, stringTempFloat);
            }
        }

        stringTemp = Json.getJsonString(jsonObjectColour, "font_email");
        if (!stringTemp.equals("")) {
            textViewEmail.setTextColor(Other.setColourFromHexString(stringTemp));
        }

        // The email line follows the same size rule as the other fields: "14.5" sets 14.5sp, while
        // a value of "0" is ignored.
        stringTemp = Json.getJsonString(jsonObjectOther, "font_email_size");
        if (!stringTemp.equals("")) {
            float stringTempFloat = 0;
            try {
                stringTempFloat = Float.parseFloat(stringTemp);
            } catch (NumberFormatException error) {

            }
            if (stringTempFloat > 0) {
                textViewEmail.setTextSize(TypedValue.COMPLEX_UNIT_SP, stringTempFloat);
            }
        }

    }

}
