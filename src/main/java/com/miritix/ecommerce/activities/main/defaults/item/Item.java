/*
 * Shows one product and lets the user pick a variant, see prices, stock per site, specifications,
 * pictures and promotions, then add the variant to a local SQLite cart or toggle it on the
 * wishlist. Settings and the current login come from shared preferences, and the passed item comes
 * from the "item" intent extra. When that extra carries a "link" key, the product list endpoint is
 * called first to resolve the parent entry; the single-product endpoint then fills masterItem,
 * whose variant groups drive searchItemDetail. searchItemDetail chooses the item field and calls
 * setItem, which redraws every section and finally the prices. The three JSON fields parentItem,
 * masterItem and item are the state these steps share, and a wishlist change refetches the product
 * so the whole chain runs again.
 */
package com.miritix.ecommerce.activities.main.defaults.item;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.Common;
import com.miritix.ecommerce.elements.SliderImage;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.services.LocalSQLDatabase;
import com.miritix.ecommerce.utilities.common.AsyncTaskProcess;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Screen;
import com.miritix.ecommerce.utilities.common.Text;
import com.miritix.ecommerce.utilities.slider.image.Adapter;
import com.google.android.material.button.MaterialButton;
import com.smarteist.autoimageslider.SliderView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose state lives in three JSON levels, parentItem, masterItem and item, plus view
 * references that initView binds once. Every later method reads and redraws those same views, so
 * sections from an earlier variant or reload stay on screen until they are overwritten or hidden.
 */
public class Item extends AppBaseActivity {
    /**
     * Read once in initView. setItem and setItemPicture use it as a height, so the main image and
     * the picture container are as tall as the screen is wide.
     */
    private int screenWidthPx;
    /**
     * Raw setting strings from "global_setting", plus the product and user ids. Each use parses
     * them again with its own fallback: view_price falls back to 1, view_single_price to 0, and
     * view_stock and quantity_stock_check to 0.
     */
    private String id, idUser, showPrice, showSinglePrice, showStock, quantityStockLimit, resourceStaticUrl, discountDescriptionLabel;
    private EditText editTextQuantity;
    private ImageView imageViewImage, imageViewNew, imageViewWishlist, imageViewShare;
    private TextView textViewName, textViewDescription, textViewCompleteDescription, textViewDiscountDescription, textViewPrice, textViewPriceDiscount, textViewUserPrice, textViewUserPriceDiscount, textViewCategory1, textViewCategory2, textViewStockTitle, textViewCurrentUserSite;
    /**
     * parentItem is the list entry, either passed in or fetched. masterItem is the "data" object
     * from the product endpoint, with its detail, specification, picture, promotion and stock
     * arrays. item is the chosen entry of masterItem.detail, or parentItem when there are no
     * details.
     */
    private JSONObject parentItem, masterItem, item;
    private MaterialButton buttonCartAdd, buttonCurrentUserSiteChange;
    private ImageView buttonQuantityAdd, buttonQuantitySubtract;
    private RadioGroup radioGroupCategory1, radioGroupCategory2;
    /**
     * Section containers that postGetProduct and the setItem helpers fill, empty and show or hide.
     */
    private LinearLayout containerSpecification, containerPromotion, containerSubPromotion, containerStock,
            containerCategory1, containerCategory2, containerSubPrice;
    private ConstraintLayout containerImage;
    /*Item Image*/
    private Adapter fragmentStatePagerAdapterImage;
    /**
     * The slider is configured in initView, and initDesign may change its cycle time, direction,
     * height and page scale type.
     */
    private SliderView viewPagerImage;
    /**
     * initView hands this list to the adapter once through reloadImages. setItemPicture then
     * refills the list in place and only calls notifyDataSetChanged.
     */
    private List<SliderImage> imagesUrl;

