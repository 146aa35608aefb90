/*
 * Shows the logged-in user's vouchers in a list fragment, requesting them page by page from the
 * server and styling the screen from a stored design entry. initView selects the voucher container
 * entry from the stored application structure and attaches the list fragment. Once the fragment
 * reports its view is ready, the activity applies colours and texts and loads the first page. Each
 * request encrypts its body and blocks further requests until a response arrives. On success it
 * converts the returned items to Voucher elements and advances the page counter, and picking a
 * voucher opens the Voucher screen with that item's raw JSON.
 */
package com.miritix.ecommerce.activities.main.defaults.voucher;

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
import com.miritix.ecommerce.fragments.defaults.voucher.ListAdapter;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class List extends AppBaseActivity implements com.miritix.ecommerce.fragments.defaults.voucher.List.FragmentVoucherListener {

    private LinearLayout container;
    private com.miritix.ecommerce.fragments.defaults.voucher.List listFragment;
    /**
     * True while a request is in flight. getVoucher drops calls made meanwhile, so a next-page
     * event during loading sends no duplicate request.
     */
    private boolean getVoucherProcess;
    private ProgressBar progressBarList;

    /**
     * Zero-based page sent with each request, raised by one only after a response with a valid
     * item array. Example: after two successful loads the next request carries page 2.
     */
    private int page;
    /**
     * Page size sent to the server, set to 10 in initView.
     */
    private int limit;

    private JSONObject design;
    /**
     * colour and other are parsed from the "colour" and "other" strings of the design entry in
     * setDesign. All three fields are set together, so checking design alone is enough in
     * initListDesign.
     */
    private JSONObject colour;
    private JSONObject other;

    @Override
    public void onFragmentVoucherPostInit(View view) {
        try {
            // The first page is requested only after the design has been applied to the fragment's
            // view.
            initListDesign(view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getVoucher();
    }

    @Override
    public void onFragmentHistoryAdapterPostBind(ListAdapter.ViewHolder viewHolder) {
        try {
            initListElementDesign(viewHolder);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnVoucherSelected(com.miritix.ecommerce.elements.Voucher selected) {
        Log.wtf(getClass().getName(), "Voucher selected: "+selected);
        // The detail screen receives the voucher's raw JSON that setVoucher attached to it.
        callVoucherActivity(selected.getStringJson());
    }

    @Override
    public void OnVoucherNextPage() {
        // Uses the same guarded getVoucher as the first load, so it sends the current page value.
        getVoucher();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_list);
        initView();
    }

    private void initView(){
        // Falls back to the whole structure when no matching design entry is found
        JSONObject design = null;
        try {
            design = new JSONObject(AppSharedPreferences.getInstance().get("application_structure", "{}"));

            if (Json.validateJsonObject(design, "data")) {
                JSONArray designArray = design.getJSONArray("data");
                for (int i = 0; i < designArray.length(); i++) {
                    JSONObject designObject = designArray.getJSONObject(i);
                    String location = Json.getJsonString(designObject, "location").toLowerCase();
                    String type = Json.getJsonString(designObject, "type").toLowerCase();
                    String design_code = Json.getJsonString(designObject, "design_code").toLowerCase();
                    // The first entry with location voucher, type container and an empty
                    // design_code is taken. Otherwise design keeps the whole parsed structure, or
                    // stays null if parsing failed.
                    if (location.equals("voucher") && type.equals("container") && design_code.equals("")) {
                        design = designObject;
                        break;
                    }
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }

        // The counters and busy flag are reset before the fragment can call back and trigger the
        // first getVoucher.
        page = 0;
        limit = 10;
        getVoucherProcess = false;
        container = findViewById(R.id.layout_container);
        // A fragment restored after a recreation is reused, so it gets the listener and no second
        // list is added.
        listFragment = (com.miritix.ecommerce.fragments.defaults.voucher.List) getSupportFragmentManager().findFragmentById(R.id.layout_container);
        if (listFragment == null) {
            // Only a freshly created fragment is added. commit() schedules the add rather than
            // running it immediately.
            listFragment = com.miritix.ecommerce.fragments.defaults.voucher.List.newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.layout_container, listFragment);
            ft.commit();
        }
        progressBarList = findViewById(R.id.progressbar_list);

        super.initAppBaseActivity();
        super.setAppBaseActivityTitle(null);

        try {
            // A null design leaves design, colour and other unset, and initListDesign then does
            // nothing.
            setDesign(design);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * colour and other arrive as JSON text inside the design entry. Text that does not parse as an
     * object becomes an empty object, so later lookups simply find no keys.
     */
    public void setDesign(JSONObject design) throws JSONException{
        if (design != null) {
            String tempOther = Json.getJsonString(design, "other");
            try {
                other = new JSONObject(tempOther);
            } catch (JSONException e){
                other = new JSONObject();
            }
            String tempColour = Json.getJsonString(design, "colour");
            try {
                colour = new JSONObject(tempColour);
            } catch (JSONException e){
                colour = new JSONObject();
            }

            this.design = design;
        }
    }

    // Initialization to translate the design
    private void initListDesign(View view) throws JSONException {
        // Each setting below is applied only when its value is non-empty; otherwise the layout's
        // own value stays.
        if (this.design != null && view != null) {
            String colorHexCode;

            // change Background colour
            colorHexCode = Json.getJsonString(colour, "container_coupon_list");
            if (!colorHexCode.equals("")) {
                // The background goes on the first child of android.R.id.content, which is the
                // root view inflated from this activity's layout, not the fragment view.
                ViewGroup rootView = findViewById(android.R.id.content);
                View layoutRoot = rootView.getChildAt(0);
                layoutRoot.setBackgroundColor(Other.setColourFromHexString(colorHexCode));
            }

            // change Background colour
            View recyclerView = view.findViewById(R.id.recyclerview_list);
            if (recyclerView != null) {
                colorHexCode = Json.getJsonString(colour, "subcontainer_coupon_list");
                if (!colorHexCode.equals("")) {
                    recyclerView.setBackgroundColor(Other.setColourFromHexString(colorHexCode));
                }
            }

            // change Textview title
            if (textViewTitle != null) {
                String temp;

                temp = Json.getJsonString(other, "text_coupon_list_title");
                Log.wtf(com.miritix.ecommerce.activities.main.defaults.coupon.List.class.getName(), " Log.wtf text_coupon_list_title"+temp);
                if (!temp.equals("")) {
                    textViewTitle.setText(temp);
                }

                temp = Json.getJsonString(colour, "font_coupon_list_title");
                if (!temp.equals("")) {
                    textViewTitle.setTextColor(Other.setColourFromHexString(temp));
                }

                temp = Json.getJsonString(other, "font_coupon_list_title_size");
                if (!temp.equals("")) {
                    // A size that fails to parse stays 0 and is ignored, like any value of 0 or
                    // below. Example: "18" becomes 18 sp.
                    float size = 0f;
                    try {
                        size = Float.parseFloat(temp);
                    } catch (NumberFormatException nfe){
                    }
                    if (size > 0f) {
                        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                    }
                }
            }

            // change Textview warning
            TextView textViewWarning = view.findViewById(R.id.textview_noitem_warning);
            // The same three settings as the title are applied to the fragment's empty-list
            // warning.
            if (textViewWarning != null) {
                String temp;

                temp = Json.getJsonString(other, "text_coupon_list_warning_noitem");
                if (!temp.equals("")) {
                    textViewWarning.setText(temp);
                }

                temp = Json.getJsonString(colour, "font_coupon_list_warning_noitem");
                if (!temp.equals("")) {
                    textViewWarning.setTextColor(Other.setColourFromHexString(temp));
                }

                temp = Json.getJsonString(other, "font_coupon_list_warning_noitem_size");
                if (!temp.equals("")) {
                    float size = 0f;
                    try {
                        size = Float.parseFloat(temp);
                    } catch (NumberFormatException nfe){
                    }
                    if (size > 0f) {
                        textViewWarning.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                    }
                }
            }
        }
    }

    private void getVoucher(){
        if (!getVoucherProcess) {
            // Sets the busy flag and shows the progress bar first, so a second call arriving
            // meanwhile returns at once.
            initGetVoucher(true);

            try {
                // The user id is read from the stored "current_login" record.
                JSONObject profileObject = new JSONObject(AppSharedPreferences.getInstance().get("current_login", "{}"));
                final String userId = Json.getJsonString(profileObject, "id");

                JSONObject jsonObject = new JSONObject();
                // The request body carries list mode, the current page, the page size and the user
                // id.
                jsonObject.put("column_listmode", true);
                jsonObject.put("page", page);
                jsonObject.put("limit", limit);
                jsonObject.put("id_user", userId);

                // The current time in milliseconds seeds the initialization vector. Crypt
                // normalizes it before it is used with App.cryptDefaultKey to encrypt the body.
                String initializationVector = Long.toString(System.currentTimeMillis());
                initializationVector = Crypt.getNormalizedInitializationVector(initializationVector);

                // A modal loading dialog is shown alongside the progress bar and is dismissed in
                // both callbacks.
                final AlertDialog loadingDialog = new AlertDialog.Builder(List.this)
                        .setMessage(getString(R.string.loading_label))
                        .create();
                loadingDialog.show();
                super.baseActivityPostJsonResponseJson("ecommerce/user/getvoucher", Crypt.encrypt(App.cryptDefaultKey, initializationVector, jsonObject.toString()), new AppBaseActivity.OnBaseActivityHttpRequest() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        loadingDialog.dismiss();
                        try {
                            // The response's "data" object is passed on, and setVoucher then looks
                            // for a "data" array inside it.
                            setVoucher(jsonObject.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The busy flag is cleared on success and failure alike, so paging can
                        // continue after an error.
                        initGetVoucher(false);
                    }

                    @Override
                    public void onFailure(JSONObject jsonObject, String message) {
                        loadingDialog.dismiss();
                        try {
                            // List.super reaches the base activity's failure handler from inside
                            // the anonymous callback, passing false as its last argument.
                            List.super.onCommonHttpFailure(jsonObject, message, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        initGetVoucher(false);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initGetVoucher(boolean status){
        getVoucherProcess = status;
        if (status) {
            progressBarList.setVisibility(View.VISIBLE);
        } else {
            progressBarList.setVisibility(View.GONE);
        }
    }

    private void setVoucher(JSONObject jsonObject) throws JSONException {
        // Without a valid "data" array nothing is shown and page stays the same, so the next
        // request asks for that page again.
        if (Json.validateJsonObject(jsonObject, "data")) {
            ArrayList<com.miritix.ecommerce.elements.Voucher> data = new ArrayList<>();

            JSONArray jsonArrayVoucher = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArrayVoucher.length(); i++) {
                JSONObject jsonObjectVoucher = jsonArrayVoucher.getJSONObject(i);
                String id = Json.getJsonString(jsonObjectVoucher, "id");
                String startDate = Json.getJsonString(jsonObjectVoucher, "date_start");
                String endDate = Json.getJsonString(jsonObjectVoucher, "date_end");
                String initialValue = Json.getJsonString(jsonObjectVoucher, "value");
                String note = Json.getJsonString(jsonObjectVoucher, "note");
                String terms = Json.getJsonString(jsonObjectVoucher, "terms");
                com.miritix.ecommerce.elements.Voucher voucher = new com.miritix.ecommerce.elements.Voucher(id, startDate, endDate, initialValue, note, terms);
                // The item's full JSON is kept so the detail screen gets every field, not just the
                // six passed to the constructor.
                voucher.setStringJson(jsonObjectVoucher.toString());

                data.add(voucher);
            }
            listFragment.setVouchers(data);
            // page advances only here, after the items reach the fragment. Example: a request for
            // page 0 with limit 10 is followed by one for page 1.
            page++;
        }
    }

    private void initListElementDesign(ListAdapter.ViewHolder holder) throws JSONException{
    }

    private void callVoucherActivity(String stringJson) {
        // Voucher here is the activity class of this package, not the element type, which is
        // always written fully qualified in this file.
        Intent intent = new Intent(this, Voucher.class);
        intent.putExtra("data", stringJson);
        startActivity(intent);
    }
}
