/*
 * Shows the signed-in user's coupons as a paged list whose colours, title and texts come from the
 * stored application structure. On creation, initView picks the structure entry for this screen,
 * adds the list fragment and hands the entry to setDesign, which fills design, other and colour.
 * When the fragment reports that its view exists, the activity styles it and requests the first
 * page. Each later next-page callback requests another page. getCoupon posts an encrypted request
 * carrying page, limit and the user id, and setCoupon turns a successful reply into Coupon items
 * for the fragment and advances page.
 */
package com.miritix.ecommerce.activities.main.defaults.coupon;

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
import com.miritix.ecommerce.elements.Coupon;
import com.miritix.ecommerce.fragments.defaults.coupon.ListAdapter;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class List extends AppBaseActivity implements com.miritix.ecommerce.fragments.defaults.coupon.List.FragmentCouponListener {

    private LinearLayout container;
    private com.miritix.ecommerce.fragments.defaults.coupon.List listFragment;
    private ProgressBar progressBarList;

    private int limit, page;
    private boolean getCouponProcess;

    /**
     * design is the chosen structure entry; other holds its texts and sizes and colour its hex
     * colours, both parsed from strings inside that entry. All three stay null until setDesign
     * runs with a non-null entry.
     */
    private JSONObject design, other, colour;

//region | Fragment Coupon Listener

    @Override
    public void OnCouponSelected(Coupon coupon) {

    }

    @Override
    public void onFragmentCouponPostInit(View view) {
        try {
            // Styling runs before the first fetch, so the empty-list warning already has its
            // configured text and colours while the request is pending.
            initListDesign(view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getCoupon();
    }

    @Override
    public void onFragmentHistoryAdapterPostBind(ListAdapter.ViewHolder holder) {
        try {
            initListElementDesign(holder);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnCouponNextPage() {
        getCoupon();
    }

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_list);

        initView();
    }

    private void initView() {
        container = findViewById(R.id.layout_container);

        JSONObject dataDesign = null;
        try {
            // Falls back to an empty JSON object when nothing is stored, so the lookup below
            // simply finds no entry.
            dataDesign = new JSONObject(AppSharedPreferences.getInstance().get("application_structure", "{}"));
            if (Json.validateJsonObject(dataDesign, "data")) {
                JSONArray dataArray = dataDesign.getJSONArray("data");
                for (int x = 0; x < dataArray.length(); x++) {
                    JSONObject data = dataArray.getJSONObject(x);
                    String location = Json.getJsonString(data, "location");
                    String type_ = Json.getJsonString(data, "type");
                    String design_code = Json.getJsonString(data, "design_code");

                    // Only an entry whose location is "coupon", whose type is "container" and
                    // whose design_code is empty is chosen. The comparisons ignore case. If
                    // nothing matches, dataDesign keeps the whole parsed structure object and that
                    // object is what setDesign receives.
                    if (location.toLowerCase().equals("coupon") && type_.toLowerCase().equals("container") && design_code.toLowerCase().equals("")) {
                        dataDesign = data;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // page starts at 0 and rises by one after each successful load, so with limit 10 the
        // second request asks for page 1.
        page = 0;
        limit = 10;
        getCouponProcess = false;
        // A fragment restored after a recreation is reused, so it gets the listener and no second
        // list is added.
        listFragment = (com.miritix.ecommerce.fragments.defaults.coupon.List) getSupportFragmentManager().findFragmentById(R.id.layout_container);
        if (listFragment == null) {
            listFragment = com.miritix.ecommerce.fragments.defaults.coupon.List.newInstance();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.layout_container, listFragment);
            fragmentTransaction.commit();
        }

        progressBarList = findViewById(R.id.progressbar_list);

        super.initAppBaseActivity();
        super.setAppBaseActivityTitle(null);

        try {
            // setDesign must run here, before the fragment's post-init callback reads design.
            setDesign(dataDesign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves all three fields unchanged when design is null. A missing or malformed "other" or
     * "colour" string becomes an empty JSONObject, so the later lookups run against an empty
     * object and need no null checks. design is assigned last, and initListDesign only styles
     * anything once it is non-null.
     */
    public void setDesign(JSONObject design) throws JSONException {
        if (design != null) {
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

            this.design = design;
        }
    }

    /**
     * Does nothing until setDesign has stored a design or when the fragment passes no view. Each
     * setting is applied only when its value is not empty, so an unset key keeps the layout's own
     * look.
     */
    private void initListDesign(View view) throws JSONException {
        if (design != null && view != null) {
            String layoutColor_ = Json.getJsonString(colour, "container_coupon_list");
            if (!layoutColor_.equals("")) {
                ViewGroup contentView = findViewById(android.R.id.content);
                // The first child of android.R.id.content is the root of the layout inflated by
                // setContentView, so the screen colour covers the whole activity and not just the
                // fragment.
                View mRootView = contentView.getChildAt(0);
                mRootView.setBackgroundColor(Other.setColourFromHexString(layoutColor_));
            }

            View recycler = view.findViewById(R.id.recyclerview_list);
            if (recycler != null) {
                layoutColor_ = Json.getJsonString(colour, "subcontainer_coupon_list");
                if (!layoutColor_.equals("")) {
                    recycler.setBackgroundColor(Other.setColourFromHexString(layoutColor_));
                }
            }

            // textViewTitle is inherited from AppBaseActivity and is only styled when that base
            // class has provided it.
            if (textViewTitle != null) {
                // Text View Title Text ----------------------
                String title_ = Json.getJsonString(other, "text_coupon_list_title");
                Log.wtf(List.class.getName(), " Log.wtf " + "text_coupon_list_title" + title_);
                if (!title_.equals("")) {
                    textViewTitle.setText(title_);
                }

                // Text View Title Text Color ----------------------
                String colorText_ = Json.getJsonString(colour, "font_coupon_list_title");
                if (!colorText_.equals("")) {
                    textViewTitle.setTextColor(Other.setColourFromHexString(colorText_));
                }

                // Text View Title Text Size ----------------------
                String textSize_ = Json.getJsonString(other, "font_coupon_list_title_size");
                // The size is read in sp. For example, "18" gives 18sp. A value that does not
                // parse stays 0, and 0 or a negative size is skipped, so the layout's size stays.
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


            TextView textview = view.findViewById(R.id.textview_noitem_warning);

            // Text View No Item Warning Text ----------------------
            if (textview != null) {
                String title_ = Json.getJsonString(other, "text_coupon_list_warning_noitem");
                if (!title_.equals("")) {
                    textview.setText(title_);
                }

                // Text View No Item Warning Text Color ----------------------
                String colorText_ = Json.getJsonString(colour, "font_coupon_list_warning_noitem");
                if (!colorText_.equals("")) {
                    textview.setTextColor(Other.setColourFromHexString(colorText_));
                }

                // Text View No Item Warning Text Size ----------------------
                String textSize_ = Json.getJsonString(other, "font_coupon_list_warning_noitem_size");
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
    }

    /**
     * Intentionally empty hook for per-row styling. Rows keep the styling from the adapter's
     * layout.
     */
    private void initListElementDesign(ListAdapter.ViewHolder holder) throws JSONException {
    }

//region | ListFragment Next

    private void getCoupon() {
        // Falls back to an empty JSON object when no login is stored.
        try {
            JSONObject object = new JSONObject(AppSharedPreferences.getInstance().get("current_login", "{}"));
            String id_user = Json.getJsonString(object, "id");

            JSONObject dataPost = new JSONObject();
            dataPost.put("column_listmode", true);
            dataPost.put("page", page);
            dataPost.put("limit", limit);
            dataPost.put("id_user", id_user);

            // The initialization vector is derived from the current time in milliseconds, so each
            // request's ciphertext is built with a fresh vector. The request body is the JSON with
            // column_listmode, page, limit and id_user, encrypted with App.cryptDefaultKey.
            String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String encIsi = Crypt.encrypt(App.cryptDefaultKey, iv, dataPost.toString());

            final AlertDialog loadingDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label)).create();
            // A modal loading dialog covers the screen for the duration of the request. Both
            // callbacks dismiss it.
            loadingDialog.show();
            baseActivityPostJsonResponseJson("ecommerce/user/getcoupon", encIsi, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject response) {
                    loadingDialog.dismiss();
                    try {
                        setCoupon(response.getJSONObject("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Both outcomes clear the loading flag and hide the list progress bar. page is
                    // left unchanged on failure, so the next call asks for the same page again.
                    initGetCoupon(false);
                }

                @Override
                public void onFailure(JSONObject response, String responseString) {
                    loadingDialog.dismiss();
                    try {
                        onCommonHttpFailure(response, responseString, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    initGetCoupon(false);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the in-progress flag and the progress bar visibility in step. true shows the bar and
     * false hides it.
     */
    private void initGetCoupon(boolean process) {
        getCouponProcess = process;
        if (process) {
            progressBarList.setVisibility(View.VISIBLE);
        } else {
            progressBarList.setVisibility(View.GONE);
        }
    }

    /**
     * dataJson is the reply's "data" object, which must itself hold a "data" array. Otherwise
     * nothing is passed on and page does not advance. An empty array still hands an empty list to
     * the fragment and advances page. Each Coupon keeps its raw JSON through setStringJson, so the
     * full record stays available beyond the five parsed fields.
     */
    private void setCoupon(JSONObject dataJson) throws JSONException {
        if (Json.validateJsonObject(dataJson, "data")) {
            ArrayList<Coupon> coupons = new ArrayList<>();
            JSONArray dataArray = dataJson.getJSONArray("data");
            for (int x = 0; x < dataArray.length(); x++) {
                JSONObject data = dataArray.getJSONObject(x);
                String id = Json.getJsonString(data, "id");
                String name = Json.getJsonString(data, "name");
                String date_start = Json.getJsonString(data, "date_start");
                String date_end = Json.getJsonString(data, "date_end");
                String terms = Json.getJsonString(data, "terms");

                Coupon coupon = new Coupon(id, name, date_start, date_end, terms);
                coupon.setStringJson(data.toString());

                coupons.add(coupon);
            }

            listFragment.setCoupons(coupons);

            page++;
        }
    }

//endregion

}
