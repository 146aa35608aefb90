/*
 * Shows a paged product grid inside a fragment, fetches each page from the server with an
 * encrypted JSON POST, and lets the user refine the search, toggle wishlist entries, open the cart
 * and open single items. initView reads settings and intent extras, adds the fragment and wires
 * the buttons, then initDesign styles the views from a stored design JSON and registers a listener
 * on the fragment. When the fragment reports its view is ready, the listener styles the list,
 * applies the wishlist filter if asked, and requests search properties; their reply seeds
 * searchParams from the initial search group and loads the first page. searchParams, page and
 * getItemProcess are shared by every loader: reloads clear the fragment and reset page to 0 before
 * getItems, and each non-empty reply advances page. Results from the search, item and cart screens
 * come back through onActivityResult.
 */
package com.miritix.ecommerce.activities.main.defaults.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.fragments.defaults.item.ListAdapter;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.LocalSQLDatabase;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Screen;
import com.miritix.ecommerce.utilities.common.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class List extends AppBaseActivity {

    /**
     * Request code for the Search screen; onActivityResult matches it to apply the returned
     * filters.
     */
    private static final int REQUEST_SEARCH = 4;
    /**
     * Request code for the Cart screen; its result, whatever it is, only refreshes the cart badge.
     */
    private static final int REQUEST_CART = 7;

    /**
     * Taken from the "id" of the "current_login" preference; stays null when that JSON cannot be
     * parsed, and getItems turns an empty id into null.
     */
    private String idUser;
    private int screenWidthPx, screenWidthDp;
    private int iconWidth;
    /**
     * Items per grid row, found as screenWidthDp / iconWidth with integer division; for example
     * 411 dp and an icon width of 120 give 3. A screen narrower than iconWidth gives 0.
     */
    private int itemRows;
    /**
     * page is the zero-based page index sent to the server; limit counts rows per page, so each
     * request asks for limit*itemRows items, for example 5 * 3 = 15.
     */
    private int page, limit;

    private ProgressBar progressBarList;
    private TextView textViewCartTotal;
    private ImageButton buttonSearch, buttonCart;
    /**
     * Current filters sent with every products request; values may be Strings, Doubles or
     * JSONArrays, so readers convert them with toString before use.
     */
    private Map<String, Object> searchParams;
    private com.miritix.ecommerce.fragments.defaults.item.List listFragment;
    private LinearLayout container;

    /**
     * True while a products request is in flight; getItems returns without doing anything while it
     * is set, so repeated next-page calls send no second request.
     */
    private boolean getItemProcess;
    /**
     * When the caller sets "itemrequest", tapping an item does not open the item screen.
     */
    private boolean itemRequest;
    private boolean noCart;

    /**
     * Search group and id from the launching intent; postGetSearchProperties applies them once and
     * then sets both to null.
     */
    private String initialSearchGroup;
    private String initialSearchId;

    /**
     * Text of the "data" object from the search-properties reply; null until that reply arrives,
     * in which case the search screen gets no option lists.
     */
    private String searchProperties;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A returned search replaces six filters; prices come through getDoubleExtra, so a missing
        // price becomes 0.0 rather than being left out.
        if (requestCode == REQUEST_SEARCH) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                searchParams.put("search", data.getStringExtra("search"));
                searchParams.put("sort", data.getStringExtra("sort"));
                searchParams.put("category", data.getStringExtra("category"));
                searchParams.put("brand", data.getStringExtra("brand"));
                searchParams.put("price_max", data.getDoubleExtra("price_max", 0));
                searchParams.put("price_min", data.getDoubleExtra("price_min", 0));
                // Clearing the grid and resetting page makes the new results start at page 0
                // instead of being appended after the old ones.
                listFragment.clearItems();
                page = 0;
                getItems();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling the search screen also closes this screen, reporting RESULT_OK
                // through onBackPressed.
                onBackPressed();
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            refreshCart();
            listFragment.clearItems();
            page = 0;
            getItems();
        } else if (requestCode == REQUEST_CART) {
            refreshCart();
        }
    }

    @Override
    public void onBackPressed() {
        // The caller always receives RESULT_OK, whether the user left by the back key, the
        // base-activity back action or a cancelled search.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void initView() {
        // Stays empty when "global_setting" cannot be parsed, which later leaves
        // item_visible_price at its default of 1.
        String viewPriceSetting = "";
        try {
            AppSharedPreferences preferences = AppSharedPreferences.getInstance();
            viewPriceSetting = Json.getJsonString(new JSONObject(preferences.get("global_setting", "{}")), "view_price");
            idUser = Json.getJsonString(new JSONObject(preferences.get("current_login", "{}")), "id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        noCart = intent.getBooleanExtra("nocart", false);
        itemRequest = intent.getBooleanExtra("itemrequest", false);
        searchParams = new HashMap<>();
        screenWidthPx = Screen.getScreenWidthPx(this);
        screenWidthDp = Screen.getScreenWidthDp(this, getResources().getDisplayMetrics());
        iconWidth = getResources().getInteger(R.integer.activity_list_product_width);
        page = 0;
        limit = 5;
        getItemProcess = false;

        // The initial search is stored only for a non-empty "searchgroup"; null and "" both leave
        // the initial fields null.
        String searchGroup = getIntent().getStringExtra("searchgroup");
        if (searchGroup != null) {
            if (!searchGroup.equals("")) {
                this.initialSearchGroup = searchGroup;
                this.initialSearchId = getIntent().getStringExtra("id");
                Log.wtf(getClass().getName(), "Check item_list_category- true" + this.initialSearchId);
            }
        }

        // Defaults to 1 so the cart button stays visible when the setting is missing or not
        // numeric; the value is parsed as a double and truncated, so "0.0" hides the cart and "2"
        // shows it.
        int item_visible_price = 1;
        try {
            item_visible_price = (int) Double.parseDouble(viewPriceSetting);
        } catch (NumberFormatException e) {
        }
        container = findViewById(R.id.layout_container);

        // This integer division sets both the grid columns passed to the fragment and the
        // page-size multiplier used in getItems.
        itemRows = screenWidthDp / iconWidth;
        listFragment = com.miritix.ecommerce.fragments.defaults.item.List.newInstance(noCart, itemRows);
        // The fragment is added to layout_container here, while its listener is attached later in
        // initDesign; commit only schedules the transaction rather than running it at once.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.layout_container, listFragment);
        fragmentTransaction.commit();

        buttonSearch = findViewById(R.id.imagebutton_search_open);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callSearchActivity();
            }
        });

        buttonCart = findViewById(R.id.imagebutton_cart);
        // With prices hidden the cart button is removed from the layout and gets no click handler.
        if (item_visible_price > 0) {
            buttonCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callCartActivity();
                }
            });
            buttonCart.setVisibility(View.VISIBLE);
        } else {
            buttonCart.setVisibility(View.GONE);
        }

        progressBarList = findViewById(R.id.progressbar_list);

        textViewCartTotal = findViewById(R.id.textview_cart_total);
        // Shows the cart badge from the local database as soon as the view is built, before any
        // server call.
        refreshCart();

        Log.wtf(getClass().getName(), "Pixels: " + screenWidthDp + ", " + iconWidth + ", " + itemRows);

        // Routes the base activity's own back action to this class, so every exit goes through
        // setResult(RESULT_OK).
        onBaseActivityActions = new OnBaseActivityActions() {
            @Override
            public void onBackPressed() {
                List.this.onBackPressed();
            }
        };
        // The base activity is set up before initDesign runs, since initDesign reads the inherited
        // textViewTitle and resizes the header buttons.
        super.initAppBaseActivity();

        super.setAppBaseActivityTitle(null);

        // A malformed "application_structure" preference throws here and skips all styling,
        // including the listener registration at the end of initDesign.
        try {
            initDesign();
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private void initDesign() throws JSONException {
        //DESIGN

        JSONObject jsonObject = null;
        JSONObject jsonOther = null;
        JSONObject jsonColour = null;

        // Reads the stored application structure; its "data" array holds design entries, and the
        // first one for location "itemlist", type "container" and an empty design_code
        // (case-insensitive) styles this screen.
        String sharedApplicationStructure = AppSharedPreferences.getInstance().get("application_structure", "{}");
        jsonObject = new JSONObject(sharedApplicationStructure);

        Log.wtf(getClass().getName(),"initDesign ITEM LIST");
        if (Json.validateJsonObject(jsonObject, "data")) {
            Log.wtf(getClass().getName(),"initDesign ITEM LIST INSIDE");

            JSONArray jsonArray = jsonObject.getJSONArray("data");

            // Reset so that the whole structure is not used as the design when no entry matches;
            // the lookups below then receive null.
            jsonObject = null;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonData = jsonArray.getJSONObject(i);
                if (Json.getJsonString(jsonData, "location").toLowerCase().equals("itemlist") && Json.getJsonString(jsonData, "type").toLowerCase().equals("container") && Json.getJsonString(jsonData, "design_code").toLowerCase().equals("")) {
                    jsonObject = jsonData;
                    break;
                }
            }
        }

        // "other" and "colour" are JSON objects stored as strings inside the entry; text that does
        // not parse becomes an empty object, so the lookups below find no keys and every setting
        // keeps its default.
        String other = Json.getJsonString(jsonObject, "other");
        try {
            jsonOther = new JSONObject(other);
        } catch (JSONException e) {
            jsonOther = new JSONObject();
        }

        String colour = Json.getJsonString(jsonObject, "colour");
        try {
            jsonColour = new JSONObject(colour);
        } catch (JSONException e) {
            jsonColour = new JSONObject();
        }

        Log.wtf(getClass().getName(), "Design postInit:\n" + jsonObject + ", Other:\n" + jsonOther + ", Colour:\n" + jsonColour);
        Log.wtf(getClass().getName(), "Design postInit: " + textViewTitle);

        // A non-empty "container" colour is painted on the first child of the content root, which
        // is the inflated activity layout.
        String container_main = Json.getJsonString(jsonColour, "container");
        if (!container_main.equals("")) {
            ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0).setBackgroundColor(Other.setColourFromHexString(container_main));
        }

        //TITLE
        if(textViewTitle != null) {
            // Each title setting is applied only when present; a font size is used only if it
            // parses to a positive number, in sp.
            String text_title = Json.getJsonString(jsonOther, "text_title");
            if (!text_title.equals("")) { textViewTitle.setText(text_title); }

            String font_title = Json.getJsonString(jsonColour, "font_title");
            if (!font_title.equals("")) { textViewTitle.setTextColor(Other.setColourFromHexString(font_title)); }

            String font_title_size = Json.getJsonString(jsonOther, "font_title_size");
            if (!font_title_size.equals("")) {
                float fontSize = 0;
                try {
                    fontSize = Float.parseFloat(font_title_size);
                } catch (NumberFormatException e) { }
                if (fontSize > 0) { textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize); }
            }
        }

        //IMAGE BUTTON
        String image_button_width_string = Json.getJsonString(jsonOther, "image_button_width");
        // Width is given in dp; an empty, unparsable or "0" value falls back to the size_xx_short
        // dimension, while for example "48" becomes dp_to_px(48).
        int width = 0;
        if (!image_button_width_string.equals("")) {
            try { width = Integer.parseInt(image_button_width_string); }
            catch (NumberFormatException e) { }
        }
        int width_px = Other.dp_to_px(this, width);
        width_px = (width == 0 ? (int) getResources().getDimension(R.dimen.size_xx_short) : width_px);

        String image_button_height_string = Json.getJsonString(jsonOther, "image_button_height");
        int height = 0;
        if (!image_button_height_string.equals("")) {
            try { height = Integer.parseInt(image_button_height_string); }
            catch (NumberFormatException e) { }
        }
        // A missing height reuses the width. For example, width 40 with no height gives 40 x 40
        // dp, and neither gives a size_xx_short square.
        int height_px = (height == 0 ? width_px : Other.dp_to_px(this, height));

        // Padding is also in dp and is applied on all four sides; a value of "0" counts as unset
        // and falls back to padding_large like an empty or unparsable one.
        String button_padding_string = Json.getJsonString(jsonOther, "button_padding");
        int padding = 0;
        if (!button_padding_string.equals("")) {
            try {
                padding = Integer.parseInt(button_padding_string);
                padding = Other.dp_to_px(this, padding);
            } catch (NumberFormatException e) { }
        }
        padding = padding == 0 ? getResources().getDimensionPixelSize(R.dimen.padding_large) : padding;

        // One scale type, read from "item_scale_type", is shared by both header buttons.
        String image_button_scale_type = Json.getJsonString(jsonOther, "item_scale_type");

        // The cart and search buttons always get the same size, padding and scale type.
        buttonCart.getLayoutParams().width = width_px;
        buttonCart.getLayoutParams().height = height_px;
        buttonCart.setPadding(padding, padding, padding, padding);
        com.miritix.ecommerce.utilities.view.ImageView.setScaleType(buttonCart, image_button_scale_type);

        buttonSearch.getLayoutParams().width = width_px;
        buttonSearch.getLayoutParams().height = height_px;
        buttonSearch.setPadding(padding, padding, padding, padding);
        com.miritix.ecommerce.utilities.view.ImageView.setScaleType(buttonSearch, image_button_scale_type);

        Log.wtf(getClass().getName(), "height and width" + width_px + ",  " + height_px + ", " + jsonObject);

        // Final copies let the anonymous listener below read the parsed design objects after
        // initDesign has returned.
        final JSONObject jsonFinalColour = jsonColour;
        final JSONObject jsonFinalOther = jsonOther;

        // The fragment calls back through this listener when its view is ready, when each row is
        // bound, when an item is tapped or wishlisted, and when it needs the next page.
        com.miritix.ecommerce.fragments.defaults.item.List.FragmentItemListListener listener = new com.miritix.ecommerce.fragments.defaults.item.List.FragmentItemListListener() {
            @Override
            public void onFragmentListPostInit(View view) {
                // Styles the list, sets the wishlist filter if asked, then requests search
                // properties, whose success path loads the first page.
                try {
                    initListDesign(view);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The "filter" key must be in searchParams before getSearchProperties, because the
                // first getItems call reads it.
                Bundle bundle = getIntent().getBundleExtra("data");
                if (bundle != null) {
                    String mode = bundle.getString("mode");
                    if (mode != null) {
                        if (mode.equals("wishlist")) {
                            searchParams.put("filter", "wishlist");
                            setAppBaseActivityTitle(getString(R.string.item_item_title_wishlist_label));
                        }
                    }
                }
                getSearchProperties();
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
            public void OnItemSelected(com.miritix.ecommerce.elements.Item item) {
                Log.wtf(getClass().getName(), "Item selected: "+item);
                if(!itemRequest) {
                    callItemActivity(item);
                }
            }
            @Override
            public void OnItemWishlisted(com.miritix.ecommerce.elements.Item item) {
                String idWishlist = item.getIdWishlist();
                if (idWishlist == null || idWishlist.equals("")) {
                    saveWishlist(item);
                } else {
                    deleteWishlist(item);
                }
            }
            @Override
            public void OnItemNextPage() {
                getItems();
            }

            // Applies the list background and the no-item warning's text, colour and size, leaving
            // any setting that is empty at its layout value.
            private void initListDesign(View view) throws JSONException {
                JSONObject jsonColour = jsonFinalColour;
                JSONObject jsonOther = jsonFinalOther;

                String item_container = Json.getJsonString(jsonColour, "container_list");
                if (!item_container.equals("")) { view.setBackgroundColor(Other.setColourFromHexString(item_container)); }

                TextView textViewNoItemWarning = view.findViewById(R.id.textview_noitem_warning);
                if (textViewNoItemWarning != null) {
                    String text_list_warning_noitem = Json.getJsonString(jsonOther, "text_list_warning_noitem");
                    if (!text_list_warning_noitem.equals("")) { textViewNoItemWarning.setText(text_list_warning_noitem); }

                    String font_list_warning_noitem = Json.getJsonString(jsonColour, "font_list_warning_noitem");
                    if (!font_list_warning_noitem.equals("")) { textViewNoItemWarning.setTextColor(Other.setColourFromHexString(font_list_warning_noitem)); }

                    String font_list_warning_noitem_size = Json.getJsonString(jsonOther, "font_list_warning_noitem_size");
                    if (!font_list_warning_noitem_size.equals("")) {
                        float fontSize = 0;
                        try {
                            fontSize = Float.parseFloat(font_list_warning_noitem_size);
                        } catch (NumberFormatException e) { }
                        if (fontSize > 0) { textViewNoItemWarning.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize); }
                    }
                }
            }

            // Row background and name and description styles; a size counts only if it parses to a
            // positive float, and each view is checked for null first.
            private void initListElementDesign(ListAdapter.ViewHolder holder) throws JSONException {
                JSONObject jsonColour = jsonFinalColour;
                JSONObject jsonOther = jsonFinalOther;

                String container_list_element = Json.getJsonString(jsonColour, "container_list_element");
                if (!container_list_element.equals("")) { holder.container.setBackgroundColor(Other.setColourFromHexString(container_list_element)); }

                if(holder.textviewName != null) {
                    String font_list_element_name = Json.getJsonString(jsonColour, "font_list_element_name");
                    if (!font_list_element_name.equals("")) { holder.textviewName.setTextColor(Other.setColourFromHexString(font_list_element_name)); }

                    String font_list_element_name_size = Json.getJsonString(jsonOther, "font_list_element_name_size");
                    if (!font_list_element_name_size.equals("")) {
                        float fontSize = 0;
                        try {
                            fontSize = Float.parseFloat(font_list_element_name_size);
                        } catch (NumberFormatException e) { }
                        if (fontSize > 0) { holder.textviewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize); }
                    }
                }

                if(holder.textViewDescription != null) {
                    String font_list_element_description = Json.getJsonString(jsonColour, "font_list_element_description");
                    if (!font_list_element_description.equals("")) { holder.textViewDescription.setTextColor(Other.setColourFromHexString(font_list_element_description)); }

                    String font_list_element_description_size = Json.getJsonString(jsonOther, "font_list_element_description_size");
                    if (!font_list_element_description_size.equals("")) {
                        float fontSize = 0;
                        try {
                            fontSize = Float.parseFloat(font_list_element_description_size);
                        } catch (NumberFormatException e) { }
                        if (fontSize > 0) { holder.textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize); }
                    }
                }
            }
        };
        listFragment.setListener(listener);
    }

    /**
     * Posts the user id, encrypted under an IV built from the current time in milliseconds, and
     * shows a loading dialog until either callback dismisses it.
     */
    private void getSearchProperties() {
        try {
            JSONObject jsonObject;

            jsonObject = new JSONObject();
            jsonObject.put("id_user", idUser);

            String initialVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String body = Crypt.encrypt(App.cryptDefaultKey, initialVector, jsonObject.toString());

            final AlertDialog loadingDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            loadingDialog.show();

            // Only the success path continues to postGetSearchProperties and from there to
            // getItems; on failure no first page is requested.
            super.baseActivityPostJsonResponseJson("ecommerce/item/searchproperties", body, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    loadingDialog.dismiss();
                    try {
                        postGetSearchProperties(jsonResponse.getJSONObject("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject jsonResponse, String message) {
                    loadingDialog.dismiss();
                    try {
                        onCommonHttpFailure(jsonResponse, message, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply's "data" object has its own "data" entry; when that entry is missing,
     * searchProperties keeps its previous value.
     */
    private void postGetSearchProperties(JSONObject jsonObject) throws JSONException {
        if (Json.validateJsonObject(jsonObject, "data")) {
            searchProperties = Json.getJsonObject(jsonObject, "data").toString();
        }
        Log.wtf(getClass().getName(), "Initals: "+initialSearchGroup+", "+initialSearchId+", "+searchProperties);
        // The initial group picks the filter: "category" expands the id through the category tree,
        // "brand" becomes [{"id": id}], and "item" uses the id as free-text search.
        if (initialSearchGroup != null && !initialSearchGroup.equals("")) {
            if (initialSearchGroup.equals("category")) {
                JSONObject jsonProperties = new JSONObject(searchProperties);

                if (jsonProperties.has("categories")) {
                    JSONArray resultArray = new JSONArray();
                    JSONArray jsonArray = jsonProperties.getJSONArray("categories");
                    searchArrayForChild(initialSearchId, resultArray, jsonArray);

                    searchParams.put("category", resultArray);
                    Log.wtf(getClass().getName(), "Check item_list_brand: " + searchParams.get("category"));
                }
            } else if (initialSearchGroup.equals("brand")) {
                JSONObject result = new JSONObject();
                result.put("id",initialSearchId);

                JSONArray resultArray = new JSONArray();
                resultArray.put(result);
                searchParams.put("brand", resultArray);
            } else if (initialSearchGroup.equals("item")) {
                searchParams.put("search", initialSearchId);
            }
            // Cleared so that later calls cannot apply the launch-time filter a second time.
            initialSearchGroup = null;
            initialSearchId = null;
        }
        // Loads the first page; page is still 0 here because nothing has incremented it yet.
        getItems();
    }

    // Adds every descendant of the given category to result, or the category itself when it has no children
    private void searchArrayForChild(String initialSearchId, JSONArray result, JSONArray source) throws JSONException {
        // Each category whose "parent" equals the given id is added and then searched for its own
        // children; the given id itself is added only when no category names it as parent, so a
        // childless id X yields [{"id":X}].
        boolean hasChild = false;
        Log.wtf(getClass().getName(), "Search array: "+initialSearchId+", "+result);
        Log.wtf(getClass().getName(), "Search array: "+source);
        for (int i = 0; i < source.length(); i++) {
            JSONObject jsonObject = source.getJSONObject(i);
            String id = Json.getJsonString(jsonObject, "id");
            String parent = Json.getJsonString(jsonObject, "parent");
            if (parent.equals(initialSearchId)) {
                hasChild = true;
                JSONObject object = new JSONObject();
                object.put("id",id);
                Log.wtf(getClass().getName(), "Result array category: "+object);
                result.put(object);
                searchArrayForChild(id, result, source);
            }
        }
        if (!hasChild) {
            JSONObject object = new JSONObject();
            object.put("id",initialSearchId);
            Log.wtf(getClass().getName(), "Result array ret: "+object);
            result.put(object);
        }
    }

    /**
     * Sets the in-progress flag before building the request; both callbacks clear it again.
     */
    private void getItems() {
        if (!getItemProcess) {
            initGetItem(true);

            try {
                // An empty id is turned into null, and JSONObject.put with a null value leaves
                // "id_user" out of the payload.
                idUser = (idUser != null && !idUser.equals("") ? idUser : null);

                // Category and brand may hold a JSONArray from the launch filter or a String from
                // the search screen, so both are turned into text and parsed back into arrays; a
                // missing key becomes [].
                JSONArray jsonArrayCategory = new JSONArray(searchParams.containsKey("category") ? searchParams.get("category").toString() : "[]");
                JSONArray jsonArrayBrand = new JSONArray(searchParams.containsKey("brand") ? searchParams.get("brand").toString() : "[]");

                // Payload shape is {page, limit, id_user, search:{search, sort, category, brand,
                // price_max, price_min}, filter}, with absent text values sent as "".
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("page", page);
                jsonObject.put("limit", limit*itemRows);
                jsonObject.put("id_user", idUser);
                JSONObject jsonTemp = new JSONObject();
                jsonTemp.put("search", searchParams.containsKey("search") ? searchParams.get("search").toString() : "");
                jsonTemp.put("sort", searchParams.containsKey("sort") ? searchParams.get("sort").toString() : "");
                jsonTemp.put("category", jsonArrayCategory);
                jsonTemp.put("brand", jsonArrayBrand);
                // Prices are sent as text, so a Double 0.0 from the search screen goes out as
                // "0.0".
                jsonTemp.put("price_max", searchParams.containsKey("price_max") ? searchParams.get("price_max").toString() : "");
                jsonTemp.put("price_min", searchParams.containsKey("price_min") ? searchParams.get("price_min").toString() : "");
                jsonObject.put("search", jsonTemp);
                jsonObject.put("filter", searchParams.containsKey("filter") ? searchParams.get("filter").toString() : "");

                Log.wtf(getClass().getName(), "JSON Params (master/products):\n" + jsonObject);

                String initialVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
                String body = Crypt.encrypt(App.cryptDefaultKey, initialVector, jsonObject.toString());
                baseActivityPostJsonResponseJson("ecommerce/master/products", body, new OnBaseActivityHttpRequest() {
                    @Override
                    public void onSuccess(JSONObject jsonResponse) {
                        try {
                            // The flag is cleared before setItems, so the progress bar is hidden
                            // even if parsing the reply fails.
                            initGetItem(false);
                            setItems(jsonResponse.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonResponse, String message) {
                        initGetItem(false);
                        try {
                            onCommonHttpFailure(jsonResponse, message, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the in-progress flag and the progress bar's visibility in step; every products request
     * sets it on start and off in both callbacks.
     */
    private void initGetItem(boolean inProgress) {
        getItemProcess = inProgress;
        if (getItemProcess) {
            progressBarList.setVisibility(View.VISIBLE);
        } else {
            progressBarList.setVisibility(View.GONE);
        }
    }

    /**
     * The reply's "data" object holds a nested "data" value, which is turned into text and parsed
     * as the array of products.
     */
    private void setItems(JSONObject jsonObject) throws JSONException {
        if (Json.validateJsonObject(jsonObject, "data")) {
            JSONArray jsonArray = new JSONArray(Json.getJsonObject(jsonObject, "data").toString());
            int size = jsonArray.length();
            Log.wtf(getClass().getName(), "Got data (master/products): " + size + "\n" + jsonArray);
            // An empty page only refreshes the fragment and does not advance page, so the next
            // next-page call asks for the same page again.
            if (size > 0) {
                // The login state picks which prices are shown: guests see the sale price,
                // logged-in users see labelled reseller and user prices.
                boolean logged_in = (idUser != null && !idUser.equals("") ? true : false);

                String reseller_price_label = getResources().getString(R.string.list_product_reseller_price_label);
                String user_price_label = getResources().getString(R.string.list_product_user_price_label);

                ArrayList<com.miritix.ecommerce.elements.Item> items = new ArrayList<com.miritix.ecommerce.elements.Item>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);

                    String id = Json.getJsonString(object, "id");
                    String name = Json.getJsonString(object, "name");
                    String code = Json.getJsonString(object, "code");
                    String itemgroup = Json.getJsonString(object, "item_group");
                    String imageUrl = Json.getJsonString(object, "image_url");
                    String stock = Json.getJsonString(object, "stock");
                    String baseConversionSale = Json.getJsonString(object, "base_conversion_sale");
                    String idUserItem = Json.getJsonString(object, "id_user");
                    String userName = Json.getJsonString(object, "user_name");
                    String currencySale = Json.getJsonString(object, "currency_sale");
                    String priceSale = Json.getJsonString(object, "price_sale");
                    double dvalue_price_sale = 0;
                    // A missing or non-numeric price counts as 0, and a price of 0 or less is not
                    // shown.
                    try { dvalue_price_sale = Double.parseDouble(priceSale); } catch(NumberFormatException e) { }

                    com.miritix.ecommerce.elements.Item item = new com.miritix.ecommerce.elements.Item(id, name, code, itemgroup, imageUrl, stock, baseConversionSale, idUserItem, userName, "","","","","","","",currencySale,"");
                    String isNew = Json.getJsonString(object, "new");
                    // Any "new" value other than "1" is stored as "".
                    item.setItemNew((isNew.equals("1") ? "1" : ""));


                    item.setWeight(Json.getJsonString(object, "weight"));
                    item.setNote(Json.getJsonString(object, "note"));
                    item.setIdWishlist(Json.getJsonString(object, "id_wishlist"));

                    // The raw product JSON is kept so callItemActivity can hand it to the item
                    // screen.
                    item.setStringJson(object.toString());

                    String codeDiscount = Json.getJsonString(object, "code_discount");
                    String amountDiscount = Json.getJsonString(object, "amount_discount");

                    item.setCodeDiscount(codeDiscount);
                    item.setIdDiscount(Json.getJsonString(object, "id_discount"));
                    item.setDiscountDateStart(Json.getJsonString(object, "discount_date_start"));
                    item.setDiscountDateEnd(Json.getJsonString(object, "discount_date_end"));
                    item.setDiscountNote(Json.getJsonString(object, "note_discount"));
                    item.setDiscountType(Json.getJsonString(object, "type_discount"));
                    item.setQuantityDiscount(Json.getJsonString(object, "quantity_discount"));
                    item.setAmountDiscount(amountDiscount);

                    // Guests see price_sale; with a discount code they also get a discounted
                    // price, where an amount strictly between 0 and 1 is a fraction of the price
                    // and any other amount is subtracted as is: 0.1 on 200 shows 180, and 15 on
                    // 200 shows 185.
                    if (!logged_in) {
                        if (codeDiscount.equals("")) {
                            if (dvalue_price_sale > 0) { item.setPriceSale(currencySale + " " + Text.convertToStringDecimal(dvalue_price_sale, ".", ",")); }
                        } else {

                            Log.wtf(getClass().getName(), "Discount Exists: " + name + ", " + codeDiscount + ", " + amountDiscount);
                            if (dvalue_price_sale > 0) { item.setPriceSale(currencySale + " " + Text.convertToStringDecimal(dvalue_price_sale, ".", ",")); }

                            double discount = 0;
                            try {
                                discount = Double.parseDouble(amountDiscount);
                                // An amount that does not parse leaves the discount at 0, so the
                                // discounted text equals the full price.
                                discount = (discount < 1 && discount > 0 ? discount * dvalue_price_sale : discount);
                            } catch (NumberFormatException e) { }
                            item.setDiscountSale(currencySale + " " + Text.convertToStringDecimal(dvalue_price_sale - discount, ".", ","));
                        }
                    } else {
                        String priceCustom = Json.getJsonString(object, "price_custom");
                        double dvalue_price_custom = 0;
                        try {
                            dvalue_price_custom = Double.parseDouble(priceCustom);
                        } catch (NumberFormatException e) {
                        }
                        if (codeDiscount.equals("")) {
                            if (dvalue_price_sale > 0) { item.setPriceSystem(reseller_price_label + " : " + currencySale + " " + Text.convertToStringDecimal(dvalue_price_sale, ".", ",")); }
                            if (dvalue_price_custom > 0) { item.setPriceSale(user_price_label + " : " + currencySale + " " + Text.convertToStringDecimal(dvalue_price_custom, ".", ",")); }
                        } else {
                            if (dvalue_price_sale > 0) {
                                item.setPriceSystem(reseller_price_label + " : " + currencySale + " " + Text.convertToStringDecimal(dvalue_price_sale, ".", ","));

                                double discount = 0;
                                try {
                                    discount = Double.parseDouble(amountDiscount);
                                    discount = (discount < 1 && discount > 0 ? discount * dvalue_price_sale : discount);
                                } catch (NumberFormatException e) { }
                                item.setDiscountSystem(reseller_price_label + " : " + currencySale + " " + Text.convertToStringDecimal(dvalue_price_sale - discount, ".", ","));
                            }
                            if (dvalue_price_custom > 0) {
                                item.setPriceSale(user_price_label + " : " + currencySale + " " + Text.convertToStringDecimal(dvalue_price_custom, ".", ","));

                                double discount = 0;
                                try {
                                    discount = Double.parseDouble(amountDiscount);
                                    discount = (discount < 1 && discount > 0 ? discount * dvalue_price_custom : discount);
                                } catch (NumberFormatException e) { }
                                item.setDiscountSale(user_price_label + " : " + currencySale + " " + Text.convertToStringDecimal(dvalue_price_custom - discount, ".", ","));
                            }
                        }
                    }

                    items.add(item);
                }

                // Hands this page's items to the fragment, and only then advances page for the
                // next request.
                listFragment.setItems(items);

                page++;
            } else {
                listFragment.refreshView();
            }
        }
    }

    /**
     * Posts the item id and user id, encrypted the same way as the other requests, behind a
     * loading dialog.
     */
    private void saveWishlist(com.miritix.ecommerce.elements.Item item) {
        try {
            JSONObject jsonObject;
            jsonObject = new JSONObject();
            jsonObject.put("id_item", item.getId());
            jsonObject.put("id_user", idUser);

            String initialVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String body = Crypt.encrypt(App.cryptDefaultKey, initialVector, jsonObject.toString());

            final AlertDialog loadingDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            loadingDialog.show();

            // On success the whole list is reloaded so each row's wishlist id matches the server.
            super.baseActivityPostJsonResponseJson("ecommerce/transaction/savewishlist", body, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    loadingDialog.dismiss();
                    postSaveWishlist();
                }

                @Override
                public void onFailure(JSONObject jsonResponse, String message) {
                    loadingDialog.dismiss();
                    try {
                        onCommonHttpFailure(jsonResponse, message, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void postSaveWishlist() {
        // Resetting to page 0 after clearing makes the reload start from the first page.
        listFragment.clearItems();
        page = 0;
        Toast.makeText(getApplicationContext(),getResources().getText(R.string.item_list_success_savewishlist_label), Toast.LENGTH_LONG).show();
        getItems();
    }

    /**
     * Same request shape as saveWishlist, sent to the delete endpoint.
     */
    private void deleteWishlist(com.miritix.ecommerce.elements.Item item) {
        try {
            JSONObject jsonObject;
            jsonObject = new JSONObject();
            jsonObject.put("id_item", item.getId());
            jsonObject.put("id_user", idUser);

            String initialVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String body = Crypt.encrypt(App.cryptDefaultKey, initialVector, jsonObject.toString());

            final AlertDialog loadingDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            loadingDialog.show();

            super.baseActivityPostJsonResponseJson("ecommerce/transaction/deletewishlist", body, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    loadingDialog.dismiss();
                    postDeleteWishlist();
                }

                @Override
                public void onFailure(JSONObject jsonResponse, String message) {
                    loadingDialog.dismiss();
                    try {
                        onCommonHttpFailure(jsonResponse, message, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void postDeleteWishlist() {
        // Same reload as after saving: clear, back to page 0, toast, then fetch.
        listFragment.clearItems();
        page = 0;
        Toast.makeText(getApplicationContext(),getResources().getText(R.string.item_list_success_deletewishlist_label), Toast.LENGTH_LONG).show();
        getItems();
    }

    /**
     * The badge counts rows in the local "cart" table rather than adding up quantities, and is
     * hidden when there are none.
     */
    private void refreshCart() {
        try {
            int count = 0;
            String keys[] = {"id", "quantity"};

            LocalSQLDatabase localSQL = LocalSQLDatabase.getInstance(this);
            ArrayList list = localSQL.loadAllData("cart", keys, "", new String[]{}, "", "", "", "");
            count = list.size();

            if(count > 0) {
                textViewCartTotal.setText(Integer.toString(count));
                textViewCartTotal.setVisibility(View.VISIBLE);
            } else {
                textViewCartTotal.setText("");
                textViewCartTotal.setVisibility(View.GONE);
            }

            Log.wtf(getClass().getName(), "Cart size: " + count + ", " + list);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the current filters to the search screen as text; category and brand arrays travel as
     * their JSON text.
     */
    private void callSearchActivity() {
        Intent intent = new Intent(this, Search.class);
        intent.putExtra("search", searchParams.containsKey("search") ? searchParams.get("search").toString() : "");
        intent.putExtra("sort", searchParams.containsKey("sort") ? searchParams.get("sort").toString() : "");
        intent.putExtra("category", searchParams.containsKey("category") ? searchParams.get("category").toString() : "");
        intent.putExtra("brand", searchParams.containsKey("brand") ? searchParams.get("brand").toString() : "");
        intent.putExtra("price_max", searchParams.containsKey("price_max") ? searchParams.get("price_max").toString() : "");
        intent.putExtra("price_min", searchParams.containsKey("price_min") ? searchParams.get("price_min").toString() : "");

        // The option lists for sort, category, brand and price are attached only after the
        // search-properties reply has arrived.
        if (searchProperties != null) {
            try {
                JSONObject jsonObjectProperties = new JSONObject(searchProperties);
                intent.putExtra("jsonsort", Json.getJsonObject(jsonObjectProperties, "sorts").toString());
                intent.putExtra("jsoncategory", Json.getJsonObject(jsonObjectProperties, "categories").toString());
                intent.putExtra("jsonbrand", Json.getJsonObject(jsonObjectProperties, "brands").toString());
                intent.putExtra("jsonprice", Json.getJsonObject(jsonObjectProperties, "prices").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The result returns through onActivityResult under REQUEST_SEARCH, where a cancel also
        // closes this screen.
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    /**
     * Whatever the cart screen returns, onActivityResult only refreshes the badge.
     */
    private void callCartActivity() {
        Intent intent = new Intent(this, Cart.class);
        startActivityForResult(intent, REQUEST_CART);
    }

    /**
     * Uses request code 1, which onActivityResult handles by refreshing the cart and reloading the
     * list from page 0 on RESULT_OK.
     */
    private void callItemActivity(com.miritix.ecommerce.elements.Item item) {
        Intent intent = new Intent(this, Item.class);
        intent.putExtra("id", item.getId());
        intent.putExtra("item", item.getStringJson());
        startActivityForResult(intent, 1);
    }
}