    /**
     * The layout must be inflated before initView, because initView binds every view with
     * findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);
        initView();
    }

    /**
     * Back gives RESULT_OK before finishing. The base-activity back hook installed later also
     * routes here, so the caller gets the same result whichever back control is used.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Reads settings and the passed item, binds and wires every view, and sets the slider
     * defaults. It then picks one of two loading paths: fetch the product directly, or resolve its
     * parent first.
     */
    private void initView() {
        // The debounce delay for the quantity field. The check that refills an empty field runs
        // only after the text has stayed unchanged for this many milliseconds.
        final int delay = getResources().getInteger(R.integer.delay_long);
        String parent = getIntent().getStringExtra("item");
        id = getIntent().getStringExtra("id");
        discountDescriptionLabel = getString(R.string.list_product_discount_description_prefix_label);
        screenWidthPx = Screen.getScreenWidthPx(this);
        try {
            AppSharedPreferences sharedPreferences = AppSharedPreferences.getInstance();
            // A missing preference defaults to "{}", so it parses to an empty object instead of
            // throwing. A stored value that is not valid JSON jumps to the catch, which skips
            // every setting below it and the parent parsing too.
            JSONObject appSetting = new JSONObject(sharedPreferences.get("global_setting", "{}"));
            resourceStaticUrl = Json.getJsonString(appSetting, "url_resource");
            showPrice = Json.getJsonString(appSetting, "view_price");
            showSinglePrice = Json.getJsonString(appSetting, "view_single_price");
            showStock = Json.getJsonString(appSetting, "view_stock");
            quantityStockLimit = Json.getJsonString(appSetting, "quantity_stock_check");

            JSONObject currentUser = new JSONObject(sharedPreferences.get("current_login", "{}"));
            idUser = Json.getJsonString(currentUser, "id");

            // Without an "item" extra, parentItem stays null and id comes only from the "id"
            // extra.
            if (parent != null) {
                parentItem = new JSONObject(parent);
                parseParentItem ();
            }
            Log.wtf(getClass().getName(), "Parent item: " + parentItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The default of 1 means a missing or unparsable view_price still shows the quantity row
        // and the cart button. Only a number that truncates to 0 or below hides them. For example,
        // "0" and "0.5" both give 0 and hide them, while "abc" keeps 1 and shows them.
        int price = 1;
        try {
            price = (int) Double.parseDouble(showPrice);
        } catch (NumberFormatException ignored) {}
        textViewName = findViewById(R.id.textview_name);
        textViewDescription = findViewById(R.id.textview_description);
        textViewCompleteDescription = findViewById(R.id.textview_description_complete);
        textViewDiscountDescription = findViewById(R.id.textview_discount_description);
        textViewPrice = findViewById(R.id.textview_price);
        textViewPriceDiscount = findViewById(R.id.textview_price_discount);
        textViewUserPrice = findViewById(R.id.textview_user_price);
        textViewUserPriceDiscount = findViewById(R.id.textview_user_price_discount);
        textViewCategory1 = findViewById(R.id.textview_category1);
        textViewCategory2 = findViewById(R.id.textview_category2);
        textViewStockTitle = findViewById(R.id.textview_stock_label);
        textViewCurrentUserSite = findViewById(R.id.textview_current_user_site_label);
        editTextQuantity = findViewById(R.id.edittext_quantity);
        editTextQuantity.addTextChangedListener(new TextWatcher() {
            // Each edit cancels the pending timer and starts a new one, because a cancelled
            // java.util.Timer cannot schedule again. As a result, only the last edit in a burst
            // reaches the check.
            private Timer timer = new Timer();
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(final Editable s) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the timer's own thread, so the check is handed to
                        // the AsyncTask pool and then posted back with runOnUiThread. Views may
                        // only be touched from the UI thread.
                        addThread(new AsyncTaskProcess.TaskProcess() {
                            @Override
                            public void process(AsyncTaskProcess asyncTask) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A field left empty is reset to "1". That setText fires
                                        // afterTextChanged once more, but "1" is not empty, so the
                                        // cycle stops there.
                                        if (s.toString().equals(""))
                                            editTextQuantity.setText("1");
                                    }
                                });
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, delay);
            }
        });
        // Sets the starting quantity and also arms the debounce once through the watcher above.
        editTextQuantity.setText("1");
        buttonQuantityAdd = findViewById(R.id.button_add_quantity);
        buttonQuantityAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text that does not parse, such as an empty field, counts as 1. So pressing add
                // on an empty field shows 2, and pressing it on "4" shows 5.
                String quantityString = editTextQuantity.getText().toString();
                int quantity = 1;
                try {
                    quantity = Integer.parseInt(quantityString);
                } catch (NumberFormatException e) {}
                quantity++;
                editTextQuantity.setText(Integer.toString(quantity));
            }
        });
        buttonQuantityAdd.setVisibility(View.VISIBLE);
        buttonQuantitySubtract = findViewById(R.id.button_substract_quantity);
        buttonQuantitySubtract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String quantityString = editTextQuantity.getText().toString();
                int quantity = 1;
                try {
                    quantity = Integer.parseInt(quantityString);
                } catch (NumberFormatException e) {}
                // The quantity is clamped at 1. Both "1" and an empty field end up as 1, and "3"
                // becomes 2.
                quantity--;
                if (quantity < 1)
                    quantity = 1;
                editTextQuantity.setText(Integer.toString(quantity));
            }
        });
        buttonQuantitySubtract.setVisibility(View.VISIBLE);
        LinearLayout containerQuantity = findViewById(R.id.container_quantity);
        // The quantity controls follow the same view_price switch as the cart button below.
        if (price > 0)
            containerQuantity.setVisibility(View.VISIBLE);
        else
            containerQuantity.setVisibility(View.GONE);
        buttonCartAdd = findViewById(R.id.button_add_cart);
        if (price > 0) {
            buttonCartAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Because && binds tighter than ||, this reads as (a site is stored and
                        // view_stock is "1") or view_stock is "" or view_stock is "0". With
                        // view_stock "1" and no stored site, the toast is shown. Otherwise the
                        // current item variant is converted and written to the cart.
                        if (!AppSharedPreferences.getInstance().get("current_user_site", "").equals("") &&
                                showStock.equals("1") || showStock.equals("") || showStock.equals("0"))
                            addItemToCart(convertItemJsonToItemElement(item));
                        else
                            Toast.makeText(getApplicationContext(), getResources().getText(R.string.item_stock_current_user_site_empty_label), Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            buttonCartAdd.setVisibility(View.VISIBLE);
        } else
            buttonCartAdd.setVisibility(View.GONE);
        // Reopens the site picker on demand. The same dialog is opened automatically by
        // postGetProduct when no site is stored yet.
        buttonCurrentUserSiteChange = findViewById(R.id.button_site_change);
        buttonCurrentUserSiteChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    openSiteChangeDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        containerCategory1 = findViewById(R.id.container_category_1);
        radioGroupCategory1 = findViewById(R.id.container_sub_category_1);
        containerCategory2 = findViewById(R.id.container_category_2);
        radioGroupCategory2 = findViewById(R.id.container_sub_category_2);
        containerSpecification = findViewById(R.id.container_specification);
        containerPromotion = findViewById(R.id.container_promotion);
        containerSubPromotion = findViewById(R.id.container_sub_promotion);
        containerStock = findViewById(R.id.container_stock);
        containerImage = findViewById(R.id.container_image);
        imagesUrl = new ArrayList<>();
        // The adapter starts with the empty list. setItemPicture fills it once product pictures
        // arrive.
        fragmentStatePagerAdapterImage = new Adapter(this);
        fragmentStatePagerAdapterImage.reloadImages(imagesUrl);
        viewPagerImage = findViewById(R.id.viewpager_image);
        viewPagerImage.setSliderAdapter(fragmentStatePagerAdapterImage);
        // These slider defaults apply whatever the design says. initDesign only overrides the
        // cycle time and direction when it finds a positive slider_image_auto_cycle_duration.
        viewPagerImage.setAutoCycle(true);
        viewPagerImage.setAutoCycleDirection(SliderView.LAYOUT_DIRECTION_LTR);
        viewPagerImage.setScrollTimeInMillis(getResources().getInteger(R.integer.delay_xxx_long));
        viewPagerImage.startAutoCycle();
        imageViewImage = findViewById(R.id.imageview_image);
        imageViewNew = findViewById(R.id.imageview_new);
        imageViewShare = findViewById(R.id.imageview_share);
        imageViewWishlist = findViewById(R.id.imageview_wishlist);
        try {
            // Items without a "link" key are fetched directly by id, and the base activity and
            // design are set up right away. Linked items first go through getParentProduct, and
            // postGetParentProduct does the same setup once the parent is known. id may already
            // have been replaced by parseParentItem at this point.
            if (!Json.validateJsonObject(parentItem, "link")) {
                getProduct();
                // The back hook is installed before initAppBaseActivity so that the base
                // activity's back action ends in this class's onBackPressed and returns RESULT_OK.
                onBaseActivityActions = new OnBaseActivityActions() {
                    @Override
                    public void onBackPressed() {
                        Item.this.onBackPressed();
                    }
                };
                super.initAppBaseActivity();
                super.setAppBaseActivityTitle(null);
                try {
                    // initDesign runs after the base setup, and it skips all title styling while
                    // textViewTitle is null.
                    initDesign();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                getParentProduct();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies colours, text sizes and sizing from the stored "application_structure". When that
     * object has a "data" array, the first entry whose location is "item", type is "container" and
     * design_code is empty (compared in lower case) becomes the design; if none match, design is
     * null. Without a "data" key, the whole object is used as the design.
     */
    private void initDesign() throws JSONException {
        AppSharedPreferences sharedPreferences = AppSharedPreferences.getInstance();
        JSONObject design = new JSONObject(sharedPreferences.get("application_structure", "{}"));
        if (Json.validateJsonObject(design, "data")) {
            JSONArray data = design.getJSONArray("data");
            JSONObject foundData = null;
            for (int c = 0; c < data.length(); c++) {
                JSONObject content = data.getJSONObject(c);
                if (Json.getJsonString(content, "location").toLowerCase().equals("item") &&
                        Json.getJsonString(content, "type").toLowerCase().equals("container") &&
                        Json.getJsonString(content, "design_code").toLowerCase().equals("")) {
                    foundData = content;
                    break;
                }
            }
            design = foundData;
        }
        // "other" and "colour" are JSON objects stored as strings inside the design. Text that
        // does not parse becomes an empty object, so every lookup below finds nothing and leaves
        // the layout defaults in place.
        String other = Json.getJsonString(design, "other");
        JSONObject otherJson;
        try {
            otherJson = new JSONObject(other);
        } catch (JSONException e) {
            otherJson = new JSONObject();
        }
        String colour = Json.getJsonString(design, "colour");
        JSONObject colourJson;
        try {
            colourJson = new JSONObject(colour);
        } catch (JSONException e) {
            colourJson = new JSONObject();
        }
        colour = Json.getJsonString(colourJson, "container");
        // The colour is set on the first child of the content frame, which is the root of
        // activity_item.
        if (!colour.equals(""))
            ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0).setBackgroundColor(Other.setColourFromHexString(colour));
        if (textViewTitle != null) {
            String str = Json.getJsonString(otherJson, "text_title");
            if (!str.equals(""))
                textViewTitle.setText(str);
            colour = Json.getJsonString(colourJson, "font_title");
            if (!colour.equals(""))
                textViewTitle.setTextColor(Other.setColourFromHexString(colour));
            // Sizes are in sp and are applied only when positive. So "0", negative numbers and
            // unparsable text leave the current size, and "18" gives 18sp. The same rule is
            // repeated for every text size below.
            str = Json.getJsonString(otherJson, "font_title_size");
            if (!str.equals("")) {
                float size = 0;
                try {
                    size = Float.parseFloat(str);
                } catch (NumberFormatException e) {}
                if (size > 0)
                    textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
        // Unlike the other labels, the stock title is reset to the string resource when no
        // text_stock_title is configured.
        if (textViewStockTitle != null) {
            String str = Json.getJsonString(otherJson, "text_stock_title");
            if (!str.equals(""))
                textViewStockTitle.setText(str);
            else
                textViewStockTitle.setText(R.string.item_stock_title_label);
            colour = Json.getJsonString(colourJson, "font_stock_title");
            if (!colour.equals(""))
                textViewStockTitle.setTextColor(Other.setColourFromHexString(colour));
            str = Json.getJsonString(otherJson, "font_stock_title_size");
            if (!str.equals("")) {
                float size = 0;
                try {
                    size = Float.parseFloat(str);
                } catch (NumberFormatException e) {}
                if (size > 0)
                    textViewStockTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
        // Only a positive duration restarts auto-cycle with new timing. A direction that is
        // present but unparsable is passed on as 0.
        String str = Json.getJsonString(otherJson, "slider_image_auto_cycle_duration");
        int duration = 0;
        try {
            duration = Integer.parseInt(str);
        } catch (NumberFormatException e) {}
        if (duration > 0) {
            viewPagerImage.setAutoCycle(true);
            viewPagerImage.setScrollTimeInMillis(duration);
            str = Json.getJsonString(otherJson, "slider_image_auto_cycle_direction");
            if (!str.equals("")) {
                int direction = 0;
                try {
                    direction = Integer.parseInt(str);
                } catch (NumberFormatException e) {}
                viewPagerImage.setAutoCycleDirection(direction);
            }
            viewPagerImage.startAutoCycle();
        }
        int screenWidth = Screen.getScreenWidthPx(this);
        int screenHeight = Screen.getScreenHeightPx(this);
        double heightPx = 0;
        // The ratio is scaled by screen height by default, or by screen width in
        // "height_to_screenwidth" mode. For example, 0.4 on a 2000px-tall screen gives 800px. An
        // unknown mode keeps the raw ratio, so 0.4 truncates to 0 below and falls back to the
        // default height.
        str = Json.getJsonString(otherJson, "slider_image_ratio_height");
        if (!str.equals("")) {
            try {
                heightPx = Double.parseDouble(str);
            } catch (NumberFormatException e) {}
            if (heightPx > 0) {
                str = Json.getJsonString(otherJson, "slider_image_ratio_height_mode");
                if (str.equals(""))
                    str = "height_to_screenheight";
                if (str.equals("height_to_screenheight"))
                    heightPx = heightPx * screenHeight;
                else if (str.equals("height_to_screenwidth"))
                    heightPx = heightPx * screenWidth;
            }
        }
        // An absolute height in dp replaces the ratio result. If it fails to parse, parseDouble
        // throws before assigning, so the ratio value is kept.
        str = Json.getJsonString(otherJson, "slider_image_height");
        if (!str.equals("")) {
            try {
                heightPx = Double.parseDouble(str);
                heightPx = Other.dp_to_px(this, (int) heightPx);
            } catch (NumberFormatException e) {}
        }
        // Truncates to whole pixels before the zero test, so any value below 1px also counts as
        // unset.
        heightPx = (int) heightPx;
        // The fallback is the screen height divided by the activity_item_fullheight_ratio integer
        // resource. For example, a resource value of 3 on a 1800px screen would give 600px.
        if (heightPx == 0)
            heightPx = screenHeight * (((double) 1) / ((double) getResources().getInteger(R.integer.activity_item_fullheight_ratio)));
        viewPagerImage.getLayoutParams().height = (int) heightPx;
        // The scale type is applied to every slider page after it is bound, through the adapter's
        // post-bind hook, because pages are created by the adapter and not here.
        final String itemScaleType = Json.getJsonString(otherJson, "slider_image_scale_type");
        final Adapter.OnAdapterActions actions = new Adapter.OnAdapterActions() {
            @Override
            public void onAdapterPostBind(Adapter.SliderAdapterVH viewHolder) {
                com.miritix.ecommerce.utilities.view.ImageView.setScaleType(viewHolder.imageViewBackground, itemScaleType);
            }
        };
        fragmentStatePagerAdapterImage.setActions(actions);
        // The main image height starts from the slider height unless overridden below
        str = Json.getJsonString(otherJson, "main_image_ratio_height");
        // A ratio of 0, or one that does not parse, leaves heightPx as it was (0 or the slider
        // height). The mode rules match the slider ratio above.
        if (!str.equals("")) {
            try {
                heightPx = Double.parseDouble(str);
            } catch (NumberFormatException e) {}
            if (heightPx > 0) {
                str = Json.getJsonString(otherJson, "main_image_ratio_height_mode");
                if (str.equals(""))
                    str = "height_to_screenheight";
                if (str.equals("height_to_screenheight"))
                    heightPx = heightPx * screenHeight;
                else if (str.equals("height_to_screenwidth"))
                    heightPx = heightPx * screenWidth;
            }
        }
        str = Json.getJsonString(otherJson, "main_image_height");
        if (!str.equals("")) {
            try {
                heightPx = Double.parseDouble(str);
                heightPx = Other.dp_to_px(this, (int) heightPx);
            } catch (NumberFormatException e) {}
        }
        // The main image height is set only when positive. setItem later sets this same height to
        // screenWidthPx, so the value here lasts only until an item is shown.
        if ((int) heightPx > 0)
            imageViewImage.getLayoutParams().height = (int) heightPx;
        str = Json.getJsonString(otherJson, "main_image_scale_type");
        if (!str.equals(""))
            com.miritix.ecommerce.utilities.view.ImageView.setScaleType(imageViewImage, str);
        Log.wtf(getClass().getName(), "Design is:" + '\n' + design + '\n' + otherJson);
        // Each text view below gets the same treatment: a colour from colourJson and a size from
        // otherJson, each applied only when present, and the size only when positive.
        if (textViewName != null) {
            colour = Json.getJsonString(colourJson, "font_name");
            if (!colour.equals(""))
                textViewName.setTextColor(Other.setColourFromHexString(colour));
            str = Json.getJsonString(otherJson, "font_name_size");
            if (!str.equals("")) {
                float size = 0;
                try {
                    size = Float.parseFloat(str);
                } catch (NumberFormatException e) {}
                if (size > 0)
                    textViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
        if (textViewDescription != null) {
            colour = Json.getJsonString(colourJson, "font_description");
            if (!colour.equals(""))
                textViewDescription.setTextColor(Other.setColourFromHexString(colour));
            str = Json.getJsonString(otherJson, "font_description_size");
            if (!str.equals("")) {
                float size = 0;
                try {
                    size = Float.parseFloat(str);
                } catch (NumberFormatException e) {}
                if (size > 0)
                    textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
        if (textViewCompleteDescription != null) {
            colour = Json.getJsonString(colourJson, "font_description_complete");
            if (!colour.equals(""))
                textViewCompleteDescription.setTextColor(Other.setColourFromHexString(colour));
            str = Json.getJsonString(otherJson, "font_description_complete_size");
            if (!str.equals("")) {
                float size = 0;
                try {
                    size = Float.parseFloat(str);
                } catch (NumberFormatException e) {}
                if (size > 0)
                    textViewCompleteDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
        if (textViewDiscountDescription != null) {
            colour = Json.getJsonString(colourJson, "font_description_discount");
            if (!colour.equals(""))
                textViewDiscountDescription.setTextColor(Other.setColourFromHexString(colour));
            str = Json.getJsonString(otherJson, "font_description_discount_size");
            if (!str.equals("")) {
                float size = 0;
                try {
                    size = Float.parseFloat(str);
                } catch (NumberFormatException e) {}
                if (size > 0)
                    textViewDiscountDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
        if (textViewPrice != null) {
            colour = Json.getJsonString(colourJson, "font_price");
            if (!colour.equals(""))
                textViewPrice.setTextColor(Other.setColourFromHexString(colour));
            str = Json.getJsonString(otherJson, "font_price_size");
            if (!str.equals("")) {
                float size = 0;
                try {
                    size = Float.parseFloat(str);
                } catch (NumberFormatException e) {}
                if (size > 0)
                    textViewPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
        if (textViewPriceDiscount != null) {
            colour = Json.getJsonString(colourJson, "font_price_discount");
            if (!colour.equals(""))
                textViewPriceDiscount.setTextColor(Other.setColourFromHexString(colour));
            str = Json.getJsonString(otherJson, "font_price_discount_size");
            if (!str.equals("")) {
                float size = 0;
                try {
                    size = Float.parseFloat(str);
                } catch (NumberFormatException e) {}
                if (size > 0)
                    textViewPriceDiscount.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
        if (textViewUserPrice != null) {
            colour = Json.getJsonString(colourJson, "font_price_custom");
            if (!colour.equals(""))
                textViewUserPrice.setTextColor(Other.setColourFromHexString(colour));
            str = Json.getJsonString(otherJson, "font_price_custom_size");
            if (!str.equals("")) {
                float size = 0;
                try {
                    size = Float.parseFloat(str);
                } catch (NumberFormatException e) {}
                if (size > 0)
                    textViewUserPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
        if (textViewUserPriceDiscount != null) {
            colour = Json.getJsonString(colourJson, "font_price_custom_discount");
            if (!colour.equals(""))
                textViewUserPriceDiscount.setTextColor(Other.setColourFromHexString(colour));
            str = Json.getJsonString(otherJson, "font_price_custom_discount_size");
            if (!str.equals("")) {
                float size = 0;
                try {
                    size = Float.parseFloat(str);
                } catch (NumberFormatException e) {}
                if (size > 0)
                    textViewUserPriceDiscount.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
        Log.wtf(getClass().getName(), "Design is:" + '\n' + design);
        // The cart button takes its background, text colour and text size from the design when
        // present, and otherwise keeps its layout styling.
        colour = Json.getJsonString(colourJson, "button_cart_add");
        if (!colour.equals("")) {
            int colourInt = Other.setColourFromHexString(colour);
            buttonCartAdd.setBackgroundColor(colourInt);
        }
        colour = Json.getJsonString(colourJson, "font_cart_add_button");
        if (!colour.equals("")) {
            int colourInt = Other.setColourFromHexString(colour);
            buttonCartAdd.setTextColor(colourInt);
        }
        str = Json.getJsonString(otherJson, "font_cart_add_button_size");
        if (!str.equals("")) {
            float size = 0;
            try {
                size = Float.parseFloat(str);
            } catch (NumberFormatException e) {}
            if (size > 0)
                buttonCartAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    /**
     * A link entry of kind "item" that has a non-empty id_item points at another product. That
     * product's id replaces both the id field and parentItem's "id", so the fetch and the later
     * wishlist id checks use it. An entry without an "id" key is left alone.
     */
    private void parseParentItem () throws JSONException {
        if (parentItem.has("id") &&
                Json.getJsonString(parentItem, "link").equals("item") &&
                !Json.getJsonString(parentItem, "id_item").equals("")) {
            id = Json.getJsonString(parentItem, "id_item");
            parentItem.put("id", id);
        }
    }

    /**
     * Resolves the parent entry. It posts id_user and a one-element "ids" array, encrypted with
     * the app key and an IV derived from the current time, to the product list endpoint. A loading
     * dialog stays up until either callback dismisses it.
     */
    private void getParentProduct() {
        try {
            JSONObject params = new JSONObject();
            params.put("id_user", idUser);
            JSONArray ids = new JSONArray();
            ids.put(id);
            params.put("ids", ids);
            String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            final AlertDialog loadingDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.loading_label)).create();
            loadingDialog.show();
            super.baseActivityPostJsonResponseJson("ecommerce/master/products", Crypt.encrypt(App.cryptDefaultKey, iv, params.toString()), new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject response) {
                    loadingDialog.dismiss();
                    try {
                        // The outer response's "data" object is passed on, and
                        // postGetParentProduct looks for a further "data" key inside it.
                        Item.this.postGetParentProduct(response.getJSONObject("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject response, String errorText) {
                    loadingDialog.dismiss();
                    try {
                        Item.super.onCommonHttpFailure(response, errorText, false);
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
     * Fetches the full product for the current id and hands its "data" object to postGetProduct.
     * It runs on first load and again after every wishlist change, so the whole screen is rebuilt
     * from fresh server data.
     */
    private void getProduct() {
        try {
            JSONObject params = new JSONObject();
            params.put("id_user", idUser);
            params.put("id", id);
            String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            final AlertDialog loadingDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.loading_label)).create();
            loadingDialog.show();
            super.baseActivityPostJsonResponseJson("ecommerce/master/product", Crypt.encrypt(App.cryptDefaultKey, iv, params.toString()), new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject response) {
                    loadingDialog.dismiss();
                    try {
                        Item.this.postGetProduct(response.getJSONObject("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject response, String errorText) {
                    loadingDialog.dismiss();
                    try {
                        Item.super.onCommonHttpFailure(response, errorText, false);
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
     * Takes the first entry of the inner "data" list as the new parentItem. An empty list shows a
     * toast, finishes the activity and returns, so nothing else is set up. Without a "data" key
     * the passed parentItem is kept. The product is then fetched and the same base setup as in
     * initView's direct path follows.
     */
    private void postGetParentProduct(JSONObject response) throws JSONException {
        if (Json.validateJsonObject(response, "data")) {
            // The value is rebuilt from its text as a JSONArray, so a "data" value that is not an
            // array throws JSONException out of this method.
            JSONArray dataArray = new JSONArray(Json.getJsonObject(response, "data").toString());
            if (dataArray.length() > 0)
                parentItem = dataArray.getJSONObject(0);
            else {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.item_item_parent_notfound_label), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        getProduct();
        onBaseActivityActions = new OnBaseActivityActions() {
            @Override
            public void onBackPressed() {
                Item.this.onBackPressed();
            }
        };
        super.initAppBaseActivity();
        super.setAppBaseActivityTitle(null);
        initDesign();
    }

    /**
     * Rebuilds everything that comes from masterItem: the variant radio groups, the fixed category
     * labels, the stock rows per site and the site prompt. It then triggers searchItemDetail,
     * directly or through a radio check, to pick and draw the variant.
     */
    private void postGetProduct(JSONObject response) throws JSONException {
        // This local shadows the setting field. After parsing, 0 lists every site in the stock
        // array, 1 lists only sites with positive stock, and any other number lists none. Text
        // that does not parse counts as 0.
        int quantityStockLimit = 0;
        try {
            quantityStockLimit = (int) Double.parseDouble(this.quantityStockLimit);
        } catch (NumberFormatException e) {}
        if (Json.validateJsonObject(response, "data")) {
            masterItem = new JSONObject(Json.getJsonObject(response, "data").toString());
            // Both groups are emptied first so that a reload after a wishlist change does not
            // duplicate the buttons.
            radioGroupCategory1.removeAllViews();
            radioGroupCategory2.removeAllViews();
            // Each key under detail_sub_type.category_1 becomes a radio button, with its "name" as
            // the label, the key as its tag (matched later against category_value_1) and ids
            // counted from 0. Both groups reuse ids 0, 1, 2 and so on, and lookups stay within one
            // group through the group's own findViewById.
            JSONObject subType = new JSONObject(Json.getJsonObject(masterItem, "detail_sub_type").toString());
            if (Json.validateJsonObject(subType, "category_1")) {
                try {
                    JSONObject subCategory = subType.getJSONObject("category_1");
                    Iterator<String> iterator = subCategory.keys();
                    if (iterator.hasNext()) {
                        int c = 0;
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject object = new JSONObject(Json.getJsonObject(subCategory, key).toString());
                            RadioButton radioButton = new RadioButton(this);
                            radioButton.setText(Json.getJsonString(object, "name"));
                            radioButton.setTag(key);
                            radioButton.setId(c);
                            radioGroupCategory1.addView(radioButton);
                            c++;
                        }
                        if (radioGroupCategory1.getChildCount() > 0) {
                            containerCategory1.setVisibility(View.VISIBLE);
                            // The listener is attached before the first button is checked, so
                            // checking it fires searchItemDetail. At that moment group 2 is still
                            // empty, so the first search matches on category 1 alone. Checking
                            // group 2's first button below runs the search again with both values.
                            radioGroupCategory1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                                    searchItemDetail();
                                }
                            });
                            ((RadioButton) radioGroupCategory1.getChildAt(0)).setChecked(true);
                            radioGroupCategory1.invalidate();
                        } else
                            containerCategory1.setVisibility(View.GONE);
                    } else
                        containerCategory1.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (Json.validateJsonObject(subType, "category_2")) {
                try {
                    JSONObject subCategory = subType.getJSONObject("category_2");
                    Iterator<String> iterator = subCategory.keys();
                    if (iterator.hasNext()) {
                        int c = 0;
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject object = new JSONObject(Json.getJsonObject(subCategory, key).toString());
                            RadioButton radioButton = new RadioButton(this);
                            radioButton.setText(Json.getJsonString(object, "name"));
                            radioButton.setTag(key);
                            radioButton.setId(c);
                            radioGroupCategory2.addView(radioButton);
                            c++;
                        }
                        if (radioGroupCategory2.getChildCount() > 0) {
                            containerCategory2.setVisibility(View.VISIBLE);
                            radioGroupCategory2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                                    searchItemDetail();
                                }
                            });
                            ((RadioButton) radioGroupCategory2.getChildAt(0)).setChecked(true);
                        } else
                            containerCategory2.setVisibility(View.GONE);
                    } else
                        containerCategory2.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // For the fixed categories in detail_type, only the first key's "name" is shown. Its
            // container is made visible even when the sub-category groups above left it hidden.
            JSONObject type = new JSONObject(Json.getJsonObject(masterItem, "detail_type").toString());
            if (Json.validateJsonObject(type, "category_1")) {
                try {
                    JSONObject masterCategory = type.getJSONObject("category_1");
                    Iterator<String> iterator = masterCategory.keys();
                    if (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONObject object = new JSONObject(Json.getJsonObject(masterCategory, key).toString());
                        textViewCategory1.setText(Json.getJsonString(object, "name"));
                        containerCategory1.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (Json.validateJsonObject(type, "category_2")) {
                try {
                    JSONObject masterCategory = type.getJSONObject("category_2");
                    Iterator<String> iterator = masterCategory.keys();
                    if (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONObject object = new JSONObject(Json.getJsonObject(masterCategory, key).toString());
                        textViewCategory2.setText(Json.getJsonString(object, "name"));
                        containerCategory2.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With no variant buttons, no check event will ever fire, so the item is chosen here
            // directly.
            if (radioGroupCategory1.getChildCount() <= 0 && radioGroupCategory2.getChildCount() <= 0)
                searchItemDetail();
            // Stock rows are built only when view_stock parses to a positive number and masterItem
            // has a non-empty "stock" array.
            if (!showStock.equals("")) {
                int stock = 0;
                try {
                    stock = (int) Double.parseDouble(showStock);
                } catch (NumberFormatException e) {}
                if (stock > 0) { // This is stock data for site
                    if (Json.validateJsonObject(masterItem, "stock")) {
                        JSONArray stockData = masterItem.getJSONArray("stock");
                        if (stockData.length() > 0) {
                            // The list and the stock rows are rebuilt from scratch on each load,
                            // holding only the sites that pass the stock check below.
                            masterItem.put("site_parsed", new JSONArray());
                            containerStock.removeAllViews();
                            for (int c = 0; c < stockData.length(); c++) {
                                JSONObject siteData = stockData.getJSONObject(c);
                                int quantity = 0;
                                try {
                                    quantity = (int) Double.parseDouble(Json.getJsonString(siteData, "stock"));
                                } catch (NumberFormatException e) {}
                                // For example, a site with stock "0" is listed as "0" plus
                                // unit_sale when the limit is 0, and skipped when the limit is 1.
                                // Every listed site is also copied into site_parsed, which the
                                // site dialog receives through masterItem.
                                if (quantityStockLimit == 0 || (quantity > 0 && quantityStockLimit == 1)) {
                                    View view = this.getLayoutInflater().inflate(R.layout.sub_activity_item_stock, null, false);
                                    TextView textView = view.findViewById(R.id.textview_label);
                                    textView.setText(Json.getJsonString(siteData, "site_name"));
                                    textView = view.findViewById(R.id.textview_value);
                                    textView.setText(quantity + " " + (parentItem != null ? Json.getJsonString(parentItem, "unit_sale") : ""));
                                    containerStock.addView(view);
                                    masterItem.getJSONArray("site_parsed").put(siteData);
                                }
                            }
                            // With the limit at 1 and no site holding stock, the whole row around
                            // the cart button is hidden.
                            if (quantityStockLimit == 1 && masterItem.getJSONArray("site_parsed").length() == 0)
                                ((View) buttonCartAdd.getParent()).setVisibility(View.GONE);
                            else
                                ((View) buttonCartAdd.getParent()).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
        // site_parsed exists only when stock rows were built, so it alone decides whether the
        // stock section shows. The site picker opens on its own when no site is stored yet and at
        // least one site is listed.
        if (Json.validateJsonObject(masterItem, "site_parsed")) {
            ((View) containerStock.getParent()).setVisibility(View.VISIBLE);
            if (AppSharedPreferences.getInstance().get("current_user_site", "").equals("") &&
                    masterItem.getJSONArray("site_parsed").length() > 0)
                openSiteChangeDialog ();
            validateCurrentUserSite();
        } else
            ((View) containerStock.getParent()).setVisibility(View.GONE);
    }

    /**
     * Opens the site picker with masterItem. Only a "submit" action with a non-null result is
     * handled: its "site" value, expected to be a Common, is stored as JSON under
     * current_user_site and the label is refreshed. The item and image callbacks do nothing.
     */
    private void openSiteChangeDialog () throws JSONException {
        com.miritix.ecommerce.utilities.dialog.Item.showSiteSelectDialog(this, masterItem, new com.miritix.ecommerce.utilities.dialog.Item.ItemActionListener() {
            @Override
            public void onItemActionClick(String action, JSONObject object) {
                try {
                    if (action.equals("submit")) {
                        if (object != null) {
                            if (Json.validateJsonObject(object, "site")) {
                                Common site = (Common) object.get("site");
                                AppSharedPreferences.getInstance().save("current_user_site", site.getStringJson());
                            }
                            validateCurrentUserSite();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemClick(JSONObject object) {

            }

            @Override
            public void onImageClick(JSONObject object) {

            }
        });
    }

    /**
     * Shows the stored site's site_name after the prefix resource, or the empty-site text when
     * nothing is stored. The stored text must be a JSON object, otherwise a JSONException is
     * thrown.
     */
    private void validateCurrentUserSite () throws JSONException {
        String content = AppSharedPreferences.getInstance().get("current_user_site", "");
        if (content.equals(""))
            textViewCurrentUserSite.setText(R.string.item_stock_current_user_site_empty_label);
        else {
            JSONObject currentUserSite = new JSONObject(content);
            String label = getString(R.string.item_stock_current_user_site_pre_label) + " " + Json.getJsonString(currentUserSite, "site_name");
            textViewCurrentUserSite.setText(label);
        }
    }

    /**
     * Picks the variant matching the checked buttons. It must run after a button in each non-empty
     * group is checked, because it reads the checked button's tag. For example, tags "A" and "B"
     * select the first detail entry with category_value_1 "A" and category_value_2 "B". With no
     * match, the first detail entry is used, or parentItem when there are no details.
     */
    private void searchItemDetail() {
        item = null;
        try {
            JSONArray items = masterItem.getJSONArray("detail");
            if (radioGroupCategory1.getChildCount() > 0 && radioGroupCategory2.getChildCount() > 0) {
                RadioButton radioButton1 = radioGroupCategory1.findViewById(radioGroupCategory1.getCheckedRadioButtonId());
                RadioButton radioButton2 = radioGroupCategory2.findViewById(radioGroupCategory2.getCheckedRadioButtonId());
                for (int c = 0; c < items.length(); c++) {
                    JSONObject object = items.getJSONObject(c);
                    String categoryValue1 = Json.getJsonString(object, "category_value_1");
                    String categoryValue2 = Json.getJsonString(object, "category_value_2");
                    if (radioButton1.getTag().toString().equals(categoryValue1) && radioButton2.getTag().toString().equals(categoryValue2)) {
                        item = object;
                        break;
                    }
                }
            } else if (radioGroupCategory1.getChildCount() > 0) {
                RadioButton radioButton1 = radioGroupCategory1.findViewById(radioGroupCategory1.getCheckedRadioButtonId());
                for (int c = 0; c < items.length(); c++) {
                    JSONObject object = items.getJSONObject(c);
                    String categoryValue1 = Json.getJsonString(object, "category_value_1");
                    if (radioButton1.getTag().toString().equals(categoryValue1)) {
                        item = object;
                        break;
                    }
                }
            }
            if (item == null) {
                if (items.length() > 0)
                    item = items.getJSONObject(0);
                else
                    item = parentItem;
            }
            Log.wtf(getClass().getName(), "Post set Item: " + item);
            setItem();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Draws the chosen variant. The field is copied into a final local, so the share handler keeps
     * the variant that was current when it was bound.
     */
    private void setItem() throws JSONException {
        final JSONObject item = this.item;
        if (item != null) {
            // The image path is the static resource base URL plus the variant's image_url. The
            // download callback is empty, so the helper is relied on to fill imageViewImage
            // itself.
            Image.getImageLocalOrServer(this, resourceStaticUrl + Json.getJsonString(item, "image_url"), imageViewImage, false, "imagesproduct", 0, 0, false, new Http.AfterDownloadImage() {
                @Override
                public void afterDownload(Bitmap bitmap) {
                    
                }
            });
            AppSharedPreferences sharedPreferences = AppSharedPreferences.getInstance();
            final JSONObject setting = new JSONObject(sharedPreferences.get("global_setting", "{}"));
            imageViewImage.getLayoutParams().height = screenWidthPx;
            imageViewShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appPackageName = getPackageName();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    try {
                        // The shared text is url_share_resource + "?item=" + the trimmed variant
                        // id + "&playstore=" + this app's package name. For example, an id of " 42
                        // " gives "?item=42".
                        sendIntent.putExtra(Intent.EXTRA_TEXT, Json.getJsonString(setting, "url_share_resource") + "?item=" + Json.getJsonString(item, "id").trim() + "&playstore=" + appPackageName);
                        sendIntent.setType("text/plain");
                        Intent chooserIntent = Intent.createChooser(sendIntent, "Share Link Apps");
                        startActivity(chooserIntent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The badge shows only when "new" is exactly "1".
            imageViewNew.setVisibility(Json.getJsonString(item, "new").equals("1") ? View.VISIBLE : View.GONE);
            // The wishlist icon appears only for a logged-in user. The heart reflects the
            // variant's id_wishlist as read at bind time, while the click sends parentItem. After
            // the request succeeds, getProduct reloads and rebinds everything, which refreshes the
            // icon.
            if (idUser != null && !idUser.equals("")) {
                final String wishlist = Json.getJsonString(item, "id_wishlist");
                Log.wtf(getClass().getName(), "Wmit: " + wishlist);
                if (wishlist.equals(""))
                    imageViewWishlist.setImageResource(R.drawable.ic_border_heart);
                else
                    imageViewWishlist.setImageResource(R.drawable.ic_fill_heart);
                imageViewWishlist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wishlist.equals(""))
                            saveWishlist(parentItem);
                        else
                            deleteWishlist(parentItem);
                    }
                });
                imageViewWishlist.setVisibility(View.VISIBLE);
            } else
                imageViewWishlist.setVisibility(View.GONE);
            // An empty name is shown as "-" so the title never collapses.
            String str = Json.getJsonString(item, "name");
            str = str.equals("") ? "-" : str;
            textViewName.setText(str);
            str = Json.getJsonString(item, "note");
            // A description view is shown for a note and hidden when the note is empty.
            if (!str.equals("")) {
                textViewDescription.setText(str);
                textViewDescription.setVisibility(View.VISIBLE);
            } else {
                textViewDescription.setVisibility(View.GONE);
            }
            str = Json.getJsonString(item, "note_complete");
            if (!str.equals("")) {
                textViewCompleteDescription.setText(str);
                textViewCompleteDescription.setVisibility(View.VISIBLE);
            } else {
                textViewCompleteDescription.setVisibility(View.GONE);
            }
            // These three arrays must exist in masterItem, or getJSONArray throws and setItemPrice
            // is skipped. A section whose array is empty is not redrawn here and keeps what an
            // earlier call showed.
            if (masterItem.getJSONArray("specification").length() > 0)
                setItemSpecification();
            if (masterItem.getJSONArray("picture").length() > 0)
                setItemPicture();
            if (masterItem.getJSONArray("promotion").length() > 0)
                setItemPromotion();
            setItemPrice();
        }
    }

    /**
     * The specification rows come from masterItem, so they are the same for every variant. Each
     * row reads "label : value", and the container is cleared first so that redraws do not stack
     * rows.
     */
    private void setItemSpecification() throws JSONException {
        containerSpecification.removeAllViews();
        if (item != null) {
            JSONArray specs = masterItem.getJSONArray("specification");
            if (specs.length() > 0) {
                for (int c = 0; c < specs.length(); c++) {
                    JSONObject object = specs.getJSONObject(c);
                    View view = this.getLayoutInflater().inflate(R.layout.sub_activity_item_specification, null, false);
                    TextView textView = view.findViewById(R.id.textview_label);
                    String str = Json.getJsonString(object, "label") + " : ";
                    textView.setText(str);
                    textView = view.findViewById(R.id.textview_value);
                    textView.setText(Json.getJsonString(object, "value"));
                    containerSpecification.addView(view);
                }
                containerSpecification.setVisibility(View.VISIBLE);
            } else
                containerSpecification.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the slider list from masterItem.picture and notifies the adapter. The picture
     * container is sized as a square of the screen width.
     */
    private void setItemPicture() throws JSONException {
        imagesUrl.clear();
        if (item != null) {
            JSONArray pictures = masterItem.getJSONArray("picture");
            int size = pictures.length();
            if (size > 0) {
                for (int c = 0; c < size; c++) {
                    JSONObject object = pictures.getJSONObject(c);
                    SliderImage sliderImage = new SliderImage(Json.getJsonString(object, "id"),
                            Json.getJsonString(object, "sequence"),
                            Json.getJsonString(object, "id_item"),
                            Json.getJsonString(object, "name"),
                            "",
                            Json.getJsonString(object, "image_url"),
                            "");
                    imagesUrl.add(sliderImage);
                }
                fragmentStatePagerAdapterImage.notifyDataSetChanged();
                containerImage.getLayoutParams().height = screenWidthPx;
                containerImage.setVisibility(View.VISIBLE);
            } else
                containerImage.setVisibility(View.GONE);
        }
    }

    /**
     * Each promotion becomes one row whose text joins quantity_promotion_1, quantity_promotion_2
     * and item_name with fixed words. The rows are the same for every variant.
     */
    private void setItemPromotion() throws JSONException {
        containerSubPromotion.removeAllViews();
        if (item != null) {
            JSONArray promotions = masterItem.getJSONArray("promotion");
            if (promotions.length() > 0) {
                for (int c = 0; c < promotions.length(); c++) {
                    JSONObject object = promotions.getJSONObject(c);
                    View view = this.getLayoutInflater().inflate(R.layout.sub_activity_item_promotion, null, false);
                    TextView textView = view.findViewById(R.id.textview_promotion);
                    String str = "Beli " + Json.getJsonString(object, "quantity_promotion_1") + " " +
                            "Gratis " + Json.getJsonString(object, "quantity_promotion_2") + " " +
                            Json.getJsonString(object, "item_name");
                    textView.setText(str);
                    containerSubPromotion.addView(view);
                }
                containerPromotion.setVisibility(View.VISIBLE);
            } else
                containerPromotion.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the reseller price (price_sale) and the user price (price_custom) of the variant, with
     * a struck-through original and a discounted line when a discount applies. It reads the
     * quantity field at call time, and it runs only through setItem, not on quantity edits.
     */
    private void setItemPrice() throws JSONException {
        if (item != null) {
            // Parent prices are used as a fallback only when the product has detail entries.
            int showDetail = masterItem.getJSONArray("detail").length() > 0 ? 1 : 0;
            double quantity = 0;
            try {
                quantity = Double.parseDouble(editTextQuantity.getText().toString());
            } catch (NumberFormatException e) {}
            double minQuantity = 0;
            try {
                minQuantity = Double.parseDouble(Json.getJsonString(item, "quantity_discount"));
            } catch (NumberFormatException e) {}
            double amount = 0;
            String codeDiscount = Json.getJsonString(item, "code_discount");
            // With a discount code and a quantity below quantity_discount, amount stays 0, so no
            // discount is shown. For example, a code with quantity_discount 3 and quantity 2 shows
            // the plain prices.
            if (!codeDiscount.equals("") && quantity < minQuantity) {

            } else {
                try {
                    amount = Double.parseDouble(Json.getJsonString(item, "amount_discount"));
                } catch (NumberFormatException e) {}
            }
            double priceSale = 0;
            try {
                priceSale = Double.parseDouble(Json.getJsonString(item, "price_sale"));
            } catch (NumberFormatException e) {}
            // A variant without a positive price_sale borrows the parent's value. The value is
            // also written into item, so convertItemJsonToItemElement puts that price in the cart.
            if (priceSale <= 0 && showDetail != 0) {
                try {
                    priceSale = Double.parseDouble(Json.getJsonString(parentItem, "price_sale"));
                    item.put("price_sale", Json.getJsonString(parentItem, "price_sale"));
                } catch (NumberFormatException e) {}
            }
            double priceCustom = 0;
            try {
                priceCustom = Double.parseDouble(Json.getJsonString(item, "price_custom"));
            } catch (NumberFormatException e) {}
            if (priceCustom <= 0 && showDetail != 0) {
                try {
                    priceCustom = Double.parseDouble(Json.getJsonString(parentItem, "price_custom"));
                    item.put("price_custom", Json.getJsonString(parentItem, "price_custom"));
                } catch (NumberFormatException e) {}
            }
            // This is the same view_price switch as in initView: unparsable text keeps 1, while
            // zero or below hides every price.
            int price = 1;
            try {
                price = (int) Double.parseDouble(showPrice);
            } catch (NumberFormatException e) {}
            int singlePrice = 0;
            try {
                singlePrice = (int) Double.parseDouble(showSinglePrice);
            } catch (NumberFormatException e) {}
            if (price > 0) {
                // A logged-in user sees both price lines. A guest, in the else branch, sees only
                // price_sale.
                if (!idUser.equals("")) {
                    // Example: amount_discount 0.1, price_sale 50000, price_custom 60000, code
                    // "X", quantity_discount 3 and quantity 3. The reseller line shows 50000
                    // struck through and 45000, and the user line shows 60000 struck through and
                    // 54000. An amount of 2000 instead gives 48000 and 58000.
                    if (amount > 0 && (codeDiscount.equals("") || quantity >= minQuantity)) {
                        // A fraction is kept so that each price below takes its own share of it.
                        double fraction = amount;
                        // With view_single_price 1 and a positive custom price, only the user
                        // price is shown. A price_sale of 0 or below also hides the reseller
                        // lines.
                        if (priceSale <= 0 || (singlePrice == 1 && priceCustom > 0)) {
                            textViewPrice.setVisibility(View.GONE);
                            textViewPriceDiscount.setVisibility(View.GONE);
                        } else {
                            // Amounts below 1 are a fraction of the price
                            if (amount < 1 && amount > 0)
                                amount = priceSale * amount;
                            // Amounts are formatted by Text.convertToStringDecimal with "." and
                            // "," passed as separators, and are prefixed with the variant's
                            // currency_sale.
                            String str = getResources().getString(R.string.item_product_reseller_price_label) + " : " + Json.getJsonString(item, "currency_sale") + " " + Text.convertToStringDecimal(priceSale, ".", ",");
                            textViewPrice.setText(str);
                            str = getResources().getString(R.string.item_product_reseller_price_label) + " : " + Json.getJsonString(item, "currency_sale") + " " + Text.convertToStringDecimal(priceSale - amount, ".", ",");
                            textViewPriceDiscount.setText(str);
                            textViewPrice.setVisibility(View.VISIBLE);
                            textViewPriceDiscount.setVisibility(View.VISIBLE);
                            textViewPrice.setPaintFlags(textViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                        // When the reseller branch already scaled amount, the saved fraction gives
                        // the user price its own share. For example, 0.1 of 60000 is 6000, not the
                        // 5000 worked out from price_sale.
                        if (priceCustom > 0) {
                            if (fraction < 1 && fraction > 0)
                                amount = priceCustom * fraction;
                            String str = getResources().getString(R.string.item_product_user_price_label) + " : " + Json.getJsonString(item, "currency_sale") + " " + Text.convertToStringDecimal(priceCustom, ".", ",");
                            textViewUserPrice.setText(str);
                            str = getResources().getString(R.string.item_product_user_price_label) + " : " + Json.getJsonString(item, "currency_sale") + " " + Text.convertToStringDecimal(priceCustom - amount, ".", ",");
                            textViewUserPriceDiscount.setText(str);
                            textViewUserPrice.setVisibility(View.VISIBLE);
                            textViewUserPriceDiscount.setVisibility(View.VISIBLE);
                            textViewUserPrice.setPaintFlags(textViewUserPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } else {
                            textViewUserPrice.setVisibility(View.GONE);
                            textViewUserPriceDiscount.setVisibility(View.GONE);
                        }
                        // The discount note is the prefix label, then quantity_discount truncated
                        // to an int, then unit_sale. For example, "2.0" and "pcs" give the label
                        // followed by "2 pcs".
                        String str = discountDescriptionLabel + " " + (int) minQuantity + " " + Json.getJsonString(item, "unit_sale");
                        textViewDiscountDescription.setVisibility(View.VISIBLE);
                        textViewDiscountDescription.setText(str);
                    } else {
                        // A variant shown before may have left discounted prices behind.
                        textViewPriceDiscount.setVisibility(View.GONE);
                        textViewUserPriceDiscount.setVisibility(View.GONE);
                        // The same views are reused for every variant, so the strike-through is
                        // cleared here, or a line struck for a discounted variant would stay
                        // struck.
                        textViewPrice.setPaintFlags(textViewPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        textViewUserPrice.setPaintFlags(textViewUserPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        if (priceSale <= 0 || (singlePrice == 1 && priceCustom > 0))
                            textViewPrice.setVisibility(View.GONE);
                        else {
                            String str = getResources().getString(R.string.item_product_reseller_price_label) + " : " + Json.getJsonString(item, "currency_sale") + " " + Text.convertToStringDecimal(priceSale, ".", ",");
                            textViewPrice.setText(str);
                            textViewPrice.setVisibility(View.VISIBLE);
                        }
                        if (priceCustom <= 0)
                            textViewUserPrice.setVisibility(View.GONE);
                        else {
                            String str = getResources().getString(R.string.item_product_user_price_label) + " : " + Json.getJsonString(item, "currency_sale") + " " + Text.convertToStringDecimal(priceCustom, ".", ",");
                            textViewUserPrice.setText(str);
                            textViewUserPrice.setVisibility(View.VISIBLE);
                        }
                        textViewDiscountDescription.setVisibility(View.GONE);
                    }
                } else {
                    // A guest sees no user price, and the reseller line is hidden entirely when
                    // price_sale is 0 or below.
                    if (priceSale <= 0)
                        textViewPrice.setVisibility(View.GONE);
                    else {
                        String str = getResources().getString(R.string.item_product_reseller_price_label) + " : " + Json.getJsonString(item, "currency_sale") + " " + Text.convertToStringDecimal(priceSale, ".", ",");
                        textViewPrice.setText(str);
                        textViewPrice.setVisibility(View.VISIBLE);
                        // The discount test is the same as in the logged-in path. A fractional
                        // amount is taken from price_sale.
                        if (amount > 0 && (codeDiscount.equals("") || quantity >= minQuantity)) {
                            if (amount < 1 && amount > 0)
                                amount = priceSale * amount;
                            textViewPrice.setPaintFlags(textViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            str = getResources().getString(R.string.item_product_reseller_price_label) + " : " + Json.getJsonString(item, "currency_sale") + " " + Text.convertToStringDecimal(priceSale - amount, ".", ",");
                            textViewPriceDiscount.setText(str);
                            textViewPrice.setVisibility(View.VISIBLE);
                            textViewPriceDiscount.setVisibility(View.VISIBLE);
                            str = discountDescriptionLabel + " " + (int) minQuantity + " " + Json.getJsonString(item, "unit_sale");
                            textViewDiscountDescription.setVisibility(View.VISIBLE);
                            textViewDiscountDescription.setText(str);
                        } else {
                            textViewPrice.setPaintFlags(textViewPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                            textViewPriceDiscount.setVisibility(View.GONE);
                            textViewDiscountDescription.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // Prices are switched off, so every price line and the discount note are hidden.
                textViewPrice.setVisibility(View.GONE);
                textViewPriceDiscount.setVisibility(View.GONE);
                textViewUserPrice.setVisibility(View.GONE);
                textViewUserPriceDiscount.setVisibility(View.GONE);
                textViewDiscountDescription.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the variant's JSON into the cart element. The five "" arguments fill constructor
     * slots that this screen does not supply. "new" becomes "1" when the value starts with "1" and
     * "" otherwise. The whole JSON is kept as stringJson next to the discount and tax fields.
     */
    private com.miritix.ecommerce.elements.Item convertItemJsonToItemElement(JSONObject resultItem) throws JSONException {
        String id = Json.getJsonString(resultItem, "id"),
                name = Json.getJsonString(resultItem, "name"),
                code = Json.getJsonString(resultItem, "code"),
                itemGroup = Json.getJsonString(resultItem, "item_group"),
                imageUrl = Json.getJsonString(resultItem, "image_url"),
                stock = Json.getJsonString(resultItem, "stock"),
                baseConversionSale = Json.getJsonString(resultItem, "base_conversion_sale"),
                idUser = Json.getJsonString(resultItem, "id_user"),
                userName = Json.getJsonString(resultItem, "user_name"),
                priceCustom = Json.getJsonString(resultItem, "price_custom"),
                unitSale = Json.getJsonString(resultItem, "unit_sale"),
                currencySale = Json.getJsonString(resultItem, "currency_sale"),
                priceSale = Json.getJsonString(resultItem, "price_sale");
        // The constructor takes its arguments by position, so their order must match the element's
        // constructor exactly.
        com.miritix.ecommerce.elements.Item item = new com.miritix.ecommerce.elements.Item(id, name, code, itemGroup, imageUrl, stock, baseConversionSale,
                idUser, userName, "", "", "", "", "",
                priceCustom, unitSale, currencySale, priceSale);
        item.setItemNew(Json.getJsonString(resultItem, "new").startsWith("1") ? "1" : "");
        item.setWeight(Json.getJsonString(resultItem, "weight"));
        item.setNote(Json.getJsonString(resultItem, "note"));
        item.setStringJson(resultItem.toString());
        item.setCodeDiscount(Json.getJsonString(resultItem, "code_discount"));
        item.setIdDiscount(Json.getJsonString(resultItem, "id_discount"));
        item.setDiscountDateStart(Json.getJsonString(resultItem, "discount_date_start"));
        item.setDiscountDateEnd(Json.getJsonString(resultItem, "discount_date_end"));
        item.setDiscountNote(Json.getJsonString(resultItem, "note_discount"));
        item.setDiscountType(Json.getJsonString(resultItem, "type_discount"));
        item.setQuantityDiscount(Json.getJsonString(resultItem, "quantity_discount"));
        item.setAmountDiscount(Json.getJsonString(resultItem, "amount_discount"));
        item.setTax(Json.getJsonString(resultItem, "tax"));
        return item;
    }

    /**
     * Writes the chosen variant into the local "cart" table. If a row with the same id (and, when
     * view_stock is positive, the same location_id) exists, the new quantity is added to it;
     * otherwise a new row is inserted. The method then shows a toast, returns RESULT_OK and closes
     * the screen.
     */
    private void addItemToCart (com.miritix.ecommerce.elements.Item item) {
        // Used only for the read-back of the whole cart after the write, which is logged.
        final String[] columns = new String[] {"id", "type", "active", "new",
                "name", "string_json", "image_url",
                "alias", "note",
                "inventory",
                "consignment",
                "serial", "serial_date_start", "serial_length",
                "batch",
                "item_group",
                "unit_base",
                "unit_purchase", "base_conversion_purchase", "currency_purchase", "price_purchase", "discount_purchase",
                "unit_sale", "base_conversion_sale", "currency_sale", "price_sale", "discount_sale",
                "id_user", "user_name",
                "tax",
                "other_1", "other_2", "other_3", "other_4", "other_5",
                "site_all",
                "location", "length", "width", "height", "weight",
                "sync",
                "parent",
                "execution", "execution_temporary", "execution_column",
                "principal",
                "discount",
                "active_online", "item_group_online",
                "brand", "specification", "created_user", "created_time", "modified_user", "modified_time",
                "category_1", "category_1_value", "category_2", "category_2_value",
                "note_complete", "keyword",
                "code",
                "stock",
                "unit_system",
                "base_conversion_system",
                "currency_system", "price_system", "discount_system",
                "code_discount", "id_discount", "discount_date_start", "discount_date_end", "note_discount", "type_discount", "quantity_discount", "amount_discount",
                "quantity"
        };
        Log.wtf(getClass().getName(), "Item added to cart: " + item.toString());
        // A field that does not parse gives 0, so the cart row is still written, but with zero
        // added.
        int itemQuantity = 0;
        try {
            itemQuantity = Integer.parseInt(editTextQuantity.getText().toString());
        } catch (NullPointerException | NumberFormatException e) {}
        try {
            List<String> whereArgsList = new ArrayList<>();
            List<String> columnsList = new ArrayList<>();
            // siteId is the site_id inside the stored site JSON. If the stored text does not
            // parse, siteId keeps the raw text.
            String site = AppSharedPreferences.getInstance().get("current_user_site", "{}");
            String siteId = site;
            try {
                siteId = Json.getJsonString(new JSONObject(site), "site_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LocalSQLDatabase localSQLDatabase = LocalSQLDatabase.getInstance(this);
            String where = " id = ? ";
            whereArgsList.add(item.getId());
            columnsList.add("id");
            columnsList.add("quantity");
            // Cart rows are kept per site only when view_stock is positive. Otherwise the same
            // item from different sites shares one row.
            if (!showStock.equals("")) {
                int stock = 0;
                try {
                    stock = (int) Double.parseDouble(showStock);
                } catch (NumberFormatException e) {}
                if (stock > 0) {
                    where += " and location_id = ? ";
                    whereArgsList.add(siteId);
                }
            }
            ArrayList<ContentValues> oldValues = localSQLDatabase.loadAllData("cart", columnsList.toArray(new String[0]), where, whereArgsList.toArray(new String[0]), "", "", "", "");
            if (oldValues.size() > 0) {
                ContentValues contentValues = oldValues.get(0);
                int quantity = 0;
                try {
                    // ContentValues.getAsInteger returns null for a missing or unconvertible
                    // value, and unboxing that null throws the caught exception, so the count
                    // starts at 0. For example, a stored 2 plus a field of "3" writes 5.
                    quantity = contentValues.getAsInteger("quantity");
                } catch (NullPointerException e) {}
                contentValues.put("quantity", quantity + itemQuantity);
                // The update reuses the same where clause and arguments as the lookup, so it
                // touches exactly the row that was found.
                localSQLDatabase.updateData("cart", where, whereArgsList.toArray(new String[0]), contentValues, true);
            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put("id", item.getId());
                contentValues.put("name", item.getName());
                contentValues.put("code", item.getCode());
                contentValues.put("item_group", item.getItemGroup());
                contentValues.put("image_url", item.getImageUrl());
                contentValues.put("new", item.getItemNew());
                contentValues.put("weight", item.getWeight());
                contentValues.put("note", item.getNote());
                contentValues.put("string_json", item.getStringJson());
                contentValues.put("stock", item.getStock());
                contentValues.put("id_user", item.getIdUser());
                contentValues.put("user_name", item.getUserName());
                contentValues.put("unit_purchase", item.getUnitPurchase());
                contentValues.put("currency_purchase", item.getCurrencyPurchase());
                contentValues.put("price_purchase", item.getPricePurchase());
                contentValues.put("discount_purchase", item.getDiscountPurchase());
                contentValues.put("unit_sale", item.getUnitSale());
                contentValues.put("currency_sale", item.getCurrencySale());
                contentValues.put("price_sale", item.getPriceSale());
                contentValues.put("base_conversion_sale", item.getBaseConversionSale());
                contentValues.put("discount_sale", item.getDiscountSale());
                contentValues.put("unit_system", item.getUnitSystem());
                contentValues.put("currency_system", item.getCurrencySystem());
                contentValues.put("price_system", item.getPriceSystem());
                contentValues.put("discount_system", item.getDiscountSystem());
                contentValues.put("code_discount", item.getCodeDiscount());
                contentValues.put("id_discount", item.getIdDiscount());
                contentValues.put("discount_date_start", item.getDiscountDateStart());
                contentValues.put("discount_date_end", item.getDiscountDateEnd());
                contentValues.put("note_discount", item.getDiscountNote());
                contentValues.put("type_discount", item.getDiscountType());
                contentValues.put("quantity_discount", item.getQuantityDiscount());
                contentValues.put("amount_discount", item.getAmountDiscount());
                contentValues.put("tax", item.getTax());
                contentValues.put("quantity", itemQuantity);
                // Both the site id and the full site JSON are stored, so later lookups filtered on
                // location_id find this row again.
                contentValues.put("location_id", siteId);
                contentValues.put("location", AppSharedPreferences.getInstance().get("current_user_site", "{}"));
                localSQLDatabase.insertData("cart", contentValues, true);
                Log.wtf(getClass().getName(), "Temp is: " + contentValues.toString());
            }
            ArrayList<ContentValues> dataSets = localSQLDatabase.loadAllData("cart", columns, "", new String[0], "", "", "", "");
            Log.wtf(getClass().getName(), "Insert cart Result: " + dataSets.toString());
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.item_item_success_insertcart_label), Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts id_item and id_user, encrypted like the product requests, to the save-wishlist
     * endpoint. The same product object is passed on to postSaveWishlist on success.
     */
    private void saveWishlist(final JSONObject product) {
        try {
            JSONObject postJson = new JSONObject();
            postJson.put("id_item", Json.getJsonString(product, "id"));
            postJson.put("id_user", idUser);
            String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            Log.wtf(Item.class.getName(), "Json params: " + postJson);
            final AlertDialog loadingDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.loading_label)).create();
            loadingDialog.show();
            super.baseActivityPostJsonResponseJson("ecommerce/transaction/savewishlist",
                    Crypt.encrypt(App.cryptDefaultKey, iv, postJson.toString()), new OnBaseActivityHttpRequest() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            loadingDialog.dismiss();
                            try {
                                Item.this.postSaveWishlist(product);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject response, String errorText) {
                            loadingDialog.dismiss();
                            try {
                                Item.super.onCommonHttpFailure(response, errorText, false);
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
     * The click handler passes parentItem, so a matching id marks that same object's id_wishlist
     * as "true". getProduct then reloads the product and redraws the screen, including the heart.
     */
    private void postSaveWishlist(JSONObject product) throws JSONException {
        if (Json.getJsonString(product, "id").equals(Json.getJsonString(parentItem, "id")))
            parentItem.put("id_wishlist", "true");
        Toast.makeText(getApplicationContext(), getResources().getText(R.string.front_product_success_savewishlist_label), Toast.LENGTH_LONG).show();
        getProduct();
    }

    /**
     * Mirrors saveWishlist against the delete-wishlist endpoint and passes the product to
     * postDeleteWishlist on success.
     */
    private void deleteWishlist(final JSONObject product) {
        try {
            JSONObject postJson = new JSONObject();
            postJson.put("id_item", Json.getJsonString(product, "id"));
            postJson.put("id_user", idUser);
            String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            final AlertDialog loadingDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.loading_label)).create();
            loadingDialog.show();
            super.baseActivityPostJsonResponseJson("ecommerce/transaction/deletewishlist",
                    Crypt.encrypt(App.cryptDefaultKey, iv, postJson.toString()), new OnBaseActivityHttpRequest() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            loadingDialog.dismiss();
                            try {
                                Item.this.postDeleteWishlist(product);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject response, String errorText) {
                            loadingDialog.dismiss();
                            try {
                                Item.super.onCommonHttpFailure(response, errorText, false);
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
     * Clears parentItem's id_wishlist when the ids match, shows the delete toast, and reloads the
     * product so the heart and every section are redrawn from server data.
     */
    private void postDeleteWishlist(JSONObject product) throws JSONException {
        if (Json.getJsonString(product, "id").equals(Json.getJsonString(parentItem, "id")))
            parentItem.put("id_wishlist", "");
        Toast.makeText(getApplicationContext(), getResources().getText(R.string.front_product_success_deletewishlist_label), Toast.LENGTH_LONG).show();
        getProduct();
    }
}
