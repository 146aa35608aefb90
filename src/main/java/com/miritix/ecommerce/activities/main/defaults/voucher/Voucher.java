/*
 * Shows the details of one voucher passed as a JSON string in the "data" intent extra, then
 * restyles its text views from the cached application structure. onCreate sets the layout before
 * initView, which looks up the four text views and fills them. Only after that does initView run
 * the base activity setup and then initDesign. initDesign picks one design entry from the
 * "application_structure" preference, reads its "other" and "colour" JSON strings, and applies
 * each non-empty colour and each positive text size it finds.
 */
package com.miritix.ecommerce.activities.main.defaults.voucher;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Date;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Text;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Voucher extends AppBaseActivity {
    /**
     * Looked up in initView only when the "data" extra is present; initDesign uses them directly,
     * so it must run after they are set.
     */
    private TextView textViewName;
    private TextView textViewDesc;
    private TextView textViewDate;
    private TextView textViewTC;

    /**
     * Taken from the "id" intent extra in the same branch that fills the views.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initView, otherwise the findViewById lookups there would
        // return null.
        setContentView(R.layout.activity_voucher);

        this.initView();
    }

    /**
     * A null or empty "data" extra, or one that is not valid JSON, shows a toast and calls
     * finish(). Without the extra the method returns there, since no view was looked up; with
     * invalid JSON the base setup and design steps below still run.
     */
    private void initView(){
        String data = getIntent().getStringExtra("data");

        if(data != null && !data.equals("")){
            this.id = getIntent().getStringExtra("id");
            this.textViewDesc = findViewById(R.id.textview_description);
            this.textViewDate = findViewById(R.id.textview_date);
            this.textViewName = findViewById(R.id.textview_name);
            this.textViewTC = findViewById(R.id.textview_terms);

            try {
                JSONObject jsonObject = new JSONObject(data);

                // The id is trimmed and "value" must parse as a double; a non-numeric value throws
                // NumberFormatException, which the catch below handles like invalid JSON. The
                // amount is formatted by Text.convertToStringDecimal with "." and "," as its
                // separator arguments.
                String name = "Kode Voucher " + Json.getJsonString(jsonObject, "id").trim() + " bernilai RP" + Text.convertToStringDecimal(Double.parseDouble(Json.getJsonString(jsonObject, "value")), ".", ",");
                this.textViewName.setText(name);

                this.textViewDesc.setText(Json.getJsonString(jsonObject, "tvcrDesc"));

                // Both dates are read in yyyy-MM-dd HH:mm:ss.SSS form and shown as dd-MM-yyyy,
                // start first and end second.
                String date = "Voucher Berlaku Mulai " + Date.changeDateStringFormat(Json.getJsonString(jsonObject, "date_start"), "yyyy-MM-dd HH:mm:ss.SSS", "dd-MM-yyyy") + " - " + Date.changeDateStringFormat(Json.getJsonString(jsonObject, "date_end"), "yyyy-MM-dd HH:mm:ss.SSS", "dd-MM-yyyy");
                this.textViewDate.setText(date);

                this.textViewTC.setText(Json.getJsonString(jsonObject, "terms"));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.voucher_error_nolocation_label), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        else{
            Toast.makeText(this, getString(R.string.voucher_error_nolocation_label), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The base setup runs before initDesign, so the title view it provides can be null-checked
        // and styled there.
        this.initAppBaseActivity();
        this.setAppBaseActivityTitle(null);

        try {
            // A JSONException from initDesign is logged, and any styling not yet applied stays at
            // the layout defaults.
            initDesign();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initDesign() throws JSONException {
        // "{}" is the fallback when no structure has been stored.
        JSONObject jsonObject = new JSONObject(AppSharedPreferences.getInstance().get("application_structure", "{}"));
        // without a "data" list the whole structure is used as the design
        JSONObject designJO = jsonObject;

        if(Json.validateJsonObject(jsonObject, "data")){
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // Reset so that only an entry passing the test below is used; the break makes the
            // first match win.
            designJO = null;

            for(int x = 0;x < jsonArray.length();x++){
                JSONObject object = jsonArray.getJSONObject(x);

                // A match needs "location" equal to "location" and "type" equal to "container",
                // both compared case-insensitively, and an empty "design_code".
                if(Json.getJsonString(object, "location").toLowerCase().equals("location") && Json.getJsonString(object, "type").toLowerCase().equals("container") && Json.getJsonString(object, "design_code").toLowerCase().equals("")){
                    designJO = object;
                    break;
                }
            }
        }

        String dataString = Json.getJsonString(designJO, "other");
        JSONObject otherJO = new JSONObject();

        // If "other" is missing or malformed, the empty object stays in place and styling goes on.
        try {
            otherJO = new JSONObject(dataString);
        } catch (JSONException e) {
        }

        dataString = Json.getJsonString(designJO, "colour");
        JSONObject colourJO = new JSONObject();

        try {
            colourJO = new JSONObject(dataString);
        } catch (JSONException e) {
        }

        Log.wtf(this.getClass().getName(), "Design postInit:\n" + designJO + ", Other:\n" + otherJO + ", Colour:\n" + colourJO);
        Log.wtf(this.getClass().getName(), "Design postInit: " + this.textViewTitle);

        dataString = Json.getJsonString(colourJO, "container");
        // The colour goes on the first child of the content view, which is the root of
        // activity_voucher.
        if(!dataString.equals("")){ // container
            final View view = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
            view.setBackgroundColor(Other.setColourFromHexString(dataString));
        }

        // textViewTitle belongs to AppBaseActivity, so it is checked before use.
        if(this.textViewTitle != null){
            dataString = Json.getJsonString(otherJO, "text_title");
            if(!dataString.equals("")){
                this.textViewTitle.setText(dataString);
            }

            dataString = Json.getJsonString(colourJO, "font_title");
            if(!dataString.equals("")){
                this.textViewTitle.setTextColor(Other.setColourFromHexString(dataString));
            }

            dataString = Json.getJsonString(otherJO, "font_title_size");
            if(!dataString.equals("")){
                // Size stays 0 when parsing fails. For example, "14" becomes 14sp, while "abc" or
                // "-2" changes nothing because only sizes above 0 are applied.
                float size = 0;

                try {
                    size = Float.parseFloat(dataString);
                }
                catch (NumberFormatException e){
                }

                if(size > 0){
                    this.textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                }
            }
        }

        // The remaining blocks repeat one pattern per view: the colour comes from colourJO under
        // font_<part>, and the size comes from otherJO under font_<part>_size, parsed the same way
        // as the title size.
        dataString = Json.getJsonString(colourJO, "font_name");
        if(!dataString.equals("")){
            this.textViewName.setTextColor(Other.setColourFromHexString(dataString));
        }

        dataString = Json.getJsonString(otherJO, "font_name_size");
        if(!dataString.equals("")){
            float size = 0;

            try {
                size = Float.parseFloat(dataString);
            }
            catch (NumberFormatException e){
            }

            if(size > 0){
                this.textViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }

        dataString = Json.getJsonString(colourJO, "font_description");
        if(!dataString.equals("")){
            this.textViewDesc.setTextColor(Other.setColourFromHexString(dataString));
        }

        dataString = Json.getJsonString(otherJO, "font_description_size");
        if(!dataString.equals("")){
            float size = 0;

            try {
                size = Float.parseFloat(dataString);
            }
            catch (NumberFormatException e){
            }

            if(size > 0){
                this.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }

        dataString = Json.getJsonString(colourJO, "font_date");
        if(!dataString.equals("")){
            this.textViewDate.setTextColor(Other.setColourFromHexString(dataString));
        }

        dataString = Json.getJsonString(otherJO, "font_date_size");
        if(!dataString.equals("")){
            float size = 0;

            try {
                size = Float.parseFloat(dataString);
            }
            catch (NumberFormatException e){
            }

            if(size > 0){
                this.textViewDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }

        dataString = Json.getJsonString(colourJO, "font_tc");
        if(!dataString.equals("")){
            this.textViewTC.setTextColor(Other.setColourFromHexString(dataString));
        }

        dataString = Json.getJsonString(otherJO, "font_tc_size");
        if(!dataString.equals("")){
            float size = 0;

            try {
                size = Float.parseFloat(dataString);
            }
            catch (NumberFormatException e){
            }

            if(size > 0){
                this.textViewTC.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
    }
}
