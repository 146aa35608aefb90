/*
 * Builds the front screen's UI from JSON design records sent by the server, together with the
 * lists and helpers those records need. Each get*View method reads the design's design_code, its
 * "other" settings and its "colour" settings, which are both JSON stored as strings. For
 * design_code "0" it creates or inflates views inside the given LinearLayout, fills them from the
 * items JSON and returns that same parent; every one except getCategoryMultiView clears the parent
 * itself first. Taps are not handled here: they are reported through Front.FrontDesignActions as
 * an action string with the design and the tapped item, and the caller acts on them. Image paths
 * are prefixed with url_resource from the stored global_setting preference. parseDesigns turns a
 * flat design list into a tree; the container builders give child designs back through
 * postInitDesign or fragment listeners, and the menu and category helpers build nested lists by
 * recursion.
 */
package com.miritix.ecommerce.utilities.design;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.activities.main.dynamics.Front;
import com.miritix.ecommerce.elements.SliderImage;
import com.miritix.ecommerce.elements.Transaction;
import com.miritix.ecommerce.fragments.AppBaseFragment;
import com.miritix.ecommerce.fragments.defaults.profile.Profile;
import com.miritix.ecommerce.fragments.defaults.transaction.ListAdapter;
import com.miritix.ecommerce.fragments.dynamics.front.SubContainer1_1;
import com.miritix.ecommerce.fragments.dynamics.front.SubContainer1_2;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.services.LocalSQLDatabase;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Screen;
import com.miritix.ecommerce.utilities.common.Text;
import com.miritix.ecommerce.utilities.slider.image.Adapter;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.smarteist.autoimageslider.SliderView;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class FrontDesign {
    
    /**
     * Log tag for every Log.wtf call here; it is the fully qualified class name, so all messages
     * from these builders share one tag.
     */
    private static final String TAG = FrontDesign.class.getName();
    
    /**
     * Renders a promotion slider. When design_code is "0" and items.data has at least one entry,
     * it adds a SliderView that fills parent, sets parent's height from design.other, and reports
     * each slide tap as "item" with the design and that slide's raw JSON. Any other input leaves
     * parent empty and its click listener cleared.
     */
    public static View getPromotionView(
        final AppBaseActivity activity,
        final JSONObject design,
        final LinearLayout parent,
        final JSONObject items,
        final Front.FrontDesignActions actions
    ) throws JSONException {
        // Children and the click listener are both cleared first, so a parent that is rendered
        // again keeps no slides, and no container tap handler from an earlier call.
        parent.removeAllViews();
        parent.setOnClickListener(null);
        // Without a data key in items nothing is built and the emptied parent is returned.
        // items.data must be an array, because getJSONArray throws JSONException otherwise, and
        // this method passes that exception on to its caller.
        if (Json.validateJsonObject(items, "data")) {
            final JSONArray data = items.getJSONArray("data");
            // design.other is a JSON document stored as a string. An empty or malformed value
            // becomes an empty object, so every setting below is treated as unset and takes its
            // default instead of the render failing.
            final String other = Json.getJsonString(design, "other");
            JSONObject result;
            try {
                result = new JSONObject(other);
            } catch (JSONException e) {
                result = new JSONObject();
            }
            // The number of slides comes from the data array; the settings object only shapes how
            // they are shown.
            int itemsLength = data.length();
            // Only design_code "0" has a layout here. Any other code returns the cleared parent,
            // so a code this class does not know never breaks the screen.
            String design_code = Json.getJsonString(design, "design_code");
            if (design_code.equals("0")) {
                if (itemsLength > 0) {
                    List<SliderImage> sliderImages = new ArrayList<>();
                    // The adapter is attached to the slider before it has any images. reloadImages
                    // fills it later, once the whole list is built.
                    Adapter sliderAdapter = new Adapter(activity);
                    SliderView sliderView = new SliderView(activity);
                    sliderView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    sliderView.setSliderAdapter(sliderAdapter);
                    // auto_cycle_duration is the slide interval in milliseconds; for example
                    // "4000" moves to the next slide every four seconds. An empty or non-numeric
                    // value parses to 0, and 0 or a negative value leaves auto cycling off and
                    // skips the direction setting as well.
                    String autoCycleDurationStr = Json.getJsonString(result, "auto_cycle_duration");
                    int autoCycleDuration = 0;
                    try {
                        autoCycleDuration = Integer.parseInt(autoCycleDurationStr);
                    } catch (NumberFormatException e) {
                        autoCycleDuration = 0;
                    }
                    
                    if (autoCycleDuration > 0) {
                        sliderView.setAutoCycle(true);
                        sliderView.setScrollTimeInMillis(autoCycleDuration);
                        // The direction is applied only when it is set. A non-numeric value
                        // becomes 0, and the integer goes to SliderView.setAutoCycleDirection
                        // unchanged, so its meaning is whatever that library gives it.
                        String autoCycleDirectionStr = Json.getJsonString(result, "auto_cycle_direction");
                        if (!autoCycleDirectionStr.equals("")) {
                            int autoCycleDirection = 0;
                            try {
                                autoCycleDirection = Integer.parseInt(autoCycleDirectionStr);
                            } catch (NumberFormatException e) {
                                autoCycleDirection = 0;
                            }
                            sliderView.setAutoCycleDirection(autoCycleDirection);
                        }
                        // startAutoCycle runs after the interval and direction are set, so the
                        // first cycle already uses them.
                        sliderView.startAutoCycle();
                    }
                    
                    /**
                     * Define Height
                     */
                    int screenWidth = Screen.getScreenWidthPx(activity);
                    int screenHeight = Screen.getScreenHeightPx(activity);
                    // The height is worked out in three stages: a ratio of a screen dimension,
                    // then an explicit dp height that overrides it, then a default when both come
                    // to 0.
                    double containerHeight = 0;
                    String ratioHeightStr = Json.getJsonString(result, "ratio_height");
                    // ratio_height is a fraction of a screen side. For example, "0.3" with an
                    // empty ratio_height_mode uses height_to_screenheight, so a 2000 px tall
                    // screen gives 600 px; with height_to_screenwidth, a 1080 px wide screen gives
                    // 324 px. Any other mode leaves the bare 0.3 here, which the int cast below
                    // turns into 0, so the default height applies.
                    if (!ratioHeightStr.equals("")) {
                        double containerHeightRatio = 0;
                        try {
                            containerHeightRatio = Double.parseDouble(ratioHeightStr);
                        } catch (NumberFormatException nfe) {
                            containerHeightRatio = 0;
                        }
                        // The raw ratio is stored before the mode is checked, so a ratio that is 0
                        // or not a number ends as 0 and falls through to the default.
                        containerHeight = containerHeightRatio;
                        if (containerHeightRatio > 0) {
                            String ratioHeightMode = Json.getJsonString(result, "ratio_height_mode");
                            if (ratioHeightMode.equals("")) {
                                ratioHeightMode = "height_to_screenheight";
                            }
                            if (ratioHeightMode.equals("height_to_screenheight")) {
                                containerHeight = containerHeightRatio * screenHeight;
                            } else if (ratioHeightMode.equals("height_to_screenwidth")) {
                                containerHeight = containerHeightRatio * screenWidth;
                            }
                        }
                    }
                    // An explicit height in dp wins over the ratio. It is parsed as a double but
                    // cut to whole dp before conversion, so "120.7" becomes 120 dp. If parsing
                    // throws, the assignment never runs and the ratio result is kept.
                    String heightStr = Json.getJsonString(result, "height");
                    
                    if (!heightStr.equals("")) {
                        try {
                            containerHeight = Double.parseDouble(heightStr);
                            containerHeight = Other.dp_to_px(activity, (int) containerHeight);
                        } catch (NumberFormatException e) {
                        
                        }
                    }
                    // The cast drops the fraction of a ratio-based height, and 0 here means no
                    // usable setting. The default divides the screen height by the integer
                    // resource activity_front_item_fullheight_ratio. The 1.0 makes this a
                    // floating-point division, because 1 divided by any integer of 2 or more is 0
                    // in integer arithmetic. If the resource were 4, a 2000 px screen would give
                    // 500 px.
                    containerHeight = (int) containerHeight;
                    if (containerHeight == 0) {
                        containerHeight = screenHeight * (1.0 / activity.getResources().getInteger(R.integer.activity_front_item_fullheight_ratio));
                    }
                    // The height is written into parent's existing LayoutParams, so parent must
                    // already have layout params when this runs. The slider is MATCH_PARENT and so
                    // takes this height.
                    parent.getLayoutParams().height = (int) containerHeight;
                    
                    // Each data entry becomes one SliderImage, in data order. Its id, id_item,
                    // id_document, name, note, image_url and link_url fields are passed straight
                    // to the constructor, and link is set separately.
                    for (int y = 0; y < itemsLength; y++) {
                        JSONObject item = data.getJSONObject(y);
                        SliderImage sliderImage = new SliderImage(
                            Json.getJsonString(item, "id"),
                            Json.getJsonString(item, "id_item"),
                            Json.getJsonString(item, "id_document"),
                            Json.getJsonString(item, "name"),
                            Json.getJsonString(item, "note"),
                            Json.getJsonString(item, "image_url"),
                            Json.getJsonString(item, "link_url")
                        );
                        sliderImage.setLink(Json.getJsonString(item, "link"));
                        // The slide's tap callback ignores the link and link_url it receives and
                        // reports the whole item JSON instead, so the caller decides where to go
                        // from the raw item.
                        sliderImage.setActions(new SliderImage.OnSliderActions() {
                            @Override
                            public void OnItemClicked(String link, String link_url) {
                                actions.OnItemPressed("item",design,item);
                            }
                        });
                        // item_scale_type is one setting for every slide. It is applied to a slide
                        // only when it is not empty; otherwise SliderImage keeps its own scale
                        // type.
                        String itemScaleType = Json.getJsonString(result, "item_scale_type");
                        if (!itemScaleType.equals("")) {
                            sliderImage.setTypeScale(itemScaleType);
                        }
                        sliderImages.add(sliderImage);
                    }
                    // The adapter gets the complete list in one call, and the slider is added to
                    // parent last, after its height and content are settled.
                    sliderAdapter.reloadImages(sliderImages);
                    parent.addView(sliderView);
                }
            }
        }
        return parent;
    }
    
    /**
     * Renders a single image, items.file prefixed with url_resource, centred in parent, with
     * optional bounds adjustment, scale type and height from design.other. A tap anywhere on
     * parent is reported as "container" with the design and no item. Unlike the list builders it
     * needs no data key, and it clears only parent's children, not its listener.
     */
    public static View getPictureView(
        final AppBaseActivity activity,
        final JSONObject design,
        final LinearLayout parent,
        final JSONObject items,
        final Front.FrontDesignActions actions
    ) throws JSONException {
        parent.removeAllViews();
        final String other = Json.getJsonString(design, "other");
        JSONObject result;
        try {
            result = new JSONObject(other);
        } catch (JSONException e) {
            result = new JSONObject();
        }
        String design_code = Json.getJsonString(design, "design_code");
        if (design_code.equals("0")) {
            // Gravity centres the image both ways whenever it is smaller than the space parent
            // gives it.
            parent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            /**
             * Define Image URL
             */
            String global_setting;
            // global_setting first holds the stored global_setting preference text, with "{}" as
            // the default, and is then replaced by its url_resource value; the same pattern recurs
            // in every builder. Malformed stored JSON gives "", and image paths are then used with
            // no prefix.
            try {
                AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
                global_setting = appSharedPreferences.get("global_setting", "{}");
                JSONObject finalSetting = new JSONObject(global_setting);
                global_setting = Json.getJsonString(finalSetting, "url_resource");
            } catch (JSONException e) {
                e.printStackTrace();
                global_setting = "";
            }
            // Prefix and path are joined with no separator, so url_resource must already end with
            // what the paths need; for example, url_resource "R/" and file "a.png" give "R/a.png".
            String imageURL = global_setting + Json.getJsonString(items, "file");
    
            /**
             * Get Image View
             */
            ImageView imageView = new ImageView(activity);
            // The image starts at full width with its height wrapped; the height may be replaced
            // further down.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Image.getImageLocalOrServer is given the ImageView as its target and imagesfront as
            // its name argument. The callback is empty, so nothing else happens when the bitmap is
            // passed back.
            Image.getImageLocalOrServer(
                activity,
                imageURL,
                imageView,
                false,
                "imagesfront",
                0,
                0,
                true,
                new Http.AfterDownloadImage() {
                    @Override
                    public void afterDownload(Bitmap bitmap) {
        
                    }
                }
            );
    
            /**
             * Setting Adjust View Bounds
             */
            boolean adjustViewBounds = true;
            // adjust_view_bounds defaults to true. Boolean.parseBoolean never throws and returns
            // true only for "true" in any letter case, so any other non-empty text, such as "yes"
            // or "1", turns bounds adjustment off.
            String adjustViewBoundsStr = Json.getJsonString(result, "adjust_view_bounds");
            if (!adjustViewBoundsStr.equals("")) {
                try {
                    adjustViewBounds = Boolean.parseBoolean(adjustViewBoundsStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            imageView.setAdjustViewBounds(adjustViewBounds);
    
            /**
             * Setting Scale Type
             */
            String scaleType = Json.getJsonString(result, "scale_type");
            // scale_type is a name passed to the app's ImageView utility. An empty value keeps the
            // ImageView's default scale type.
            if (!scaleType.equals("")) {
                com.miritix.ecommerce.utilities.view.ImageView.setScaleType(imageView, scaleType);
            }
    
            /**
             * Define Height
             */
            int screenWidth = Screen.getScreenWidthPx(activity);
            int screenHeight = Screen.getScreenHeightPx(activity);
            // The height rules are the same as the slider's, ratio first and then dp, with one
            // difference: a result of 0 here keeps the wrapped height instead of falling back to a
            // fraction of the screen.
            double containerHeightRatio, containerHeight = 0;
            String ratioHeightStr = Json.getJsonString(result, "ratio_height");
            if (!ratioHeightStr.equals("")) {
                containerHeightRatio = 0;
                try {
                    containerHeightRatio = Double.parseDouble(ratioHeightStr);
                } catch (NumberFormatException nfe) {
                    containerHeightRatio = 0;
                }
                containerHeight = containerHeightRatio;
                if (containerHeightRatio > 0) {
                    String ratioHeightMode = Json.getJsonString(result, "ratio_height_mode");
                    if (ratioHeightMode.equals("")) {
                        ratioHeightMode = "height_to_screenheight";
                    }
                    if (ratioHeightMode.equals("height_to_screenheight")) {
                        containerHeight = containerHeightRatio * screenHeight;
                    } else if (ratioHeightMode.equals("height_to_screenwidth")) {
                        containerHeight = containerHeightRatio * screenWidth;
                    }
                }
            }
            String heightStr = Json.getJsonString(result, "height");
            if (!heightStr.equals("")) {
                try {
                    containerHeight = Double.parseDouble(heightStr);
                    containerHeight = Other.dp_to_px(activity, (int) containerHeight);
                } catch (NumberFormatException nfe) {
                
                }
            }
            containerHeight = (int) containerHeight;
            // For example, ratio_height "0.25" on a 2000 px screen fixes the image at 500 px tall;
            // with no height setting the image keeps its wrapped height.
            if (containerHeight > 0) {
                imageView.getLayoutParams().height = (int) containerHeight;
            }
            Log.wtf(TAG, "Post GetPictureView: " + containerHeight);
    
            /**
             * Add Image View to Container
             */
            parent.addView(imageView);
    
            // The listener is set on parent rather than on the image, so the space around the
            // image is tappable too. It is attached only for design_code "0".
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actions.OnContainerPressed("container",design);
                }
            });
        }
        return parent;
    }
    
    /**
     * Renders a titled product section. An inflated header holds the title, note, a show-all label
     * and an optional title image or rounded background; below it, product cards are laid out in
     * rows inside a horizontal scroller, filled in data order up to row by column cells. Each card
     * shows its image, a new badge, a wishlist toggle when signed in, name, note, and prices that
     * depend on sign-in and discount state. Card taps report "item", wishlist taps "wishlist_save"
     * or "wishlist_delete", and the show-all label reports "container".
     */
    public static View getGroupItemView(
        final AppBaseActivity activity,
        final JSONObject design,
        final LinearLayout parent,
        final JSONObject items,
        final Front.FrontDesignActions actions
    ) throws JSONException {
        parent.removeAllViews();
        if (Json.validateJsonObject(items, "data")) {
            final JSONArray groupData = items.getJSONArray("data");
            final String other = Json.getJsonString(design, "other");
            JSONObject result;
            try {
                result = new JSONObject(other);
            } catch (JSONException e) {
                result = new JSONObject();
            }
            // design.colour is a second JSON string, mapping element names to hex colours. Like
            // other, a malformed value becomes an empty object, and every colour then keeps its
            // layout default.
            final String colour = Json.getJsonString(design, "colour");
            JSONObject colours;
            try {
                colours = new JSONObject(colour);
            } catch (JSONException e) {
                colours = new JSONObject();
            }
            final JSONObject finalColours = colours;
            int groupDataLength = groupData.length();
            String design_code = Json.getJsonString(design, "design_code");
            if (design_code.equals("0")) {
                if (groupDataLength > 0) {
                    // Inflated with no parent, so the LinearLayout params set next are the only
                    // ones the header has.
                    View subView = activity.getLayoutInflater().inflate(R.layout.sub_activity_front_design_item, null, false);
                    subView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    String containerMainColour = Json.getJsonString(colours, "container_main");
                    if (!containerMainColour.equals("")) {
                        subView.setBackgroundColor(Other.setColourFromHexString(containerMainColour));
                    }
                    
                    /**
                     * Sub Container View
                     */
                    HorizontalScrollView containerItem = subView.findViewById(R.id.container_item);
                    containerItem.removeAllViews();
                    String containerItemListColour = Json.getJsonString(colours, "container_item_list");
                    if (!containerItemListColour.equals("")) {
                        containerItem.setBackgroundColor(Other.setColourFromHexString(containerItemListColour));
                    }
                    
                    /**
                     * Title Label
                     */
                    TextView title = subView.findViewById(R.id.textview_title_label);
                    title.setText(Json.getJsonString(design, "title"));
                    String fontTitleColour = Json.getJsonString(colours, "font_title");
                    if (!fontTitleColour.equals("")) {
                        title.setTextColor(Other.setColourFromHexString(fontTitleColour));
                    }
                    /**
                     * Description Label
                     */
                    TextView description = subView.findViewById(R.id.textview_description_label);
                    description.setText(Json.getJsonString(design, "note"));
                    String fontNoteColour = Json.getJsonString(colours, "font_note");
                    if (!fontNoteColour.equals("")) {
                        description.setTextColor(Other.setColourFromHexString(fontNoteColour));
                        description.setVisibility(View.VISIBLE);
                    } else {
                        description.setVisibility(View.GONE);
                    }
                    /**
                     * Show All Label
                     */
                    TextView loadMoreText = subView.findViewById(R.id.textview_showall_label);
                    loadMoreText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actions.OnContainerPressed("container",design);
                        }
                    });
                    String fontElement_1Colour = Json.getJsonString(colours, "font_element_1");
                    if (!fontElement_1Colour.equals("")) {
                        loadMoreText.setTextColor(Other.setColourFromHexString(fontElement_1Colour));
                    }
                    String showAllElement1 =  Json.getJsonString(result, "text_element_1");
                    if (!showAllElement1.equals("")) {
                        loadMoreText.setText(showAllElement1);
                    }
    
                    String global_setting;
                    try {
                        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
                        global_setting = appSharedPreferences.get("global_setting", "{}");
                        JSONObject finalSetting = new JSONObject(global_setting);
                        global_setting = Json.getJsonString(finalSetting, "url_resource");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        global_setting = "";
                    }
        
                    /**
                     * Title Image
                     */
                    ImageView categoryImage = null;
                    // image_title is a path under url_resource for an optional title image. When
                    // it is empty, imageview_image is left as the layout gives it.
                    String galleryFile = Json.getJsonString(result, "image_title");
                    if (!galleryFile.equals("")) {
                        String imageURL = global_setting + galleryFile;
                        // categoryImage is set only by this branch or the radius_all branch, and
                        // the colour tint below takes only the radius_all background.
                        categoryImage = subView.findViewById(R.id.imageview_image);
                        Image.getImageLocalOrServer(
                            activity,
                            imageURL,
                            categoryImage,
                            false,
                            "imagesproduct",
                            0,
                            0,
                            false,
                            new Http.AfterDownloadImage() {
                                @Override
                                public void afterDownload(Bitmap bitmap) {
    
                                }
                            }
                        );
                    }
                    
                    /** Check for Background */
                    String containerItemTitleBackgroundType = Json.getJsonString(result, "container_item_title_background");
                    // With container_item_title_background equal to "radius_all", the header gets
                    // the rounded background drawable and padding_medium on the title, the
                    // description, and the view two levels above the background image. For
                    // example, a padding_medium of 16 px insets each of those three by 16 px on
                    // every side.
                    if (containerItemTitleBackgroundType.equals("radius_all")) {
                        categoryImage = subView.findViewById(R.id.imageview_background);
                        categoryImage.setImageResource(R.drawable.background_border_radius_all);
                        int padding = activity.getResources().getDimensionPixelSize(R.dimen.padding_medium);
                        TextView containerItemTitleLabel = subView.findViewById(R.id.textview_title_label);
                        containerItemTitleLabel.setPadding(padding, padding, padding, padding);
                        TextView containerItemDescriptionLabel = subView.findViewById(R.id.textview_description_label);
                        containerItemDescriptionLabel.setPadding(padding, padding, padding, padding);
                        // The two getParent calls assume imageview_background sits two levels
                        // below the view that should take the padding, as the inflated layout
                        // arranges it. The cast is needed because getParent returns a ViewParent.
                        View containerItemTitleBackground = (View) categoryImage.getParent().getParent();
                        containerItemTitleBackground.setPadding(padding, padding, padding, padding);
                    }
                    String containerItemTitleBackgroundColour = Json.getJsonString(colours, "container_item_title_background");
                    if (!containerItemTitleBackgroundColour.equals("") && categoryImage != null && categoryImage.getDrawable() instanceof LayerDrawable) {
                        // The tint requires a LayerDrawable whose R.id.main layer is a
                        // GradientDrawable, which is the case for the radius_all background
                        // resource; a title image is left as it is.
                        LayerDrawable layerDrawable = (LayerDrawable) categoryImage.getDrawable();
                        Drawable mainDrawable = layerDrawable.findDrawableByLayerId(R.id.main);
                        // From API 29 the BlendModeColorFilter form is used; older releases take
                        // the PorterDuff overload. Both apply SRC_ATOP, which paints the colour
                        // only over the shape's non-transparent pixels.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ((GradientDrawable) mainDrawable).setColorFilter(new BlendModeColorFilter(Other.setColourFromHexString(containerItemTitleBackgroundColour), BlendMode.SRC_ATOP));
                        } else {
                            ((GradientDrawable) mainDrawable).setColorFilter(Other.setColourFromHexString(containerItemTitleBackgroundColour), PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                    
                    /**
                     * Container Item
                     */
                    LinearLayout containerItemGroup = new LinearLayout(activity);
                    containerItemGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    containerItemGroup.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    containerItemGroup.setOrientation(LinearLayout.VERTICAL);
                    // Prefix for the discount line built later, written as prefix, quantity and
                    // unit separated by spaces. The string resource is used when the design gives
                    // no prefix.
                    String discountDescriptionPrefix = Json.getJsonString(result, "text_discount_description_prefix");
                    if (discountDescriptionPrefix.equals("")) {
                        discountDescriptionPrefix = activity.getString(R.string.list_product_discount_description_prefix_label);
                    }
                    int screenWidth = Screen.getScreenWidthPx(activity);
                    
                    // item_width is in dp. An empty, non-numeric or "0" value falls back to the
                    // integer resource activity_front_product_width. The dp figure is kept in
                    // containerItemWidthDp before conversion, so the default height uses the same
                    // dp value and is converted only once.
                    int containerItemWidth = 0;
                    String containerItemWidthStr = Json.getJsonString(result, "item_width");
                    if (!containerItemWidthStr.equals("")) {
                        try {
                            containerItemWidth = Integer.parseInt(containerItemWidthStr);
                        } catch (NumberFormatException e) {
                            containerItemWidth = 0;
                        }
                    }
                    if (containerItemWidth == 0) {
                        containerItemWidth = activity.getResources().getInteger(R.integer.activity_front_product_width);
                    }
                    int containerItemWidthDp = containerItemWidth;
                    containerItemWidth = Other.dp_to_px(activity, containerItemWidth);
        
                    // item_height in dp defaults to the width in dp, which gives square cards. The
                    // conversion to px happens once, after the default is chosen.
                    int containerItemHeight = 0;
                    String containerItemHeightStr = Json.getJsonString(result, "item_height");
                    if (!containerItemHeightStr.equals("")) {
                        try {
                            containerItemHeight = Integer.parseInt(containerItemHeightStr);
                        } catch (NumberFormatException e) {
                            containerItemHeight = 0;
                        }
                    }
                    if (containerItemHeight == 0) {
                        containerItemHeight = containerItemWidthDp;
                    }
                    containerItemHeight = Other.dp_to_px(activity, containerItemHeight);
        
                    // item_padding is converted from dp inside the try. "0", an empty value and a
                    // bad value all end at 0 and take the padding_small dimension, which is
                    // already in pixels.
                    int containerItemPadding = 0;
                    String containerItemPaddingStr = Json.getJsonString(result, "item_padding");
                    if (!containerItemPaddingStr.equals("")) {
                        try {
                            containerItemPadding = Integer.parseInt(containerItemPaddingStr);
                            containerItemPadding = Other.dp_to_px(activity, containerItemPadding);
                        } catch (NumberFormatException e) {
                            containerItemPadding = 0;
                        }
                    }
                    if (containerItemPadding == 0) {
                        containerItemPadding = activity.getResources().getDimensionPixelSize(R.dimen.padding_small);
                    }
        
                    // design.column is parsed with Integer.parseInt here, so "2.0" fails and the
                    // computed count is used; the brand, icon and category builders parse it as a
                    // double first.
                    int column = 0;
                    String columnStr = Json.getJsonString(design, "column");
                    if (!columnStr.equals("")) {
                        try {
                            column = Integer.parseInt(columnStr);
                        } catch (NumberFormatException nfe) {
                            column = 0;
                        }
                    }
                    // Computed column count: how many padded cards fit in the screen width minus
                    // the outer padding. For example, a 1080 px screen, 8 px padding and 300 px
                    // cards give (1080 - 16) / (300 + 16) = 1064 / 316 = 3 by integer division.
                    // Unlike the other grids, an explicit column count here does not resize the
                    // cards; they keep item_width.
                    if (column == 0) {
                        column = (screenWidth - (containerItemPadding * 2))/(containerItemWidth + (containerItemPadding * 2));
                    }
                    int row = 0;
                    String rowStr = Json.getJsonString(design, "row");
                    if (!rowStr.equals("")) {
                        try {
                            row = Integer.parseInt(rowStr);
                        } catch (NumberFormatException nfe) {
                            row = 0;
                        }
                    }
                    // row caps how many rows are built. Items past row times column are never
                    // shown, so a longer data array is cut off after that many cells.
                    if (row == 0) {
                        row = activity.getResources().getInteger(R.integer.activity_front_item_rows);
                    }
                    
                    // item_price_show defaults to 1. Any value above 0 shows prices, while "0" or
                    // a negative number hides all five price views on every card. A non-integer
                    // such as "1.0" fails to parse and also counts as shown.
                    int priceShow = 1;
                    String priceShowStr = Json.getJsonString(result, "item_price_show");
                    if (!priceShowStr.equals("")) {
                        try {
                            priceShow = Integer.parseInt(priceShowStr);
                        } catch (NumberFormatException nfe) {
                            priceShow = 1;
                        }
                    }
    
                    // Signed-in state here comes from items.id_user, not from the stored
                    // preferences the container builders read. A non-empty id turns on the
                    // wishlist icon and the user and reseller price lines.
                    String userID = Json.getJsonString(items, "id_user");
                    boolean signedIn = false;
                    
                    if (!userID.equals("")) {
                        signedIn = true;
                    }
                    // Logs the layout figures: screen width, usable width, card width, padded card
                    // width, padding, card width again, card height, columns, item count and rows.
                    Log.wtf(
                        TAG,
                        "Post getProducts: " + screenWidth + ", " +
                            (screenWidth - (containerItemPadding * 2)) + ", " +
                            containerItemWidth + ", " +
                            (containerItemWidth + (containerItemPadding * 2)) + ", " +
                            containerItemPadding + ", " +
                            containerItemWidth + ", " +
                            containerItemHeight + ", " +
                            column + ", " +
                            groupDataLength + ", " +
                            row
                    );
                    Log.wtf(TAG, "Post getProducts data: " + groupData);
                    containerItemGroup.removeAllViews();
                    
                    // Colours, modes, labels and font sizes are read once, before the grid loops,
                    // so every card in the section is styled the same way.
                    String container_item_colour = Json.getJsonString(finalColours, "container_item");
                    String font_item_name_colour = Json.getJsonString(finalColours, "font_item_name");
                    String font_item_note_colour = Json.getJsonString(finalColours, "font_item_note");
                    String font_item_price_colour = Json.getJsonString(finalColours, "font_item_price");
                    String font_item_price_discount_colour = Json.getJsonString(finalColours, "font_item_price_discount");
                    String font_item_price_discount_description_colour = Json.getJsonString(finalColours, "font_item_price_discount_description");
                    // item_discount_mode matters only when a product has a discount. Only
                    // "strikethrough_on_discount" strikes through the original prices; any other
                    // value leaves them plain.
                    String item_discount_mode = Json.getJsonString(result, "item_discount_mode");
                    String item_scale_type = Json.getJsonString(result, "item_scale_type");
                    /**
                     * Check for Reseller Price label
                     */
                    String text_price_reseller = Json.getJsonString(result, "text_price_reseller");
                    if (text_price_reseller.equals("")) {
                        text_price_reseller = activity.getResources().getString(R.string.front_product_reseller_price_label);
                    }
                    /**
                     * Check for User Custom Price label
                     */
                    String text_price_user = Json.getJsonString(result, "text_price_user");
                    if (text_price_user.equals("")) {
                        text_price_user = activity.getResources().getString(R.string.front_product_user_price_label);
                    }
                    // Font sizes are in sp. A value of 0, which is what an empty or non-numeric
                    // setting gives, keeps the size from the card layout, because each setTextSize
                    // call below runs only for values above 0.
                    float font_item_name_size = 0;
                    String font_item_name_size_str = Json.getJsonString(result, "font_item_name_size");
                    if (!font_item_name_size_str.equals("")) {
                        try {
                            font_item_name_size = Float.parseFloat(font_item_name_size_str);
                        } catch (NumberFormatException nfe) {
                            font_item_name_size = 0;
                        }
                    }
                    float font_item_note_size = 0;
                    String font_item_note_size_str = Json.getJsonString(result, "font_item_note_size");
                    if (!font_item_note_size_str.equals("")) {
                        try {
                            font_item_note_size = Float.parseFloat(font_item_note_size_str);
                        } catch (NumberFormatException nfe) {
                            font_item_note_size = 0;
                        }
                    }
                    float font_item_price_size = 0;
                    String font_item_price_size_str = Json.getJsonString(result, "font_item_price_size");
                    if (!font_item_price_size_str.equals("")) {
                        try {
                            font_item_price_size = Float.parseFloat(font_item_price_size_str);
                        } catch (NumberFormatException nfe) {
                            font_item_price_size = 0;
                        }
                    }
                    float font_item_price_discount_size = 0;
                    String font_item_price_discount_size_str = Json.getJsonString(result, "font_item_price_discount_size");
                    if (!font_item_price_discount_size_str.equals("")) {
                        try {
                            font_item_price_discount_size = Float.parseFloat(font_item_price_discount_size_str);
                        } catch (NumberFormatException nfe) {
                            font_item_price_discount_size = 0;
                        }
                    }
                    float font_item_price_discount_description_size = 0;
                    String font_item_price_discount_description_size_str = Json.getJsonString(result, "font_item_price_discount_description_size");
                    if (!font_item_price_discount_description_size_str.equals("")) {
                        try {
                            font_item_price_discount_description_size = Float.parseFloat(font_item_price_discount_description_size_str);
                        } catch (NumberFormatException nfe) {
                            font_item_price_discount_description_size = 0;
                        }
                    }
                    // A cell's index is r times column plus c. For example, with 3 columns, 2 rows
                    // and 8 products, indices 0 to 5 are shown and 6 and 7 are not. With 2
                    // products only row 0 is built, because row 1 would start at index 3, past the
                    // end, and the loop stops.
                    for (int r = 0; r < row; r++) {
                        int realIndexForRow = r *column;
                        if (realIndexForRow>= groupDataLength) {
                            break;
                        }
        
                        // Each row holder has the item padding on all four sides. Its cards are
                        // top-aligned, so cards of different heights line up along their top
                        // edges.
                        LinearLayout rowContainerHolder = new LinearLayout(activity);
                        rowContainerHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        rowContainerHolder.setOrientation(LinearLayout.HORIZONTAL);
                        rowContainerHolder.setGravity(Gravity.TOP);
                        rowContainerHolder.setPadding(containerItemPadding, containerItemPadding, containerItemPadding, containerItemPadding);
        
                        for (int c = 0; c < column; c++) {
                            int realIndexForColumn = realIndexForRow + c;
        
                            // A short last row just ends early; it is not filled with empty cells.
                            if (realIndexForColumn>= groupDataLength) {
                                break;
                            }
                            final JSONObject product = groupData.getJSONObject(realIndexForColumn);
                            // Inflating against the row holder with attachToRoot false gives the
                            // card LinearLayout params. That is why its width can be set here,
                            // before it is added at the end of the loop body.
                            View productContainerRootView = activity.getLayoutInflater().inflate(R.layout.sub_activity_front_product_container, rowContainerHolder, false);
                            productContainerRootView.getLayoutParams().width = containerItemWidth;
                            
                            if (!container_item_colour.equals("")) {
                                productContainerRootView.setBackgroundColor(Other.setColourFromHexString(container_item_colour));
                            }
                            
                            // The product image is requested at the card's pixel size, and its
                            // view is fixed to that same size, so every card image fills the same
                            // box whatever the bitmap's size; item_scale_type decides how the
                            // bitmap fits the box.
                            String itemFinalImageURL = global_setting + Json.getJsonString(product, "image_url");
                            ImageView productImage = productContainerRootView.findViewById(R.id.imageview_image);
                            Image.getImageLocalOrServer(
                                activity,
                                itemFinalImageURL,
                                productImage,
                                false,
                                "imagesproduct",
                                containerItemWidth,
                                containerItemHeight,
                                false,
                                new Http.AfterDownloadImage() {
                                    @Override
                                    public void afterDownload(Bitmap bitmap) {
                
                                    }
                                }
                            );
                            productImage.getLayoutParams().width = containerItemWidth;
                            productImage.getLayoutParams().height = containerItemHeight;
                            
                            if (!item_scale_type.equals("")) {
                                com.miritix.ecommerce.utilities.view.ImageView.setScaleType(productImage, item_scale_type);
                            }
                            
                            /**
                             * Check if item is New
                             */
                            ImageView productNew = productContainerRootView.findViewById(R.id.imageview_new);
                            String productItemIsNew = Json.getJsonString(product, "new");
                            if (productItemIsNew.equals("1")) {
                                String productItemIcon = Json.getJsonString(result, "icon_item_new");
                                if (!productItemIcon.equals("")) {
                                    String itemNewFinalImageUrl = global_setting + productItemIcon;
                                    Image.getImageLocalOrServer(
                                        activity,
                                        itemNewFinalImageUrl,
                                        productNew,
                                        false,
                                        "imagesfrontdesignsubcontainer",
                                        0,
                                        0,
                                        false,
                                        new Http.AfterDownloadImage() {
                                            @Override
                                            public void afterDownload(Bitmap bitmap) {
                                                if (bitmap == null) {
                                                    productNew.setImageResource(R.drawable.ic_bookmark);
                                                }
                                            }
                                        }
                                    );
                                }
                                productNew.setVisibility(View.VISIBLE);
                            } else {
                                productNew.setVisibility(View.GONE);
                            }
                            
                            /**
                             * Check if item has wishlisted
                             */
                            ImageView productWishlisted = productContainerRootView.findViewById(R.id.imageview_wishlist);
                            // The wishlist icon exists only for signed-in users. An empty
                            // id_wishlist means the product is not saved yet and uses
                            // icon_item_wishlist_false or the outline heart; a non-empty one uses
                            // icon_item_wishlist_true or the filled heart. A null bitmap from the
                            // loader falls back to the matching built-in heart.
                            if (signedIn) {
                                String productItemWishlist = Json.getJsonString(product, "id_wishlist");
                                if (productItemWishlist.equals("")) {
                                    String productItemWishListIcon = Json.getJsonString(result, "icon_item_wishlist_false");
                                    if (!productItemWishListIcon.equals("")) {
                                        String itemFinalImageUrl = global_setting + productItemWishListIcon;
                                        Image.getImageLocalOrServer(
                                            activity,
                                            itemFinalImageUrl,
                                            productWishlisted,
                                            false,
                                            "imagesfrontdesignsubcontainer",
                                            0,
                                            0,
                                            false,
                                            new Http.AfterDownloadImage() {
                                                @Override
                                                public void afterDownload(Bitmap bitmap) {
                                                    if (bitmap == null) {
                                                        productWishlisted.setImageResource(R.drawable.ic_border_heart);
                                                    }
                                                }
                                            }
                                        );
                                    } else {
                                        productWishlisted.setImageResource(R.drawable.ic_border_heart);
                                    }
                                } else {
                                    String productItemWishListIcon = Json.getJsonString(result, "icon_item_wishlist_true");
                                    if (!productItemWishListIcon.equals("")) {
                                        String itemFinalImageUrl = global_setting + productItemWishListIcon;
                                        Image.getImageLocalOrServer(
                                            activity,
                                            itemFinalImageUrl,
                                            productWishlisted,
                                            false,
                                            "imagesfrontdesignsubcontainer",
                                            0,
                                            0,
                                            false,
                                            new Http.AfterDownloadImage() {
                                                @Override
                                                public void afterDownload(Bitmap bitmap) {
                                                    if (bitmap == null) {
                                                        productWishlisted.setImageResource(R.drawable.ic_fill_heart);
                                                    }
                                                }
                                            }
                                        );
                                    } else {
                                        productWishlisted.setImageResource(R.drawable.ic_fill_heart);
                                    }
                                }
                                // productItemWishlist is captured when the card is built, so a tap
                                // sends "wishlist_save" or "wishlist_delete" based on that state
                                // until the section is rendered again with new data.
                                productWishlisted.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (productItemWishlist.equals("")) {
                                            actions.OnItemPressed("wishlist_save",design,product);
                                        } else {
                                            actions.OnItemPressed("wishlist_delete",design,product);
                                        }
                                    }
                                });
                                productWishlisted.setVisibility(View.VISIBLE);
                            } else {
                                productWishlisted.setVisibility(View.GONE);
                            }
                            
                            // The name is always set; its sp size and colour apply only when they
                            // are configured.
                            TextView name = productContainerRootView.findViewById(R.id.textview_name);
                            name.setText(Json.getJsonString(product, "name"));
                            if (font_item_name_size > 0) {
                                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_item_name_size);
                            }
                            if (!font_item_name_colour.equals("")) {
                                name.setTextColor(Other.setColourFromHexString(font_item_name_colour));
                            }
        
                            // An empty note leaves textview_description as the layout sets it; it
                            // is not hidden explicitly here.
                            String productNoteStr = Json.getJsonString(product, "note");
                            if (!productNoteStr.equals("")) {
                                TextView productNote = productContainerRootView.findViewById(R.id.textview_description);
                                productNote.setVisibility(View.VISIBLE);
                                productNote.setText(productNoteStr);
                                if (font_item_note_size > 0) {
                                    productNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_item_note_size);
                                }
                                if (!font_item_note_colour.equals("")) {
                                    productNote.setTextColor(Other.setColourFromHexString(font_item_note_colour));
                                }
                            }
                            
                            /**
                             * Price
                             */
                            TextView price = productContainerRootView.findViewById(R.id.textview_price);
                            if (!font_item_price_colour.equals("")) {
                                price.setTextColor(Other.setColourFromHexString(font_item_price_colour));
                            }
                            if (font_item_price_size > 0) {
                                price.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_item_price_size);
                            }
                            /**
                             * Price Discount
                             */
                            TextView priceDiscount = productContainerRootView.findViewById(R.id.textview_price_discount);
                            if (!font_item_price_discount_colour.equals("")) {
                                priceDiscount.setTextColor(Other.setColourFromHexString(font_item_price_discount_colour));
                            }
                            if (font_item_price_discount_size > 0) {
                                priceDiscount.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_item_price_discount_size);
                            }
                            /**
                             * User Price
                             */
                            TextView user_price = productContainerRootView.findViewById(R.id.textview_user_price);
                            if (!font_item_price_colour.equals("")) {
                                user_price.setTextColor(Other.setColourFromHexString(font_item_price_colour));
                            }
                            if (font_item_price_size > 0) {
                                user_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_item_price_size);
                            }
                            /**
                             * User Discount Price
                             */
                            TextView user_price_discount = productContainerRootView.findViewById(R.id.textview_user_price_discount);
                            if (!font_item_price_discount_colour.equals("")) {
                                user_price_discount.setTextColor(Other.setColourFromHexString(font_item_price_discount_colour));
                            }
                            if (font_item_price_discount_size > 0) {
                                user_price_discount.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_item_price_discount_size);
                            }
                            
                            /**
                             * Price Discount Description
                             */
                            TextView priceDiscountDescription = productContainerRootView.findViewById(R.id.textview_discount_description);
                            if (!font_item_price_discount_description_colour.equals("")) {
                                priceDiscountDescription.setTextColor(Other.setColourFromHexString(font_item_price_discount_description_colour));
                            }
                            if (font_item_price_discount_description_size > 0) {
                                priceDiscountDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_item_price_discount_description_size);
                            }
                            Log.wtf(TAG, "Show price: " + priceShow);
                            // Price logic. Guests see price_sale on price. Signed-in users see
                            // price_custom on price with the user label, and price_sale on
                            // user_price with the reseller label. When id_discount is not empty, a
                            // discounted figure is added under each shown price, plus a line with
                            // prefix, quantity and unit. Views are only made visible here, never
                            // hidden, except for the discount line.
                            if (priceShow > 0) {
                                final String currency_sale = Json.getJsonString(product, "currency_sale");
        
                                // price_sale must parse as a number; anything else counts as 0,
                                // and a price of 0 is never printed as a plain price.
                                String price_sale_str = Json.getJsonString(product, "price_sale");
                                double price_sale = 0;
                                try {
                                    price_sale = Double.parseDouble(price_sale_str);
                                } catch (NumberFormatException nfe) {
                                    price_sale = 0;
                                }
                                
                                Log.wtf(TAG, "Price sale: " + price_sale + ", " + price_sale_str);
                                
                                // Guest path. With no id_discount, only the plain sale price
                                // appears and the discount line is hidden.
                                if (!signedIn) {
                                    String id_discount = Json.getJsonString(product, "id_discount");
                                    if (id_discount.equals("")) {
                                        if (price_sale > 0) {
                                            // The amount is formatted by
                                            // Text.convertToStringDecimal with "." and "," as its
                                            // separator arguments, and prefixed by currency_sale
                                            // and a space.
                                            String finalPriceString = currency_sale + " " + Text.convertToStringDecimal(price_sale, ".", ",");
                                            price.setVisibility(View.VISIBLE);
                                            price.setText(finalPriceString);
                                        }
        
                                        priceDiscountDescription.setVisibility(View.GONE);
                                    } else {
                                        if (price_sale > 0) {
                                            String finalPriceString = currency_sale + " " + Text.convertToStringDecimal(price_sale, ".", ",");
                                            price.setVisibility(View.VISIBLE);
                                            price.setText(finalPriceString);
                                            // The strike flag is OR-ed into the current paint
                                            // flags, so flags the view already has are kept.
                                            // Because the card was just inflated, no strike is
                                            // left over from another product.
                                            if (item_discount_mode.equals("strikethrough_on_discount")) {
                                                price.setPaintFlags(price.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);
                                            }
                                        }
                                        // An amount_discount strictly between 0 and 1 is a
                                        // fraction of the price; any other value is a fixed
                                        // amount. For example, with price 200000, "0.25" takes off
                                        // 50000 and shows 150000, while "30000" shows 170000, and
                                        // exactly "1" takes off 1, not the whole price. A
                                        // non-numeric value counts as 0, so the discounted line
                                        // equals the price.
                                        String amount_discount_str = Json.getJsonString(product, "amount_discount");
                                        double amount_discount = 0;
                                        try {
                                            amount_discount = Double.parseDouble(amount_discount_str);
                                            if (amount_discount < 1 && amount_discount > 0) {
                                                amount_discount = amount_discount * price_sale;
                                            }
                                        } catch (NumberFormatException nfe) {
                                            amount_discount = 0;
                                        }
                                        double calculatedFullPrice = price_sale - amount_discount;
                                        String finalPriceStringAfterDiscount = currency_sale + " " + Text.convertToStringDecimal(calculatedFullPrice, ".", ",");
        
                                        priceDiscount.setVisibility(View.VISIBLE);
                                        priceDiscount.setText(finalPriceStringAfterDiscount);
        
                                        // discount_quantity is cut to a whole number for display.
                                        // With prefix P, quantity "3.0" and unit_sale "pcs", the
                                        // line reads "P 3 pcs"; a bad quantity shows 0.
                                        double discount_quantity = 0;
                                        try {
                                            String discount_quantity_str = Json.getJsonString(product, "discount_quantity");
                                            discount_quantity = Double.parseDouble(discount_quantity_str);
                                        } catch (NumberFormatException nfe) {
                                            discount_quantity = 0;
                                        }
                                        String unit = Json.getJsonString(product, "unit_sale");
        
                                        String discountDescription = discountDescriptionPrefix + " " + (int) discount_quantity + " " + unit;
        
                                        priceDiscountDescription.setVisibility(View.VISIBLE);
                                        priceDiscountDescription.setText(discountDescription);
                                    }
                                } else {
                                    // Signed-in path. price_custom is the user's own price and
                                    // price_sale appears as the reseller price; each shows only
                                    // when it is above 0.
                                    double price_custom = 0;
                                    String price_custom_str = Json.getJsonString(product, "price_custom");
                                    try {
                                        price_custom = Double.parseDouble(price_custom_str);
                                    } catch (NumberFormatException nfe) {
                                        price_custom = 0;
                                    }
                                    String id_discount = Json.getJsonString(product, "id_discount");
                                    if (id_discount.equals("")) {
                                        if (price_custom > 0) {
                                            String finalPriceString = text_price_user + " : " + currency_sale + " " + Text.convertToStringDecimal(price_custom, ".", ",");
                                            price.setVisibility(View.VISIBLE);
                                            price.setText(finalPriceString);
                                        }
                                        if (price_sale > 0) {
                                            String finalPriceString = text_price_reseller + " : " + currency_sale + " " + Text.convertToStringDecimal(price_sale, ".", ",");
                                            user_price.setVisibility(View.VISIBLE);
                                            user_price.setText(finalPriceString);
                                        }
                                        priceDiscountDescription.setVisibility(View.GONE);
                                    } else {
                                        // With a discount, the user price gets the strike when
                                        // configured, plus its own discounted line. The fraction
                                        // rule is applied to price_custom here and to price_sale
                                        // below, so an amount_discount of "0.1" takes ten percent
                                        // of each base separately.
                                        if (price_custom > 0) {
                                            String finalPriceString = text_price_user + " : " + currency_sale + " " + Text.convertToStringDecimal(price_custom, ".", ",");
                                            price.setVisibility(View.VISIBLE);
                                            price.setText(finalPriceString);
                                            if (item_discount_mode.equals("strikethrough_on_discount")) {
                                                Log.wtf(TAG, "strikethrough_on_discount true");
                                                price.setPaintFlags(price.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);
                                            } else {
                                                Log.wtf(TAG, "strikethrough_on_discount false");
                                            }
                                            String amount_discount_str = Json.getJsonString(product, "amount_discount");
                                            double amount_discount = 0;
                                            try {
                                                amount_discount = Double.parseDouble(amount_discount_str);
                                                if (amount_discount < 1 && amount_discount > 0) {
                                                    amount_discount = amount_discount * price_custom;
                                                }
                                            } catch (NumberFormatException nfe) {
                                                amount_discount = 0;
                                            }
                                
                                            double calculatedFullPrice = price_custom - amount_discount;
                                            String finalPriceStringAfterDiscount = text_price_user + " : " + currency_sale + " " + Text.convertToStringDecimal(calculatedFullPrice, ".", ",");
                                            priceDiscount.setVisibility(View.VISIBLE);
                                            priceDiscount.setText(finalPriceStringAfterDiscount);
                                        }
        
                                        // The reseller line works the same way against price_sale.
                                        // For example, with price_custom 180, price_sale 200 and
                                        // amount_discount "0.1", priceDiscount shows 162 and
                                        // user_price_discount shows 180, each after its own label.
                                        if (price_sale > 0) {
                                            String finalPriceString = text_price_reseller + " : " + currency_sale + " " + Text.convertToStringDecimal(price_sale, ".", ",");
                                            user_price.setVisibility(View.VISIBLE);
                                            user_price.setText(finalPriceString);
                                            if (item_discount_mode.equals("strikethrough_on_discount")) {
                                                user_price.setPaintFlags(user_price.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);
                                            }
                                            String amount_discount_str = Json.getJsonString(product, "amount_discount");
                                            double amount_discount = 0;
                                            try {
                                                amount_discount = Double.parseDouble(amount_discount_str);
                                                if (amount_discount < 1 && amount_discount > 0) {
                                                    amount_discount = amount_discount * price_sale;
                                                }
                                            } catch (NumberFormatException nfe) {
                                                amount_discount = 0;
                                            }
                                
                                            double calculatedFullPrice = price_sale - amount_discount;
                                            String finalPriceStringAfterDiscount = text_price_reseller + " : " + currency_sale + " " + Text.convertToStringDecimal(calculatedFullPrice, ".", ",");
                                            user_price_discount.setVisibility(View.VISIBLE);
                                            user_price_discount.setText(finalPriceStringAfterDiscount);
        
                                        }
        
        
                                        // The discount line appears whenever id_discount is set,
                                        // whether or not either price was above 0.
                                        double discount_quantity = 0;
                                        try {
                                            String discount_quantity_str = Json.getJsonString(product, "discount_quantity");
                                            discount_quantity = Double.parseDouble(discount_quantity_str);
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                            discount_quantity = 0;
                                        }
                                        String unit = Json.getJsonString(product, "unit_sale");
        
                                        // This is the same prefix as in the guest
                                        // branch: text_discount_description_prefix, or the string
                                        // resource when that is empty.
                                        String discountDescription = discountDescriptionPrefix + " " + (int) discount_quantity + " " + unit;
        
                                        priceDiscountDescription.setVisibility(View.VISIBLE);
                                        priceDiscountDescription.setText(discountDescription);
                                    }
                                }
                            } else {
                                // With prices turned off, all five price views are gone, whatever
                                // the sign-in or discount state.
                                price.setVisibility(View.GONE);
                                priceDiscount.setVisibility(View.GONE);
                                user_price.setVisibility(View.GONE);
                                user_price_discount.setVisibility(View.GONE);
                                priceDiscountDescription.setVisibility(View.GONE);
                            }
                            
                            /**
                             * Container Item Click
                             */
                            productContainerRootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    actions.OnItemPressed("item", design, product);
                                }
                            });
                            rowContainerHolder.addView(productContainerRootView);
                        }
                        containerItemGroup.addView(rowContainerHolder);
                    }
                    // The finished grid becomes the scroller's single child, and the header goes
                    // into parent only after everything else is built.
                    containerItem.addView(containerItemGroup);
                    parent.addView(subView);
                }
            }
        }
        return parent;
    }
    
    /**
     * Renders brand tiles in rows directly inside parent: one horizontal holder per row, each tile
     * an image with an optional name. Tile size comes from the column count when design.column is
     * set, and otherwise from item_width and item_height. Each tap reports "item" with the brand
     * JSON.
     */
    public static View getBrandView(
        final AppBaseActivity activity,
        final JSONObject design,
        final LinearLayout parent,
        final JSONObject items,
        final Front.FrontDesignActions actions
    ) throws JSONException {
        parent.removeAllViews();
        if (Json.validateJsonObject(items, "data")) {
            // items.data must be a JSON array; any other type makes getJSONArray throw, and the
            // exception reaches the caller.
            final JSONArray groupData = items.getJSONArray("data");
            final String other = Json.getJsonString(design, "other");
            JSONObject other_parse;
            try {
                other_parse = new JSONObject(other);
            } catch (JSONException e) {
                other_parse = new JSONObject();
            }
            final String colour = Json.getJsonString(design, "colour");
            JSONObject colour_parse;
            try {
                colour_parse = new JSONObject(colour);
            } catch (JSONException e) {
                colour_parse = new JSONObject();
            }
            
            int groupDataLength = groupData.length();
            String design_code = Json.getJsonString(design, "design_code");
            if (design_code.equals("0")) {
                if (groupDataLength > 0) {
                    // Rows stack vertically in parent itself; there is no scroller, so tiles that
                    // do not fit are clipped by parent's own bounds.
                    parent.setOrientation(LinearLayout.VERTICAL);
        
                    String global_setting;
                    try {
                        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
                        global_setting = appSharedPreferences.get("global_setting", "{}");
                        JSONObject finalSetting = new JSONObject(global_setting);
                        global_setting = Json.getJsonString(finalSetting, "url_resource");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        global_setting = "";
                    }
                    int screenWidth = Screen.getScreenWidthPx(activity);
                    
                    // Padding follows the product grid's rule: dp from item_padding, or the
                    // padding_small dimension in pixels when the setting is 0 or missing.
                    int containerItemPadding = 0;
                    String containerItemPaddingStr = Json.getJsonString(other_parse, "item_padding");
                    if (!containerItemPaddingStr.equals("")) {
                        try {
                            containerItemPadding = Integer.parseInt(containerItemPaddingStr);
                            containerItemPadding = Other.dp_to_px(activity, containerItemPadding);
                        } catch (NumberFormatException e) {
                            containerItemPadding = 0;
                        }
                    }
                    if (containerItemPadding == 0) {
                        containerItemPadding = activity.getResources().getDimensionPixelSize(R.dimen.padding_small);
                    }
        
                    
                    // column is parsed as a double and cut to an integer, so "3", "3.0" and "3.9"
                    // all give 3 columns. An empty or bad value gives 0, which picks the
                    // size-driven branch below.
                    int column = 0;
                    String columnStr = Json.getJsonString(design, "column");
                    try {
                        column = (int) Double.parseDouble(columnStr);
                    } catch (NumberFormatException nfe) {
                        column = 0;
                    }
                    
                    int containerItemWidth, containerItemHeight = 0;
                    // Size-driven branch: item_width in dp, defaulting to
                    // activity_front_product_width, sets the tile width and how many columns fit.
                    // item_height in dp defaults to that width.
                    if (column == 0) {
                        int containerItemWidthTemp = 0;
                        String containerItemWidthTempStr = Json.getJsonString(other_parse, "item_width");
                        if (!containerItemWidthTempStr.equals("")) {
                            try {
                                containerItemWidthTemp = (int) Double.parseDouble(containerItemWidthTempStr);
                            } catch (NumberFormatException e) {
                                containerItemWidthTemp = 0;
                            }
                        }
                        if (containerItemWidthTemp == 0) {
                            containerItemWidthTemp = activity.getResources().getInteger(R.integer.activity_front_product_width);
                        }
                        containerItemWidth = Other.dp_to_px(activity, containerItemWidthTemp);
        
                        // For example, a 1080 px screen, 8 px padding and 200 px tiles give (1080
                        // - 16) / (200 + 16) = 1064 / 216 = 4 columns.
                        column = (screenWidth - (containerItemPadding * 2))/(containerItemWidth + (containerItemPadding * 2));
                        String containerItemHeightStr = Json.getJsonString(other_parse, "item_height");
                        if (!containerItemHeightStr.equals("")) {
                            try {
                                containerItemHeight = (int) Double.parseDouble(containerItemHeightStr);
                                containerItemHeight = Other.dp_to_px(activity, containerItemHeight);
                            } catch (NumberFormatException e) {
                                containerItemHeight = 0;
                            }
                        }
                        if (containerItemHeight == 0) {
                            containerItemHeight = containerItemWidth;
                        }
                    } else {
                        // Column-driven branch: the screen width is split evenly, twice the
                        // padding is taken from each share, and tiles are square. For example,
                        // 1080 px and 4 columns with 8 px padding give 1080 / 4 - 16 = 254 px;
                        // item_width and item_height are ignored here.
                        containerItemWidth = (screenWidth/column) - (containerItemPadding * 2);
                        containerItemHeight = containerItemWidth;
                    }
                    
                    // row accepts decimals too and cuts them off; 0 or a bad value falls back to
                    // activity_front_item_rows.
                    int row = 0;
                    String rowStr = Json.getJsonString(design, "row");
                    try {
                        row = (int) Double.parseDouble(rowStr);
                    } catch (NumberFormatException nfe) {
                        row = 0;
                    }
                    if (row == 0) {
                        row = activity.getResources().getInteger(R.integer.activity_front_item_rows);
                    }
                    
                    Log.wtf(
                        TAG,
                        "Post getBrands: " + screenWidth + ", " +
                            (screenWidth - (containerItemPadding * 2)) + ", " +
                            containerItemWidth + ", " +
                            (containerItemWidth + (containerItemPadding * 2)) + ", " +
                            containerItemPadding + ", " +
                            containerItemWidth + ", " +
                            containerItemHeight + ", " +
                            column + ", " +
                            groupDataLength
                    );
                    Log.wtf(TAG, "Post getBrands data: " + groupData);
                    Log.wtf(TAG, "Post getBrands data: " + design);
                    
                    // item_text_mode "title_hide" hides every name; any other value shows a name
                    // whenever it is not empty.
                    String itemScaleType = Json.getJsonString(other_parse, "item_scale_type");
                    String itemTextMode = Json.getJsonString(other_parse, "item_text_mode");
                    
                    String fontItemTitleColour =  Json.getJsonString(colour_parse, "font_item_title");
                    float fontItemTitleSize = 0;
                    String fontItemTitleSizeStr = Json.getJsonString(other_parse, "font_item_title_size");
                    if (!fontItemTitleSizeStr.equals("")) {
                        try {
                            fontItemTitleSize = Float.parseFloat(fontItemTitleSizeStr);
                        } catch (NumberFormatException nfe) {
                            fontItemTitleSize = 0;
                        }
                    }
        
                    // Cells fill row by row at index r times column plus c, stopping at the row
                    // cap or the end of the data, as in the product grid.
                    for (int r = 0; r < row; r++) {
                        int realIndexForRow = r *column;
                        if (realIndexForRow>= groupDataLength) {
                            break;
                        }
        
                        LinearLayout rowContainerHolder = new LinearLayout(activity);
                        rowContainerHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        rowContainerHolder.setOrientation(LinearLayout.HORIZONTAL);
                        // Rows are centred horizontally, so a short last row sits in the middle
                        // rather than at the left.
                        rowContainerHolder.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        
                        for (int c = 0; c < column; c++) {
                            int realIndexForColumn = realIndexForRow + c;
        
                            if (realIndexForColumn>= groupDataLength) {
                                break;
                            }
                            final JSONObject brandItem = groupData.getJSONObject(realIndexForColumn);
    
                            // Inflated against the row with attachToRoot false, so the tile gets
                            // the row's layout params but is added only at the end of the loop
                            // body.
                            View brandContainerRootView = activity.getLayoutInflater().inflate(R.layout.sub_activity_front_brand_icon, rowContainerHolder, false);
    
                            // Padding goes on the whole tile, outside the image box, which is why
                            // the column-driven width takes off twice the padding for each column.
                            brandContainerRootView.setPadding(containerItemPadding, containerItemPadding, containerItemPadding, containerItemPadding);
                            
                            String itemFinalImageURL = global_setting + Json.getJsonString(brandItem, "image_url");
                            ImageView brandImage = brandContainerRootView.findViewById(R.id.imageview_image);
                            // Brand images are requested at the tile size with the name
                            // imagesbrand, and the view is fixed to that size before the scale
                            // type is applied.
                            Image.getImageLocalOrServer(
                                activity,
                                itemFinalImageURL,
                                brandImage,
                                false,
                                "imagesbrand",
                                containerItemWidth,
                                containerItemHeight,
                                false,
                                new Http.AfterDownloadImage() {
                                    @Override
                                    public void afterDownload(Bitmap bitmap) {
                
                                    }
                                }
                            );
                            brandImage.getLayoutParams().width = containerItemWidth;
                            brandImage.getLayoutParams().height = containerItemHeight;
                        
                            Log.wtf(TAG, "Scale Type (GetBrands): " + itemScaleType);
                            if (!itemScaleType.equals("")) {
                                com.miritix.ecommerce.utilities.view.ImageView.setScaleType(brandImage, itemScaleType);
                            }
                            
                            TextView brandText = brandContainerRootView.findViewById(R.id.textview_text);
                            String brandTextStr = Json.getJsonString(brandItem, "name");
                            // A name is shown only when it is not empty and titles are not hidden;
                            // its colour and sp size apply only when they are set.
                            if (!brandTextStr.equals("") && !itemTextMode.equals("title_hide")) {
                                brandText.setText(brandTextStr);
                                if (!fontItemTitleColour.equals("")) {
                                    brandText.setTextColor(Other.setColourFromHexString(fontItemTitleColour));
                                }
                                if (fontItemTitleSize > 0) {
                                    brandText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontItemTitleSize);
                                }
                                brandText.setVisibility(View.VISIBLE);
                            } else {
                                brandText.setVisibility(View.GONE);
                            }
    
                            /**
                             * Brand Container Click
                             */
                            brandContainerRootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A tap sends the whole brand JSON with the "item" action, the
                                    // same action the product cards use, so the caller tells them
                                    // apart through the design.
                                    actions.OnItemPressed("item", design, brandItem);
                                }
                            });
                            rowContainerHolder.addView(brandContainerRootView);
                        }
                        // Each row holder is added to parent as soon as its tiles are in place.
                        parent.addView(rowContainerHolder);
                    }
                }
            }
        }
        return parent;
    }
    
    /**
     * Renders a search box and a scan button from an inflated layout; items is not read.
     * Submitting a search reports "search" with an object holding the entered text, and the scan
     * button reports "search_scan" with no item.
     */
    public static View getSearchView(
        final AppBaseActivity activity,
        final JSONObject design,
        final LinearLayout parent,
        final JSONObject items,
        final Front.FrontDesignActions actions
    ) throws JSONException {
        parent.removeAllViews();
        final String other = Json.getJsonString(design, "other");
        JSONObject other_parse;
        try {
            other_parse = new JSONObject(other);
        } catch (JSONException e) {
            other_parse = new JSONObject();
        }
        final String colour = Json.getJsonString(design, "colour");
        JSONObject colour_parse;
        try {
            colour_parse = new JSONObject(colour);
        } catch (JSONException e) {
            colour_parse = new JSONObject();
        }
        String design_code = Json.getJsonString(design, "design_code");
        if (design_code.equals("0")) {
            // Padding uses the same dp rule as the grids and is set on the whole search layout.
            int containerItemPadding = 0;
            String containerItemPaddingStr = Json.getJsonString(other_parse, "item_padding");
            if (!containerItemPaddingStr.equals("")) {
                try {
                    containerItemPadding = Integer.parseInt(containerItemPaddingStr);
                    containerItemPadding = Other.dp_to_px(activity, containerItemPadding);
                } catch (NumberFormatException e) {
                    containerItemPadding = 0;
                }
            }
            if (containerItemPadding == 0) {
                containerItemPadding = activity.getResources().getDimensionPixelSize(R.dimen.padding_small);
            }
            
            // Inflated with parent for its layout params but not attached; it is added at the end
            // of the design_code "0" branch.
            View searchRootView = activity.getLayoutInflater().inflate(R.layout.sub_activity_front_design_search, parent, false);
            searchRootView.setPadding(containerItemPadding, containerItemPadding, containerItemPadding, containerItemPadding);
            TextInputEditText searchText = searchRootView.findViewById(R.id.textinputedittext_search);
            // IME_ACTION_SEARCH makes the keyboard offer a search action. The listener below
            // accepts it along with DONE and IME_NULL, which a plain enter key sends.
            searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            String textSearchLabel = Json.getJsonString(other_parse, "text_search_label");
            if (!textSearchLabel.equals("")) {
                // The hint is set on the TextInputLayout, found two levels above the edit text
                // because TextInputLayout places its edit text inside an inner frame. With no
                // text_search_label, the layout's own hint remains.
                TextInputLayout searchLabel = (TextInputLayout) searchText.getParent().getParent();
                searchLabel.setHint(textSearchLabel);
            }
            
            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // The local items object hides the method parameter of the same name and
                    // carries only a search key with the current text. The listener returns true
                    // for every action, so all editor actions are consumed, and those other than
                    // these three do nothing.
                    if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                        try {
                            JSONObject items = new JSONObject();
                            items.put("search",textView.getText());
                            actions.OnItemPressed("search",design,items);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
            });
            
            ImageView scanButton = searchRootView.findViewById(R.id.imagebutton_scan);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scan sends the design and a null item.
                    actions.OnItemPressed("search_scan",design,null);
                }
            });
            
            parent.addView(searchRootView);
        }
        return parent;
    }
    
    /**
     * Renders tappable icons laid out like the brand grid, but the icon list is a JSON array
     * stored as a string under data in design.other, not taken from items. Each icon's image path
     * is under image and its label under name, and a tap reports "url" with that icon's JSON.
     */
    public static View getIconView(
        final AppBaseActivity activity,
        final JSONObject design,
        final LinearLayout parent,
        final JSONObject items,
        final Front.FrontDesignActions actions
    ) throws JSONException {
        parent.removeAllViews();
        final String other = Json.getJsonString(design, "other");
        JSONObject other_parse;
        try {
            other_parse = new JSONObject(other);
        } catch (JSONException e) {
            other_parse = new JSONObject();
        }
        // A missing or malformed data string becomes an empty array. Nothing is then drawn, but
        // parent has already been cleared.
        String data = Json.getJsonString(other_parse, "data");
        JSONArray groupData;
        try {
            groupData = new JSONArray(data);
        } catch (JSONException e) {
            groupData = new JSONArray();
        }
        final int groupDataLength = groupData.length();
        final String colour = Json.getJsonString(design, "colour");
        JSONObject colour_parse;
        try {
            colour_parse = new JSONObject(colour);
        } catch (JSONException e) {
            colour_parse = new JSONObject();
        }
        final String design_code = Json.getJsonString(design, "design_code");
        // Both checks need a non-empty icon list, and design_code must be "0".
        if (design_code.equals("0") && groupData.length() > 0) {
            if (groupDataLength > 0) {
                parent.setOrientation(LinearLayout.VERTICAL);
    
                String global_setting;
                try {
                    AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
                    global_setting = appSharedPreferences.get("global_setting", "{}");
                    JSONObject finalSetting = new JSONObject(global_setting);
                    global_setting = Json.getJsonString(finalSetting, "url_resource");
                } catch (JSONException e) {
                    e.printStackTrace();
                    global_setting = "";
                }
                int screenWidth = Screen.getScreenWidthPx(activity);
                
                int containerItemPadding = 0;
                String containerItemPaddingStr = Json.getJsonString(other_parse, "item_padding");
                if (!containerItemPaddingStr.equals("")) {
                    try {
                        containerItemPadding = Integer.parseInt(containerItemPaddingStr);
                        containerItemPadding = Other.dp_to_px(activity, containerItemPadding);
                    } catch (NumberFormatException e) {
                        containerItemPadding = 0;
                    }
                }
                if (containerItemPadding == 0) {
                    containerItemPadding = activity.getResources().getDimensionPixelSize(R.dimen.padding_small);
                }
                
                int column = 0;
                String columnStr = Json.getJsonString(design, "column");
                try {
                    column = (int) Double.parseDouble(columnStr);
                } catch (NumberFormatException nfe) {
                    column = 0;
                }
    
                // Sizing follows the brand rules: columns parsed as decimals and cut off, square
                // icons of screen width divided by the column count minus twice the padding, or
                // item_width and item_height in dp with the product width as the default.
                int iconWidth, iconHeight = 0;
                if (column == 0) {
                    int containerItemWidthTemp = 0;
                    String containerItemWidthTempStr = Json.getJsonString(other_parse, "item_width");
                    if (!containerItemWidthTempStr.equals("")) {
                        try {
                            containerItemWidthTemp = (int) Double.parseDouble(containerItemWidthTempStr);
                        } catch (NumberFormatException e) {
                            containerItemWidthTemp = 0;
                        }
                    }
                    if (containerItemWidthTemp == 0) {
                        containerItemWidthTemp = activity.getResources().getInteger(R.integer.activity_front_product_width);
                    }
                    iconWidth = Other.dp_to_px(activity, containerItemWidthTemp);
    
                    column = (screenWidth - (containerItemPadding * 2))/(iconWidth + (containerItemPadding * 2));
                    String containerItemHeightStr = Json.getJsonString(other_parse, "item_height");
                    if (!containerItemHeightStr.equals("")) {
                        try {
                            iconHeight = (int) Double.parseDouble(containerItemHeightStr);
                            iconHeight = Other.dp_to_px(activity, iconHeight);
                        } catch (NumberFormatException e) {
                            iconHeight = 0;
                        }
                    }
                    if (iconHeight == 0) {
                        iconHeight = iconWidth;
                    }
                } else {
                    iconWidth = (screenWidth/column) - (containerItemPadding * 2);
                    iconHeight = iconWidth;
                }
                
                int row = 0;
                String rowStr = Json.getJsonString(design, "row");
                try {
                    row = (int) Double.parseDouble(rowStr);
                } catch (NumberFormatException nfe) {
                    row = 0;
                }
                if (row == 0) {
                    // Rows default to activity_front_item_rows, as in the other grids.
                    row = activity.getResources().getInteger(R.integer.activity_front_item_rows);
                }
    
                Log.wtf(
                    TAG,
                    "Post getIcons: " + screenWidth + ", " +
                        (screenWidth - (containerItemPadding * 2)) + ", " +
                        iconWidth + ", " +
                        (iconWidth + (containerItemPadding * 2)) + ", " +
                        containerItemPadding + ", " +
                        iconWidth + ", " +
                        iconHeight + ", " +
                        column + ", " +
                        groupDataLength
                );
                Log.wtf(TAG, "Post getIcons data: " + groupData);
                Log.wtf(TAG, "Post getIcons data: " + design);
    
                String itemScaleType = Json.getJsonString(other_parse, "item_scale_type");
                String itemTextMode = Json.getJsonString(other_parse, "item_text_mode");
    
                String fontItemTitleColour =  Json.getJsonString(colour_parse, "font_item_title");
                float fontItemTitleSize = 0;
                String fontItemTitleSizeStr = Json.getJsonString(other_parse, "font_item_title_size");
                if (!fontItemTitleSizeStr.equals("")) {
                    try {
                        fontItemTitleSize = Float.parseFloat(fontItemTitleSizeStr);
                    } catch (NumberFormatException nfe) {
                        fontItemTitleSize = 0;
                    }
                }
    
                for (int r = 0; r < row; r++) {
                    int realIndexForRow = r *column;
                    if (realIndexForRow>= groupDataLength) {
                        break;
                    }
    
                    LinearLayout rowContainerHolder = new LinearLayout(activity);
                    rowContainerHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    rowContainerHolder.setOrientation(LinearLayout.HORIZONTAL);
                    rowContainerHolder.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    
                    for (int c = 0; c < column; c++) {
                        int realIndexForColumn = realIndexForRow + c;
    
                        if (realIndexForColumn>= groupDataLength) {
                            break;
                        }
                        // The icon JSON captured here is the one sent when this tile is tapped.
                        final JSONObject iconItem = groupData.getJSONObject(realIndexForColumn);
            
                        View iconContainerRootView = activity.getLayoutInflater().inflate(R.layout.sub_activity_front_brand_icon, rowContainerHolder, false);
        
                        iconContainerRootView.setPadding(containerItemPadding, containerItemPadding, containerItemPadding, containerItemPadding);
    
                        // Icon images use the key image rather than image_url, and the name
                        // argument imagesicon; the path is prefixed with url_resource like the
                        // others.
                        String itemFinalImageURL = global_setting + Json.getJsonString(iconItem, "image");
                        ImageView iconImage = iconContainerRootView.findViewById(R.id.imageview_image);
                        Image.getImageLocalOrServer(
                            activity,
                            itemFinalImageURL,
                            iconImage,
                            false,
                            "imagesicon",
                            iconWidth,
                            iconHeight,
                            false,
                            new Http.AfterDownloadImage() {
                                @Override
                                public void afterDownload(Bitmap bitmap) {
            
                                }
                            }
                        );
                        iconImage.getLayoutParams().width = iconWidth;
                        iconImage.getLayoutParams().height = iconHeight;
    
                        Log.wtf(TAG, "Scale Type (GetIcons): " + itemScaleType);
                        if (!itemScaleType.equals("")) {
                            com.miritix.ecommerce.utilities.view.ImageView.setScaleType(iconImage, itemScaleType);
                        }
        
                        TextView iconText = iconContainerRootView.findViewById(R.id.textview_text);
                        String iconTextStr = Json.getJsonString(iconItem, "name");
                        if (!iconTextStr.equals("") && !itemTextMode.equals("title_hide")) {
                            iconText.setText(iconTextStr);
                            if (!fontItemTitleColour.equals("")) {
                                iconText.setTextColor(Other.setColourFromHexString(fontItemTitleColour));
                            }
                            if (fontItemTitleSize > 0) {
                                iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontItemTitleSize);
                            }
                            iconText.setVisibility(View.VISIBLE);
                        } else {
                            iconText.setVisibility(View.GONE);
                        }
        
                        /**
                         * Icon Container Click
                         */
                        iconContainerRootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The "url" action leaves it to the caller to read the target from
                                // the icon JSON.
                                actions.OnItemPressed("url", design, iconItem);
                            }
                        });
                        rowContainerHolder.addView(iconContainerRootView);
                    }
                    parent.addView(rowContainerHolder);
                }
            }
        }
        return parent;
    }
    
    /**
     * Renders category tiles in rows, like the brand grid, with the category tile layout. When
     * sizing comes from item_width the default is activity_front_icon_width rather than the
     * product width, and item_width must be an integer string here. Each tap reports "item" with
     * the category JSON.
     */
    public static View getCategoryView(
        final AppBaseActivity activity,
        final JSONObject design,
        final LinearLayout parent,
        final JSONObject items,
        final Front.FrontDesignActions actions
    ) throws JSONException {
        parent.removeAllViews();
        // Logs the raw design and items before anything is checked, which also covers inputs that
        // render nothing.
        Log.wtf(TAG, "Pre getcategoryview:\n" + design + "\n" + items);
        if (Json.validateJsonObject(items, "data")) {
            final JSONArray groupData = items.getJSONArray("data");
            int groupDataLength = groupData.length();
            final String other = Json.getJsonString(design, "other");
            JSONObject other_parse;
            try {
                other_parse = new JSONObject(other);
            } catch (JSONException e) {
                other_parse = new JSONObject();
            }
            final String colour = Json.getJsonString(design, "colour");
            JSONObject colour_parse;
            try {
                colour_parse = new JSONObject(colour);
            } catch (JSONException e) {
                colour_parse = new JSONObject();
            }
            String design_code = Json.getJsonString(design, "design_code");
            if (design_code.equals("0")) {
                if (groupDataLength > 0) {
                    parent.setOrientation(LinearLayout.VERTICAL);
                    
                    String global_setting;
                    try {
                        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
                        global_setting = appSharedPreferences.get("global_setting", "{}");
                        JSONObject finalSetting = new JSONObject(global_setting);
                        global_setting = Json.getJsonString(finalSetting, "url_resource");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        global_setting = "";
                    }
                    int screenWidth = Screen.getScreenWidthPx(activity);
                    
                    int containerItemPadding = 0;
                    String containerItemPaddingStr = Json.getJsonString(other_parse, "item_padding");
                    if (!containerItemPaddingStr.equals("")) {
                        try {
                            containerItemPadding = Integer.parseInt(containerItemPaddingStr);
                            containerItemPadding = Other.dp_to_px(activity, containerItemPadding);
                        } catch (NumberFormatException e) {
                            containerItemPadding = 0;
                        }
                    }
                    if (containerItemPadding == 0) {
                        containerItemPadding = activity.getResources().getDimensionPixelSize(R.dimen.padding_small);
                    }
                    
                    
                    int column = 0;
                    String columnStr = Json.getJsonString(design, "column");
                    try {
                        column = (int) Double.parseDouble(columnStr);
                    } catch (NumberFormatException nfe) {
                        column = 0;
                    }
                    
                    int iconWidth, iconHeight = 0;
                    if (column == 0) {
                        int containerItemWidthTemp = 0;
                        String containerItemWidthTempStr = Json.getJsonString(other_parse, "item_width");
                        if (!containerItemWidthTempStr.equals("")) {
                            try {
                                // Integer.parseInt here means "80.5" fails and the default icon
                                // width is used, while item_height below is still parsed as a
                                // double.
                                containerItemWidthTemp = Integer.parseInt(containerItemWidthTempStr);
                            } catch (NumberFormatException e) {
                                containerItemWidthTemp = 0;
                            }
                        }
                        if (containerItemWidthTemp == 0) {
                            containerItemWidthTemp = activity.getResources().getInteger(R.integer.activity_front_icon_width);
                        }
                        iconWidth = Other.dp_to_px(activity, containerItemWidthTemp);
                        
                        column = (screenWidth - (containerItemPadding * 2))/(iconWidth + (containerItemPadding * 2));
                        String containerItemHeightStr = Json.getJsonString(other_parse, "item_height");
                        if (!containerItemHeightStr.equals("")) {
                            try {
                                iconHeight = (int) Double.parseDouble(containerItemHeightStr);
                                iconHeight = Other.dp_to_px(activity, iconHeight);
                            } catch (NumberFormatException e) {
                                iconHeight = 0;
                            }
                        }
                        if (iconHeight == 0) {
                            iconHeight = iconWidth;
                        }
                    } else {
                        // For example, 3 columns on a 1080 px screen with 8 px padding give 1080 /
                        // 3 - 16 = 344 px square icons.
                        iconWidth = (screenWidth/column) - (containerItemPadding * 2);
                        iconHeight = iconWidth;
                    }
                    int row = 0;
                    String rowStr = Json.getJsonString(design, "row");
                    try {
                        row = (int) Double.parseDouble(rowStr);
                    } catch (NumberFormatException nfe) {
                        row = 0;
                    }
                    if (row == 0) {
                        row = activity.getResources().getInteger(R.integer.activity_front_item_rows);
                    }
    
                    Log.wtf(
                        TAG,
                        "Post getCategories: " + screenWidth + ", " +
                            (screenWidth - (containerItemPadding * 2)) + ", " +
                            iconWidth + ", " +
                            (iconWidth + (containerItemPadding * 2)) + ", " +
                            containerItemPadding + ", " +
                            iconWidth + ", " +
                            iconHeight + ", " +
                            column + ", " +
                            groupDataLength + ", " +
                            row
                    );
                    Log.wtf(TAG, "Post getCategories data: " + groupData);
                    
                    String itemScaleType = Json.getJsonString(other_parse, "item_scale_type");
                    String itemTextMode = Json.getJsonString(other_parse, "item_text_mode");
    
                    String fontItemTitleColour =  Json.getJsonString(colour_parse, "font_item_title");
                    float fontItemTitleSize = 0;
                    String fontItemTitleSizeStr = Json.getJsonString(other_parse, "font_item_title_size");
                    if (!fontItemTitleSizeStr.equals("")) {
                        try {
                            fontItemTitleSize = Float.parseFloat(fontItemTitleSizeStr);
                        } catch (NumberFormatException nfe) {
                            fontItemTitleSize = 0;
                        }
                    }
                    
                    for (int r = 0; r < row; r++) {
                        // Logs each row index against the row cap while the grid is built.
                        Log.wtf(TAG, "Getcategoryview process: " + r + ", " + row);
                        int realIndexForRow = r *column;
                        if (realIndexForRow>= groupDataLength) {
                            break;
                        }
                        
                        LinearLayout rowContainerHolder = new LinearLayout(activity);
                        rowContainerHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        rowContainerHolder.setOrientation(LinearLayout.HORIZONTAL);
                        // Baseline alignment is off, so the row does not shift tiles up or down to
                        // line up the text baselines of their names; tiles stay aligned at the top
                        // whatever their name length.
                        rowContainerHolder.setBaselineAligned(false);
                        rowContainerHolder.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        
                        for (int c = 0; c < column; c++) {
                            int realIndexForColumn = realIndexForRow + c;
                            
                            if (realIndexForColumn>= groupDataLength) {
                                break;
                            }
                            final JSONObject category = groupData.getJSONObject(realIndexForColumn);
                            
                            View categoryContainerRootView = activity.getLayoutInflater().inflate(R.layout.sub_activity_front_category_icon, rowContainerHolder, false);
                            
                            categoryContainerRootView.setPadding(containerItemPadding, containerItemPadding, containerItemPadding, containerItemPadding);
                            
                            // Category images use image_url and the name argument imagescategory,
                            // at the computed icon size.
                            String itemFinalImageURL = global_setting + Json.getJsonString(category, "image_url");
                            ImageView categoryImage = categoryContainerRootView.findViewById(R.id.imageview_image);
                            Image.getImageLocalOrServer(
                                activity,
                                itemFinalImageURL,
                                categoryImage,
                                false,
                                "imagescategory",
                                iconWidth,
                                iconHeight,
                                false,
                                new Http.AfterDownloadImage() {
                                    @Override
                                    public void afterDownload(Bitmap bitmap) {
                                    
                                    }
                                }
                            );
                            categoryImage.getLayoutParams().width = iconWidth;
                            categoryImage.getLayoutParams().height = iconHeight;
    
                            Log.wtf(TAG, "Scale Type (GetCategories): " + itemScaleType + ", " + categoryImage + ", " + itemFinalImageURL);
                            if (!itemScaleType.equals("")) {
                                com.miritix.ecommerce.utilities.view.ImageView.setScaleType(categoryImage, itemScaleType);
                            }
                            
                            TextView categoryText = categoryContainerRootView.findViewById(R.id.textview_text);
                            String categoryTextStr = Json.getJsonString(category, "name");
                            if (!categoryTextStr.equals("") && !itemTextMode.equals("title_hide")) {
                                categoryText.setText(categoryTextStr);
                                if (!fontItemTitleColour.equals("")) {
                                    categoryText.setTextColor(Other.setColourFromHexString(fontItemTitleColour));
                                }
                                if (fontItemTitleSize > 0) {
                                    categoryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontItemTitleSize);
                                }
                                categoryText.setVisibility(View.VISIBLE);
                            } else {
                                categoryText.setVisibility(View.GONE);
                            }
                            
                            /**
                             * Category Container Click
                             */
                            categoryContainerRootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A tap sends the category JSON, whose fields the caller uses
                                    // to open that category.
                                    actions.OnItemPressed("item", design, category);
                                }
                            });
                            rowContainerHolder.addView(categoryContainerRootView);
                        }
                        parent.addView(rowContainerHolder);
                    }
                }
            }
        }
        return parent;
    }
    
    /**
     * Returns the top-level entries of a flat category list: those with an empty parent, and those
     * whose parent id matches no id in the list. For example, ids 1 with parent "", 2 with parent
     * "1", and 3 with parent "9" give 1 and 3. The input order is kept, and each check scans the
     * whole list, so the cost grows with the square of its length.
     */
    public static JSONArray getCategoryMultiRootItems(JSONArray items) throws JSONException {
        JSONArray rootItems;
        rootItems = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String itemParent = Json.getJsonString(item, "parent");
            if (!itemParent.equals("")) {
                boolean hasParent = false;
                for (int j = 0; j < items.length(); j++) {
                    JSONObject otherItem = items.getJSONObject(j);
                    String itemParentID = Json.getJsonString(otherItem, "id");
                    if (itemParent.equals(itemParentID)) {
                        hasParent = true;
                        break;
                    }
                }
                if (!hasParent) {
                    rootItems.put(item);
                }
            } else {
                rootItems.put(item);
            }
        }
        return rootItems;
    }
    
    /**
     * Returns the direct children of ref, in list order: entries whose parent equals ref's id
     * exactly. Grandchildren are not included; they are looked up when a child is opened.
     */
    public static JSONArray getCategoryMultiChildItems(JSONObject ref, JSONArray items) throws JSONException {
        JSONArray childItems;
        childItems = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String itemParent = Json.getJsonString(item, "parent");
            String refId = Json.getJsonString(ref, "id");
            if (refId.equals(itemParent)) {
                childItems.put(item);
            }
        }
        return childItems;
    }
    
    /**
     * Renders expandable categories. Only root entries are drawn at first, and a tap on one with
     * children shows them beneath its row, level by level. All sizing is worked out here once and
     * passed to setCategoryChildView, which is the call that clears parent, so nothing is cleared
     * when data is absent or the design code is not "0".
     */
    @SuppressWarnings("ConstantConditions")
    public static View getCategoryMultiView(
        final AppBaseActivity activity,
        final JSONObject design,
        final LinearLayout parent,
        final JSONObject items,
        final Front.FrontDesignActions actions
    ) throws JSONException {
        if (Json.validateJsonObject(items, "data")) {
            final JSONArray groupRootData = items.getJSONArray("data");
            // groupRootData keeps every category so children can be found later; groupData is the
            // root subset drawn first.
            final JSONArray groupData = getCategoryMultiRootItems(groupRootData);
            final String other = Json.getJsonString(design, "other");
            JSONObject other_parse;
            try {
                other_parse = new JSONObject(other);
            } catch (JSONException e) {
                other_parse = new JSONObject();
            }
            final String colour = Json.getJsonString(design, "colour");
            JSONObject colour_parse;
            try {
                colour_parse = new JSONObject(colour);
            } catch (JSONException e) {
                colour_parse = new JSONObject();
            }
            String design_code = Json.getJsonString(design, "design_code");
            if (design_code.equals("0")) {
                int groupDataLength = groupData.length();
                if (groupDataLength > 0) {
                    String global_setting;
                    try {
                        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
                        global_setting = appSharedPreferences.get("global_setting", "{}");
                        JSONObject finalSetting = new JSONObject(global_setting);
                        global_setting = Json.getJsonString(finalSetting, "url_resource");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        global_setting = "";
                    }
                    int screenWidth = Screen.getScreenWidthPx(activity);
                    
                    int containerItemPadding = 0;
                    String containerItemPaddingStr = Json.getJsonString(other_parse, "item_padding");
                    if (!containerItemPaddingStr.equals("")) {
                        try {
                            containerItemPadding = Integer.parseInt(containerItemPaddingStr);
                            containerItemPadding = Other.dp_to_px(activity, containerItemPadding);
                        } catch (NumberFormatException e) {
                            containerItemPadding = 0;
                        }
                    }
                    if (containerItemPadding == 0) {
                        containerItemPadding = activity.getResources().getDimensionPixelSize(R.dimen.padding_small);
                    }
                    
                    
                    int column = 0;
                    String columnStr = Json.getJsonString(design, "column");
                    try {
                        column = (int) Double.parseDouble(columnStr);
                    } catch (NumberFormatException nfe) {
                        column = 0;
                    }
                    
                    // Sizing matches getCategoryView, including the activity_front_icon_width
                    // default and the integer-only item_width.
                    int iconWidth, iconHeight = 0;
                    if (column == 0) {
                        int containerItemWidthTemp = 0;
                        String containerItemWidthTempStr = Json.getJsonString(other_parse, "item_width");
                        if (!containerItemWidthTempStr.equals("")) {
                            try {
                                containerItemWidthTemp = Integer.parseInt(containerItemWidthTempStr);
                            } catch (NumberFormatException e) {
                                containerItemWidthTemp = 0;
                            }
                        }
                        if (containerItemWidthTemp == 0) {
                            containerItemWidthTemp = activity.getResources().getInteger(R.integer.activity_front_icon_width);
                        }
                        iconWidth = Other.dp_to_px(activity, containerItemWidthTemp);
                        
                        column = (screenWidth - (containerItemPadding * 2))/(iconWidth + (containerItemPadding * 2));
                        String containerItemHeightStr = Json.getJsonString(other_parse, "item_height");
                        if (!containerItemHeightStr.equals("")) {
                            try {
                                iconHeight = (int) Double.parseDouble(containerItemHeightStr);
                                iconHeight = Other.dp_to_px(activity, iconHeight);
                            } catch (NumberFormatException e) {
                                iconHeight = 0;
                            }
                        }
                        if (iconHeight == 0) {
                            iconHeight = iconWidth;
                        }
                    } else {
                        iconWidth = (screenWidth/column) - (containerItemPadding * 2);
                        iconHeight = iconWidth;
                    }
                    int row = 0;
                    String rowStr = Json.getJsonString(design, "row");
                    try {
                        row = (int) Double.parseDouble(rowStr);
                    } catch (NumberFormatException nfe) {
                        row = 0;
                    }
                    if (row == 0) {
                        row = activity.getResources().getInteger(R.integer.activity_front_item_rows);
                    }
                    
                    Log.wtf(
                        TAG,
                        "Post getMultiCategories: " + screenWidth + ", " +
                            (screenWidth - (containerItemPadding * 2)) + ", " +
                            iconWidth + ", " +
                            (iconWidth + (containerItemPadding * 2)) + ", " +
                            containerItemPadding + ", " +
                            iconWidth + ", " +
                            column + ", " +
                            groupDataLength
                    );
                    Log.wtf(TAG, "Post getMultiCategories data: " + groupRootData);
                    // Both the full list and the root subset are handed over, with the columns,
                    // rows, padding and icon size that every nested level reuses.
                    setCategoryChildView(
                        activity,
                        parent,
                        design,
                        other_parse,
                        colour_parse,
                        groupRootData,
                        groupData,
                        groupDataLength,
                        column,
                        row,
                        containerItemPadding,
                        iconWidth,
                        iconHeight,
                        global_setting,
                        actions
                    );
                }
            }
        }
        return parent;
    }
    
    /**
     * Draws one level of the category tree into parent, and is called again for each level that is
     * opened. Each row is a vertical holder containing a horizontal icon row and, below it, an
     * initially empty child container, so opened children appear directly under the row holding
     * their parent. The same column and row limits apply at every level, so a level shows at most
     * row times column entries.
     */
    public static void setCategoryChildView(
        final AppBaseActivity activity,
        final LinearLayout parent,
        final JSONObject design,
        final JSONObject other,
        final JSONObject colour,
        final JSONArray allItems,
        final JSONArray groupData,
        final int groupDataLength,
        final int column,
        final int row,
        final int containerItemPadding,
        final int iconWidth,
        final int iconHeight,
        final String global_setting,
        final Front.FrontDesignActions actions
    ) throws JSONException {
        // Clearing here is what swaps one open child level for another when a different category
        // in the same row is opened, because the recursive call targets that row's child
        // container.
        parent.removeAllViews();
        parent.setOrientation(LinearLayout.VERTICAL);
        final String itemScaleType = Json.getJsonString(other, "item_scale_type");
        final String itemTextMode = Json.getJsonString(other, "item_text_mode");
        
        final String fontItemTitleColour =  Json.getJsonString(colour, "font_item_title");
        // item_selected is the hex colour for the opened category's tile; without it,
        // transparentdark is used.
        final String itemSelected =  Json.getJsonString(colour, "item_selected");
        float fontItemTitleSize = 0;
        String fontItemTitleSizeStr = Json.getJsonString(other, "font_item_title_size");
        if (!fontItemTitleSizeStr.equals("")) {
            try {
                fontItemTitleSize = Float.parseFloat(fontItemTitleSizeStr);
            } catch (NumberFormatException nfe) {
                fontItemTitleSize = 0;
            }
        }
        
        // Row and column indexing is the same as in the flat grids: cell index r times column plus
        // c, stopping at the end of this level's list.
        for (int r = 0; r < row; r++) {
            int realIndexForRow = r *column;
            if (realIndexForRow>= groupDataLength) {
                break;
            }
            
            LinearLayout rowContainerHolder = new LinearLayout(activity);
            rowContainerHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowContainerHolder.setOrientation(LinearLayout.VERTICAL);
            
            LinearLayout itemRowContainerHolder = new LinearLayout(activity);
            itemRowContainerHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemRowContainerHolder.setOrientation(LinearLayout.HORIZONTAL);
            itemRowContainerHolder.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            
            LinearLayout childContainerHolder = new LinearLayout(activity);
            childContainerHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            childContainerHolder.setOrientation(LinearLayout.VERTICAL);
            // The child container starts transparent and empty; its content comes only from a
            // recursive call made on a tap.
            childContainerHolder.setBackgroundColor(ContextCompat.getColor(activity,R.color.transparent));
            
            // The icon row is added before the child container, which is what puts children below
            // their parent's row.
            rowContainerHolder.addView(itemRowContainerHolder);
            rowContainerHolder.addView(childContainerHolder);
            
            for (int c = 0; c < column; c++) {
                int realIndexForColumn = realIndexForRow + c;
                
                if (realIndexForColumn>= groupDataLength) {
                    break;
                }
                final JSONObject category = groupData.getJSONObject(realIndexForColumn);
                
                View categoryContainerRootView = activity.getLayoutInflater().inflate(R.layout.sub_activity_front_category_icon, itemRowContainerHolder, false);
                
                categoryContainerRootView.setPadding(containerItemPadding, containerItemPadding, containerItemPadding, containerItemPadding);
                
                String itemFinalImageURL = global_setting + Json.getJsonString(category, "image_url");
                ImageView categoryImage = categoryContainerRootView.findViewById(R.id.imageview_image);
                Image.getImageLocalOrServer(
                    activity,
                    itemFinalImageURL,
                    categoryImage,
                    false,
                    "imagescategory",
                    iconWidth,
                    iconHeight,
                    false,
                    new Http.AfterDownloadImage() {
                        @Override
                        public void afterDownload(Bitmap bitmap) {
                        
                        }
                    }
                );
                categoryImage.getLayoutParams().width = iconWidth;
                categoryImage.getLayoutParams().height = iconHeight;
    
                if (!itemScaleType.equals("")) {
                    com.miritix.ecommerce.utilities.view.ImageView.setScaleType(categoryImage, itemScaleType);
                }
                
                TextView categoryText = categoryContainerRootView.findViewById(R.id.textview_text);
                String categoryTextStr = Json.getJsonString(category, "name");
                if (!categoryTextStr.equals("") && !itemTextMode.equals("title_hide")) {
                    categoryText.setText(categoryTextStr);
                    if (!fontItemTitleColour.equals("")) {
                        categoryText.setTextColor(Other.setColourFromHexString(fontItemTitleColour));
                    }
                    if (fontItemTitleSize > 0) {
                        categoryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontItemTitleSize);
                    }
                    categoryText.setVisibility(View.VISIBLE);
                } else {
                    categoryText.setVisibility(View.GONE);
                }
                
                /**
                 * Category Container Click: toggles the child categories or opens the category
                 */
                categoryContainerRootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Open state is stored on the category JSON itself under child_open, so it
                        // lives in the shared data rather than in the view. Tapping an open
                        // category removes the flag and clears both its child container and its
                        // highlight. Otherwise every category at this level loses the flag and
                        // this one gains it; if it has children, the row's tiles are
                        // un-highlighted, this tile is highlighted and the children are drawn into
                        // this row's child container, and a category without children is reported
                        // as "item".
                        try {
                            String categoryIsParent = Json.getJsonString(category, "child_open");
                            if (categoryIsParent.equals("true")) {
                                category.remove("child_open");
                                childContainerHolder.removeAllViews();
                                categoryContainerRootView.setBackgroundColor(ContextCompat.getColor(activity,R.color.transparent));
                                
                            } else {
                                for (int i = 0; i < groupData.length(); i++) {
                                    JSONObject groupItem = groupData.getJSONObject(i);
                                    groupItem.remove("child_open");
                                }
                                category.put("child_open","true");
                                JSONArray childItems = getCategoryMultiChildItems(category, allItems);
                                if (childItems.length() > 0) {
                                    int childItemsLength = childItems.length();
                                    // Only the tiles in this tile's own row are reset, because the
                                    // highlight marks which tile in the row owns the child
                                    // container beneath it.
                                    for (int i = 0; i < itemRowContainerHolder.getChildCount(); i++) {
                                        View categoryViewInRow = itemRowContainerHolder.getChildAt(i);
                                        categoryViewInRow.setBackgroundColor(ContextCompat.getColor(activity,R.color.transparent));
                                    }
                                    if (!itemSelected.equals("")) {
                                        categoryContainerRootView.setBackgroundColor(Other.setColourFromHexString(itemSelected));
                                    } else {
                                        categoryContainerRootView.setBackgroundColor(ContextCompat.getColor(activity,R.color.transparentdark));
                                    }
                                    // The recursive call passes the same shared allItems, so
                                    // deeper children are found in the full list, and the same
                                    // sizes, so nested levels look like the root level.
                                    setCategoryChildView(
                                        activity,
                                        childContainerHolder,
                                        design,
                                        other,
                                        colour,
                                        allItems,
                                        childItems,
                                        childItemsLength,
                                        column,
                                        row,
                                        containerItemPadding,
                                        iconWidth,
                                        iconHeight,
                                        global_setting,
                                        actions
                                    );
                                } else {
                                    actions.OnItemPressed("item", design, category);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The tile joins the icon row only after its tap handler is set, and the finished
                // row holder goes into parent after its last tile.
                itemRowContainerHolder.addView(categoryContainerRootView);
            }
            parent.addView(rowContainerHolder);
        }
    }
    
    /**
     * Builds the main screen frame from activity_front_container_1: a drawer layout with a
     * navigation drawer, a toolbar, a header and menu in the drawer, cart, notification and
     * url_whatsapp link icons, and a title. Child designs from design.childs go to
     * actions.postInitDesign with the new root view, so the caller can fill the body. It also
     * installs the toolbar as the activity's support action bar, which changes the activity, not
     * just parent.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static View getContainerView(
        final AppBaseActivity activity,
        final JSONObject design,
        final LinearLayout parent,
        final Front.FrontDesignActions actions
    ) throws JSONException {
        parent.removeAllViews();
        final String design_code = Json.getJsonString(design, "design_code");
        if (design_code.equals("0")) {
            // view_price, url_whatsapp and url_resource all come from one parse of the stored
            // global_setting. If it is malformed, viewPrice and the link stay empty, which shows
            // the cart and hides the link icon, and the resource prefix is empty.
            String viewPrice = "";
            String applicationWhatsAppLink = "";
            String global_setting;
            try {
                AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
                String setting = appSharedPreferences.get("global_setting", "{}");
                JSONObject finalSetting = new JSONObject(setting);
                viewPrice = Json.getJsonString(finalSetting, "view_price");
                applicationWhatsAppLink = Json.getJsonString(finalSetting, "url_whatsapp");
                global_setting = Json.getJsonString(finalSetting, "url_resource");
            } catch (JSONException e) {
                e.printStackTrace();
                global_setting = "";
            }
            final String finalGlobal_setting = global_setting;
    
            String other = Json.getJsonString(design, "other");
            JSONObject other_parse;
            try {
                other_parse = new JSONObject(other);
            } catch (JSONException e) {
                other_parse = new JSONObject();
            }
            final String colour = Json.getJsonString(design, "colour");
            JSONObject colour_parse;
            try {
                colour_parse = new JSONObject(colour);
            } catch (JSONException e) {
                colour_parse = new JSONObject();
            }
            
            View rootView = activity.getLayoutInflater().inflate(R.layout.activity_front_container_1, parent, false);
    
            final DrawerLayout navigationDrawerContainer = rootView.findViewById(R.id.container);
            
            final LinearLayout containerFrontMainScroll = rootView.findViewById(R.id.container_front_main_scroll);
            // A design.link of "main" hides the parent of container_front_main_scroll and shows
            // container_front_main; any other value shows the scrolling one. The caller fills
            // whichever is shown through postInitDesign.
            String frontLayout = Json.getJsonString(design, "link");
            if (frontLayout.equals("main")) {
                ((View)containerFrontMainScroll.getParent()).setVisibility(View.GONE);
                LinearLayout containerFrontMain = rootView.findViewById(R.id.container_front_main);
                containerFrontMain.setVisibility(View.VISIBLE);
            } else {
                ((View)containerFrontMainScroll.getParent()).setVisibility(View.VISIBLE);
            }
            
            // Colours for the root, drawer and toolbar come from design.colour and apply only when
            // set.
            String containerMainColour = Json.getJsonString(colour_parse, "container_main");
            if (!containerMainColour.equals("")) {
                rootView.setBackgroundColor(Other.setColourFromHexString(containerMainColour));
            }
            
            NavigationView finalNavigationDrawer = rootView.findViewById(R.id.navigation);
            String navigationColour = Json.getJsonString(colour_parse, "container_navigation");
            if (!navigationColour.equals("")) {
                finalNavigationDrawer.setBackgroundColor(Other.setColourFromHexString(navigationColour));
            }
            
            Toolbar mToolbar = rootView.findViewById(R.id.toolbar);
            // setSupportActionBar must come before getSupportActionBar, which returns the action
            // bar built from this toolbar. The home button is enabled but the up arrow is not
            // shown, until a custom home icon is loaded.
            activity.setSupportActionBar(mToolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            activity.getSupportActionBar().setHomeButtonEnabled(true);
            String toolbarColour = Json.getJsonString(colour_parse, "container_toolbar");
            if (!toolbarColour.equals("")) {
                mToolbar.setBackgroundColor(Other.setColourFromHexString(toolbarColour));
            }
    
            // The toggle ties the toolbar's navigation button to the drawer, and syncState draws
            // its indicator to match the drawer's current open or closed state. app_name is passed
            // as both accessibility description strings.
            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(activity, navigationDrawerContainer, mToolbar, R.string.app_name , R.string.app_name );
            actionBarDrawerToggle.syncState();

            final JSONObject finalOther = other_parse;
            // A custom home icon is loaded with no target view, so only the callback uses it: the
            // bitmap is scaled to icon_width_toolbar_bar by icon_height_toolbar_bar in dp, each
            // defaulting to the bitmap's own size, and set as the up indicator with up display
            // turned on. For example, a 96 by 96 bitmap with only icon_height_toolbar_bar "24"
            // keeps its 96 px width and gets the pixel height of 24 dp. A null bitmap changes
            // nothing.
            String home_icon = Json.getJsonString(other_parse, "icon_toolbar_bar");
            if (!home_icon.equals("")) {
                final String imageURL = finalGlobal_setting + home_icon;
                Http.AfterDownloadImage afterDownloadHomeIcon = new Http.AfterDownloadImage() {
                    @Override
                    public void afterDownload(Bitmap bitmap) {
                        if (bitmap != null) {
                            Drawable home_icon = null;
                            int iconHeight = bitmap.getHeight();
                            try {
                                String iconHeightStr = Json.getJsonString(finalOther, "icon_height_toolbar_bar");
                                if (!iconHeightStr.equals("")) {
                                    iconHeight = Integer.parseInt(iconHeightStr);
                                    if (iconHeight > 0) {
                                        iconHeight = Other.dp_to_px(activity, iconHeight);
                                    }
                                }
                            } catch (NumberFormatException | JSONException nfe) {
                                iconHeight = bitmap.getHeight();
                            }
                            
                            int iconWidth = bitmap.getWidth();
                            try {
                                String iconWidthStr = Json.getJsonString(finalOther, "icon_width_toolbar_bar");
                                if (!iconWidthStr.equals("")) {
                                    iconWidth = Integer.parseInt(iconWidthStr);
                                    if (iconWidth > 0) {
                                        iconWidth = Other.dp_to_px(activity, iconWidth);
                                    }
                                }
                            } catch (NumberFormatException | JSONException nfe) {
                                iconWidth = bitmap.getWidth();
                            }
                            // The false argument turns filtering off, so scaling takes the nearest
                            // pixels instead of smoothing them.
                            bitmap = Bitmap.createScaledBitmap(bitmap, iconWidth, iconHeight, false);
                            home_icon = new BitmapDrawable(activity.getResources(), bitmap);
                            
                            activity.getSupportActionBar().setHomeButtonEnabled(true);
                            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            activity.getSupportActionBar().setHomeAsUpIndicator(home_icon);
                        }
                    }
                };
                Image.getImageLocalOrServer(activity,imageURL,null,false,"imagesfrontdesignsubcontainer",0,0,false,afterDownloadHomeIcon);
            }
    
            // The drawer's menu container is emptied before the header and menu entries are added,
            // so building again does not duplicate entries.
            LinearLayout containerMenu = finalNavigationDrawer.findViewById(R.id.container_menu);
            containerMenu.removeAllViews();
    
            LinearLayout containerNavigation = finalNavigationDrawer.findViewById(R.id.container_navigation);
    
            // When container_navigation has more than one child, its first child is removed and
            // the later content remains; with one child or none it is left as it is.
            if (containerNavigation.getChildCount() > 1) {
                containerNavigation.removeViewAt(0);
            }
            // The header depends on the stored current_username: a non-empty value inflates the
            // name card header, and an empty one the default header. current_login supplies the
            // name and image_url. Malformed current_login JSON throws before the header is built,
            // so the drawer then has no header.
            try {
                AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
                String currentUsername = appSharedPreferences.get("current_username", "");
                JSONObject currentLogin = new JSONObject(appSharedPreferences.get("current_login", "{}"));
                
                boolean nameCardVisible = false;
                if (!currentUsername.equals("")) {
                    nameCardVisible = true;
                }
                Log.wtf(activity.getClass().getName(), "Visibility:" + nameCardVisible + ", " + currentUsername + ", " + currentLogin);
                
                View navigationHeader;
                if (nameCardVisible) {
                    navigationHeader = activity.getLayoutInflater().inflate(R.layout.activity_front_navigation_header,null);
                } else {
                    navigationHeader = activity.getLayoutInflater().inflate(R.layout.activity_front_navigation_header_default,null);
                }
                if (navigationHeader != null) {
                    ImageView profileImage = navigationHeader.findViewById(R.id.imageview_image);
                    TextView profileName = navigationHeader.findViewById(R.id.textview_name);
                    if (profileName != null) {
                        String finalProfileName = Json.getJsonString(currentLogin, "name");
                        // An empty stored name keeps the layout's placeholder text.
                        if (!finalProfileName.equals("")) {
                            profileName.setText(finalProfileName);
                        }
                        /**
                         * Navigation Header Font Size
                         */
                        String value = Json.getJsonString(finalOther, "font_navigation_head_size");
                        if (!value.equals("")) {
                            float newValue = 0;
                            try {
                                newValue = Float.parseFloat(value);
                            } catch (NumberFormatException e) {
                                newValue = 0;
                            }
                            if (newValue > 0) {
                                profileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, newValue);
                            }
                        }
                    }
    
                    if (profileImage != null) {
                        String finalProfileImage = Json.getJsonString(currentLogin, "image_url");
                        // The signed-in user's image_url comes first, and icon_navigation_head
                        // from the design is the fallback. With neither, the image keeps its
                        // layout visibility.
                        if (finalProfileImage.equals("")) {
                            finalProfileImage = Json.getJsonString(finalOther, "icon_navigation_head");
                        }
                        if (!finalProfileImage.equals("")) {
                            Image.getImageLocalOrServer(
                                activity,
                                finalGlobal_setting + finalProfileImage,
                                profileImage,
                                false,
                                "imagesfrontdesignsubcontainer",
                                0,
                                0,
                                false,
                                new Http.AfterDownloadImage() {
                                    @Override
                                    public void afterDownload(Bitmap bitmap) {
                    
                                    }
                                }
                            );
                            profileImage.setVisibility(View.VISIBLE);
                        }
                        String scaleType = Json.getJsonString(finalOther, "icon_scaletype_navigation_head");
                        if (!scaleType.equals("")) {
                            com.miritix.ecommerce.utilities.view.ImageView.setScaleType(profileImage, scaleType);
                        }
                        
                        /**
                         * Change the Image Size
                         */
                        String value = Json.getJsonString(finalOther, "icon_height_navigation_head");
                        if (!value.equals("")) {
                            int newValue = 0;
                            try {
                                newValue = Integer.parseInt(value);
                                if (newValue > 0) {
                                    newValue = Other.dp_to_px(activity, newValue);
                                }
                                profileImage.getLayoutParams().height = newValue;
                            } catch (NumberFormatException e) {
                            
                            }
                        }
                        
                        value = Json.getJsonString(finalOther, "icon_width_navigation_head");
                        if (!value.equals("")) {
                            int newValue = 0;
                            try {
                                newValue = Integer.parseInt(value);
                                if (newValue > 0) {
                                    newValue = Other.dp_to_px(activity, newValue);
                                }
                                profileImage.getLayoutParams().width = newValue;
                            } catch (NumberFormatException e) {
                            
                            }
                        }
                    }
                    // The header is added to containerMenu before the menu entries, so it stays
                    // first in the drawer.
                    containerMenu.addView(navigationHeader);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
    
            /**
             * Menu Section
             */
            JSONArray initialMenus = getMenus(activity);
            JSONArray topLevelMenus = getMenuRootItems(initialMenus);
            setMenuChildView(activity, other_parse, colour_parse, topLevelMenus, initialMenus, containerMenu, navigationDrawerContainer, actions);
    
            ImageView mCart = rootView.findViewById(R.id.imageview_cart);
            // view_price is parsed as a double and cut to an integer. "0" hides the cart, while an
            // empty or bad value counts as 1 and shows it. A cart tap reports "cart" with no
            // design or item.
            int viewpriceInt = 1;
            try {
                viewpriceInt = (int) Double.parseDouble(viewPrice);
            } catch (NumberFormatException nfe) {
                viewpriceInt = 1;
            }
            if (viewpriceInt > 0) {
                mCart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actions.OnItemPressed("cart", null, null);
                    }
                });
                mCart.setVisibility(View.VISIBLE);
            } else {
                mCart.setVisibility(View.GONE);
            }
            // The cart image, scale type and size are each optional, and each follows the same dp
            // and raw-value rules as the header image.
            String toolbarCartIcon = Json.getJsonString(finalOther, "icon_toolbar_cart");
            if (!toolbarCartIcon.equals("")) {
                String imageURL = finalGlobal_setting + toolbarCartIcon;
                Image.getImageLocalOrServer(
                    activity,
                    imageURL,
                    mCart,
                    false,
                    "imagesfrontdesignsubcontainer",
                    0,
                    0,
                    false,
                    new Http.AfterDownloadImage() {
                        @Override
                        public void afterDownload(Bitmap bitmap) {
            
                        }
                    }
                );
            }
            String scaleType = Json.getJsonString(finalOther, "icon_scaletype_toolbar_cart");
            if (!scaleType.equals("")) {
                com.miritix.ecommerce.utilities.view.ImageView.setScaleType(mCart, scaleType);
            }
    
            String value = Json.getJsonString(finalOther, "icon_height_toolbar_cart");
            if (!value.equals("")) {
                int newValue = 0;
                try {
                    newValue = Integer.parseInt(value);
                    if (newValue > 0) {
                        newValue = Other.dp_to_px(activity, newValue);
                    }
                    mCart.getLayoutParams().height = newValue;
                } catch (NumberFormatException e) {
                
                }
            }
    
            value = Json.getJsonString(finalOther, "icon_width_toolbar_cart");
            if (!value.equals("")) {
                int newValue = 0;
                try {
                    newValue = Integer.parseInt(value);
                    if (newValue > 0) {
                        newValue = Other.dp_to_px(activity, newValue);
                    }
                    mCart.getLayoutParams().width = newValue;
                } catch (NumberFormatException e) {
                
                }
            }
    
    
            // The notification icon is always tappable and reports "notification" with no design
            // or item; only its image, scale type and size can be configured.
            ImageView mNotification = rootView.findViewById(R.id.imageview_notification);
            mNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actions.OnItemPressed("notification", null, null);
                }
            });
            String toolbarNotificationIcon = Json.getJsonString(finalOther, "icon_toolbar_notification");
            if (!toolbarNotificationIcon.equals("")) {
                String imageURL = finalGlobal_setting + toolbarNotificationIcon;
                Image.getImageLocalOrServer(
                    activity,
                    imageURL,
                    mNotification,
                    false,
                    "imagesfrontdesignsubcontainer",
                    0,
                    0,
                    false,
                    new Http.AfterDownloadImage() {
                        @Override
                        public void afterDownload(Bitmap bitmap) {
            
                        }
                    }
                );
            }
    
            scaleType = Json.getJsonString(finalOther, "icon_scaletype_toolbar_notification");
            if (!scaleType.equals("")) {
                com.miritix.ecommerce.utilities.view.ImageView.setScaleType(mNotification, scaleType);
            }
    
            value = Json.getJsonString(finalOther, "icon_height_toolbar_notification");
            if (!value.equals("")) {
                int newValue = 0;
                try {
                    newValue = Integer.parseInt(value);
                    if (newValue > 0) {
                        newValue = Other.dp_to_px(activity, newValue);
                    }
                    mNotification.getLayoutParams().height = newValue;
                } catch (NumberFormatException e) {
                
                }
            }
    
            value = Json.getJsonString(finalOther, "icon_width_toolbar_notification");
            if (!value.equals("")) {
                int newValue = 0;
                try {
                    newValue = Integer.parseInt(value);
                    if (newValue > 0) {
                        newValue = Other.dp_to_px(activity, newValue);
                    }
                    mNotification.getLayoutParams().width = newValue;
                } catch (NumberFormatException e) {
                
                }
            }
    
    
            // The link icon appears only when url_whatsapp is set. A tap reports "whatsapp" with
            // an object whose link key holds that value. If handling the tap throws
            // ActivityNotFoundException before returning, a toast says the link is invalid and the
            // icon is hidden.
            ImageView mWhatsapp = rootView.findViewById(R.id.imageview_whatsapp_container);
            final String finalApplicationWhatsAppLink = applicationWhatsAppLink;
            if (!applicationWhatsAppLink.equals("")) {
                mWhatsapp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject linkData = new JSONObject();
                            linkData.put("link", finalApplicationWhatsAppLink);
                            actions.OnItemPressed("whatsapp", null, linkData);
                        } catch (JSONException|ActivityNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(activity,R.string.front_dialog_warning_url_whatsapp_invalid_label,Toast.LENGTH_SHORT).show();
                            view.setVisibility(View.GONE);
                        }
                    }
                });
                String application_whatsapp_icon = Json.getJsonString(finalOther, "icon_whatsapp");
                if (!application_whatsapp_icon.equals("")) {
                    String imageURL = finalGlobal_setting + application_whatsapp_icon;
                    Image.getImageLocalOrServer(
                        activity,
                        imageURL,
                        mWhatsapp,
                        false,
                        "imagesfrontdesignsubcontainer",
                        0,
                        0,
                        false,
                        new Http.AfterDownloadImage() {
                            @Override
                            public void afterDownload(Bitmap bitmap) {
                
                            }
                        }
                    );
                }
    
                scaleType = Json.getJsonString(finalOther, "icon_scaletype_whatsapp");
                if (!scaleType.equals("")) {
                    com.miritix.ecommerce.utilities.view.ImageView.setScaleType(mWhatsapp, scaleType);
                }
    
                value = Json.getJsonString(finalOther, "icon_height_whatsapp");
                if (!value.equals("")) {
                    int newValue = 0;
                    try {
                        newValue = Integer.parseInt(value);
                        if (newValue > 0) {
                            newValue = Other.dp_to_px(activity, newValue);
                        }
                        mWhatsapp.getLayoutParams().height = newValue;
                    } catch (NumberFormatException e) {
                    
                    }
                }
    
                value = Json.getJsonString(finalOther, "icon_width_whatsapp");
                if (!value.equals("")) {
                    int newValue = 0;
                    try {
                        newValue = Integer.parseInt(value);
                        if (newValue > 0) {
                            newValue = Other.dp_to_px(activity, newValue);
                        }
                        mWhatsapp.getLayoutParams().width = newValue;
                    } catch (NumberFormatException e) {
                    
                    }
                }
                mWhatsapp.setVisibility(View.VISIBLE);
            } else {
                mWhatsapp.setVisibility(View.GONE);
            }
            
            // The toolbar title is text_toolbar_title, or the string resource when that is empty,
            // with an optional sp size and colour.
            String appName = Json.getJsonString(finalOther,"text_toolbar_title");
            if (appName.equals("")) {
                appName = activity.getString(R.string.front_title_activity_front);
            }
            TextView mName = rootView.findViewById(R.id.textview_title);
            mName.setText(appName);
            /**
             * Toolbar Title Font Size
             */
            value = Json.getJsonString(finalOther, "font_toolbar_title_size");
            if (!value.equals("")) {
                float newValue = 0;
                try {
                    newValue = Float.parseFloat(value);
                } catch (NumberFormatException e) {
                    newValue = 0;
                }
                if (newValue > 0) {
                    mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, newValue);
                }
            }
            String fontToolbarTitleColour = Json.getJsonString(colour_parse, "font_toolbar_title");
            if (!fontToolbarTitleColour.equals("")) {
                mName.setTextColor(Other.setColourFromHexString(fontToolbarTitleColour));
            }
    
            // design.childs is added by parseDesigns. postInitDesign gets the root view before it
            // is attached to parent. Without childs the exception is printed, and the frame is
            // still added with an empty body.
            try {
                JSONArray childs = design.getJSONArray("childs");
                actions.postInitDesign(childs, rootView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            parent.addView(rootView);
        }
        return parent;
    }
    
    /**
     * Builds a tabbed area: a ViewPager with a TabLayout, whose pages are fragments chosen from
     * design.childs by type subcontainer and design_code. Codes 1 and 3 are always added; codes 2,
     * 4 and 5 only when a current_username is stored. A second pass over childs sets tab icons and
     * colours, and relies on the same filter to match each child with its tab position.
     */
    public static View getSubContainerView(
        final AppBaseActivity activity,
        final JSONObject design,
        final LinearLayout parent,
        final Front.FrontDesignActions actions
    ) throws JSONException {
        parent.removeAllViews();
        String design_code = Json.getJsonString(design, "design_code");
        if (design_code.equals("0")) {
            // Inflated with parent for its layout params and attached at the end, after the pager
            // and tabs are set up.
            View rootView = activity.getLayoutInflater().inflate(R.layout.activity_front_subcontainer_1, parent, false);
            ViewPager viewPager = rootView.findViewById(R.id.container_viewpager);
            TabLayout tabLayout = rootView.findViewById(R.id.container_tablayout);
            // Only url_whatsapp and url_resource are read from the stored global_setting here;
            // malformed JSON leaves both empty.
            String applicationWhatsAppLink = "";
            String global_setting;
            try {
                AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
                String setting = appSharedPreferences.get("global_setting", "{}");
                JSONObject finalSetting = new JSONObject(setting);
                applicationWhatsAppLink = Json.getJsonString(finalSetting, "url_whatsapp");
                global_setting = Json.getJsonString(finalSetting, "url_resource");
            } catch (JSONException e) {
                e.printStackTrace();
                global_setting = "";
            }
    
            String other = Json.getJsonString(design, "other");
            JSONObject other_parse;
            try {
                other_parse = new JSONObject(other);
            } catch (JSONException e) {
                other_parse = new JSONObject();
            }
            Log.wtf(TAG, "Got other in subcontainer:\n" + other_parse);
            /**
             * Define Height
             */
            String value = Json.getJsonString(other_parse, "tablayout_height");
            if (!value.equals("")) {
                int newValue = 0;
                try {
                    newValue = Integer.parseInt(value);
                    if (newValue > 0) {
                        newValue = Other.dp_to_px(activity, newValue);
                    }
                    tabLayout.getLayoutParams().height = newValue;
                } catch (NumberFormatException e) {
    
                }
            }
            
            // The link icon is handled as in the main screen frame, but with settings from this
            // design's own other.
            ImageView mWhatsapp = rootView.findViewById(R.id.imageview_whatsapp_subcontainer);
            if (!applicationWhatsAppLink.equals("")) {
                final String finalApplicationWhatsAppLink = applicationWhatsAppLink;
                mWhatsapp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject linkData = new JSONObject();
                            linkData.put("link", finalApplicationWhatsAppLink);
                            actions.OnItemPressed("whatsapp", null, linkData);
                        } catch (JSONException|ActivityNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(activity,R.string.front_dialog_warning_url_whatsapp_invalid_label,Toast.LENGTH_SHORT).show();
                            view.setVisibility(View.GONE);
                        }
                    }
                });
                String application_whatsapp_icon = Json.getJsonString(other_parse, "icon_whatsapp");
                if (!application_whatsapp_icon.equals("")) {
                    String imageURL = global_setting + application_whatsapp_icon;
                    Image.getImageLocalOrServer(
                        activity,
                        imageURL,
                        mWhatsapp,
                        false,
                        "imagesfrontdesignsubcontainer",
                        0,
                        0,
                        false,
                        new Http.AfterDownloadImage() {
                            @Override
                            public void afterDownload(Bitmap bitmap) {
                
                            }
                        }
                    );
                }
    
                String scaleType = Json.getJsonString(other_parse, "icon_scaletype_whatsapp");
                if (!scaleType.equals("")) {
                    com.miritix.ecommerce.utilities.view.ImageView.setScaleType(mWhatsapp, scaleType);
                }
    
                value = Json.getJsonString(other_parse, "icon_height_whatsapp");
                if (!value.equals("")) {
                    int newValue = 0;
                    try {
                        newValue = Integer.parseInt(value);
                        if (newValue > 0) {
                            newValue = Other.dp_to_px(activity, newValue);
                        }
                        mWhatsapp.getLayoutParams().height = newValue;
                    } catch (NumberFormatException e) {
                    
                    }
                }
    
                value = Json.getJsonString(other_parse, "icon_width_whatsapp");
                if (!value.equals("")) {
                    int newValue = 0;
                    try {
                        newValue = Integer.parseInt(value);
                        if (newValue > 0) {
                            newValue = Other.dp_to_px(activity, newValue);
                        }
                        mWhatsapp.getLayoutParams().width = newValue;
                    } catch (NumberFormatException e) {
                    
                    }
                }
                mWhatsapp.setVisibility(View.VISIBLE);
            } else {
                mWhatsapp.setVisibility(View.GONE);
            }
            
    
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page's fragment reach
            // the resumed state; the others stop at started.
            FrontDesign.TabAdapter adapter = new FrontDesign.TabAdapter(activity.getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            
            if (Json.validateJsonObject(design, "childs")) {
                JSONArray childs = design.getJSONArray("childs");
                int childSize = childs.length();
                for (int i = 0; i < childSize; i++) {
                    // Each child's own other is parsed before its type is checked, because the
                    // tab_text setting in it decides the tab title.
                    final JSONObject child = childs.getJSONObject(i);
                    
                    String childTabText;
                    String childOther = Json.getJsonString(child, "other");
                    JSONObject childOther_parse;
                    try {
                        childOther_parse = new JSONObject(childOther);
                    } catch (JSONException e) {
                        childOther_parse = new JSONObject();
                    }
                    // type is compared case-insensitively; children of any other type get no tab.
                    if (Json.getJsonString(child, "type").toLowerCase().equals("subcontainer")) {
                        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
                        final String currentUsername = appSharedPreferences.get("current_username", "");
                        // Code 1: a SubContainer1_1 page. Its own childs go to
                        // actions.postInitDesign once the fragment reports its view, so nested
                        // designs are built when the page's view is ready.
                        if (Json.getJsonString(child, "design_code").equals("1")) {
                            SubContainer1_1 childFragment = SubContainer1_1.newInstance();
                            childFragment.setListener(new SubContainer1_1.FragmentListener() {
                                @Override
                                public void onFragmentPostInit(View fragmentView) {
                                    try {
                                        JSONArray childs = child.getJSONArray("childs");
                                        actions.postInitDesign(childs,fragmentView);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            childTabText = Json.getJsonString(childOther_parse, "tab_text");
                            String title = null;
                            // A tab_text that is empty or "show" uses the child's title. Any other
                            // value passes null, so the tab has no text.
                            if (childTabText.equals("") || childTabText.equals("show")) {
                                title = Json.getJsonString(child, "title");
                            }
                            adapter.addFragment(childFragment, title);
                        } else if (Json.getJsonString(child, "design_code").equals("2") && !currentUsername.equals("")) {
                            SubContainer1_2 childFragment = SubContainer1_2.newInstance();
                            childFragment.setListener(new SubContainer1_2.FragmentListener() {
                                @Override
                                public void onFragmentPostInit(View fragmentView) {
                                    try {
                                        String link = Json.getJsonString(child, "link");
                                        setSubContainerUserNamecardSubView(activity, link, (LinearLayout) fragmentView);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            childTabText = Json.getJsonString(childOther_parse, "tab_text");
                            String title = null;
                            if (childTabText.equals("") || childTabText.equals("show")) {
                                title = Json.getJsonString(child, "title");
                            }
                            adapter.addFragment(childFragment, title);
                        } else if (Json.getJsonString(child, "design_code").equals("4") && !currentUsername.equals("")) {
                            Profile childFragment = Profile.newInstance();
                            ProfileDesign.DesignProfileActions childFragmentActions = new ProfileDesign.DesignProfileActions(activity,Json.getJsonString(child, "link"));
                            childFragmentActions.setFragmentProfile(childFragment);
                            childFragmentActions.setDesign(child);
                            childFragment.setListener(new Profile.OnFragmentProfileActions() {
                                @Override
                                public void onProfileFragmentPostInit(View view) {
                                    try {
                                        childFragmentActions.initProfileDesign(view);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Countries are requested after the profile design is applied,
                                    // so the first list fills a view that is already set up.
                                    childFragmentActions.getCountries();
                                }
        
                                @Override
                                public void onProfileCountryChanged(String countryID) {
                                    childFragmentActions.getProvinces(countryID);
                                }
        
                                @Override
                                public void onProfileProvinceChanged(String provinceID) {
                                    childFragmentActions.getCities(provinceID);
                                }
        
                                @Override
                                public void onProfileCityChanged(String cityID) {
                                    childFragmentActions.getDistricts(cityID);
                                }
        
                                @Override
                                public void onProfileDistrictChanged(String districtID) {
                                    childFragmentActions.getSubDistricts(districtID);
                                }
        
                                @Override
                                public void onProfileSubDistrictChanged(String subDistrictID) {
                    
                                }
        
                                @Override
                                public void onProfileChangePasswordPressed() {
                                    childFragmentActions.callPasswordActivity();
                                }
        
                                @Override
                                public void onProfileUpdatePressed() {
                                    childFragmentActions.preSubmitProfile();
                                }
        
                                @Override
                                public void onProfileLogoutPressed() {
                                    // Logout is handled by the activity itself, not by
                                    // DesignProfileActions.
                                    activity.logoutProcess(activity);
                                }
                                @Override
                                public void onVoucherPressed() {
                                    childFragmentActions.callVoucherActivity();
                                }
                                @Override
                                public void onCouponPressed() {
                                    childFragmentActions.callCouponsActivity();
                                }
                            });
                            childTabText = Json.getJsonString(childOther_parse, "tab_text");
                            String title = null;
                            if (childTabText.equals("") || childTabText.equals("show")) {
                                title = Json.getJsonString(child, "title");
                            }
                            adapter.addFragment(childFragment, title);
                        } else if (Json.getJsonString(child, "design_code").equals("3")) {
                            SubContainer1_2 childFragment = SubContainer1_2.newInstance();
                            childFragment.setListener(new SubContainer1_2.FragmentListener() {
                                @Override
                                public void onFragmentPostInit(View fragmentView) {
                                    try {
                                        String link = Json.getJsonString(child, "link");
                                        setSubContainerSubView(activity, link, (LinearLayout) fragmentView);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            childTabText = Json.getJsonString(childOther_parse, "tab_text");
                            String title = null;
                            if (childTabText.equals("") || childTabText.equals("show")) {
                                title = Json.getJsonString(child, "title");
                            }
                            adapter.addFragment(childFragment, title);
                        } else if (Json.getJsonString(child, "design_code").equals("5") && !currentUsername.equals("")) {
                            com.miritix.ecommerce.fragments.defaults.transaction.List childFragment = com.miritix.ecommerce.fragments.defaults.transaction.List.newInstance();
                            ProfileDesign.DesignProfileActions childFragmentActions = new ProfileDesign.DesignProfileActions(activity,Json.getJsonString(child, "link"));
                            childFragmentActions.setFragmentTransactionList(childFragment);
                            childFragmentActions.setDesign(child);
                            childFragment.setListener(new com.miritix.ecommerce.fragments.defaults.transaction.List.FragmentTransactionListener() {
                                @Override
                                public void onFragmentTransactionPostInit(View view) {
                                    try {
                                        childFragmentActions.initTransactionListDesign(view);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    childFragmentActions.getSearchProperties();
                                }
    
                                @Override
                                public void onFragmentTransactionAdapterPostBind(ListAdapter.ViewHolder currentView) {
                                    try {
                                        childFragmentActions.initTransactionListElementDesign(currentView);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
    
                                @Override
                                public void onTransactionSelected(Transaction transaction) {
                                    childFragmentActions.callTransactionActivity(transaction);
                                }
    
                                @Override
                                public void onTransactionNextPage() {
                                    childFragmentActions.getTransactions();
                                }
                            });
                            childTabText = Json.getJsonString(childOther_parse, "tab_text");
                            String title = null;
                            if (childTabText.equals("") || childTabText.equals("show")) {
                                title = Json.getJsonString(child, "title");
                            }
                            adapter.addFragment(childFragment, title);
                        }
                    }
                }
                // childSize counts every child, so the limit is at least the number of pages and
                // no page is destroyed while swiping between them.
                viewPager.setOffscreenPageLimit(childSize);
            }
            viewPager.setAdapter(adapter);
            // The page listener is empty; tab colours change through the tab selection listener
            // further down.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
                }
    
                @Override
                public void onPageSelected(int position) {
                
                }
    
                @Override
                public void onPageScrollStateChanged(int state) {
                
                }
            });
            // This must come after setAdapter, because the tabs are created from the adapter's
            // pages and titles and getTabAt below depends on them. The true flag refreshes the
            // tabs when the adapter's data changes.
            tabLayout.setupWithViewPager(viewPager,true);
    
            value = Json.getJsonString(other_parse, "font_tab_size");
            if (!value.equals("")) {
                float tabTextSize = 0;
                try {
                    tabTextSize = Float.parseFloat(value);
                    // A size that cannot be parsed leaves tabTextSize at 0, and the check below then
                    // skips the reflection step.
                    tabTextSize = Other.sp_to_px(activity, tabTextSize);
                    
                } catch (NumberFormatException e) {
                
                }
                if (tabTextSize > 0) {
                    try {
                        // tabTextSize is a private field of TabLayout, set by reflection with a
                        // value already converted to pixels. If TabLayout has no such field, the
                        // error is printed and the tab text keeps its size.
                        Field field = TabLayout.class.getDeclaredField("tabTextSize");
                        field.setAccessible(true);
                        field.set(tabLayout, tabTextSize);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            String colour = Json.getJsonString(design, "colour");
            JSONObject colour_parse;
            try {
                colour_parse = new JSONObject(colour);
            } catch (JSONException e) {
                colour_parse = new JSONObject();
            }
            final JSONObject finalColour_parse = colour_parse;
            // Text colours are applied only when both the default and selected colours exist,
            // since setTabTextColors needs the pair.
            if (Json.validateJsonObject(colour_parse, "font_tab_selected") && Json.validateJsonObject(colour_parse, "font_tab_default")) {
                tabLayout.setTabTextColors(
                    Other.setColourFromHexString(Json.getJsonString(colour_parse, "font_tab_default")),
                    Other.setColourFromHexString(Json.getJsonString(colour_parse, "font_tab_selected"))
                );
            }
            
            // The tab bar background uses container_tab when it is present.
            if (Json.validateJsonObject(colour_parse, "container_tab")) {
                tabLayout.setBackgroundColor(Other.setColourFromHexString(Json.getJsonString(colour_parse, "container_tab")));
                
            }
            
            // Second pass: index counts only the children that got a tab, so the condition below
            // must list the same codes and sign-in rules as the first loop. If the two differ,
            // icons and colours land on the wrong tab, or getTabAt returns null.
            if (Json.validateJsonObject(design, "childs")) {
                JSONArray childs = design.getJSONArray("childs");
                int childSize = childs.length();
                int index = 0;
                for (int i = 0; i < childSize; i++) {
                    JSONObject child = childs.getJSONObject(i);
                    if (Json.getJsonString(child, "type").toLowerCase().equals("subcontainer")) {
                        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
                        final String currentUsername = appSharedPreferences.get("current_username", "");
                        if (Json.getJsonString(child, "design_code").equals("1") || Json.getJsonString(child, "design_code").equals("3") || ((Json.getJsonString(child, "design_code").equals("2") || Json.getJsonString(child, "design_code").equals("4") || Json.getJsonString(child, "design_code").equals("5")) && !currentUsername.equals(""))) {
                            String childOther = Json.getJsonString(child, "other");
                            JSONObject childOther_parse;
                            try {
                                childOther_parse = new JSONObject(childOther);
                            } catch (JSONException e) {
                                childOther_parse = new JSONObject();
                            }
                            // A tab gets its icon and starting background only when the child's
                            // other has an icon. Children without one still move index forward.
                            String customTabIcon = Json.getJsonString(childOther_parse, "icon");
                            if (!customTabIcon.equals("")) {
                                String imageURL = global_setting + customTabIcon;
                                final int finalIndex = index;
    
                                // The icon callback wraps the bitmap in a drawable, sets it on the
                                // tab at finalIndex, and tints it with tab_icon_selected or
                                // tab_icon_default depending on whether that tab is selected when
                                // the download completes.
                                Http.AfterDownloadImage afterDownloadTabIcon = new Http.AfterDownloadImage() {
                                    @Override
                                    public void afterDownload(Bitmap bitmap) {
                
                                        Drawable tabImage = new BitmapDrawable(activity.getResources(), bitmap);
                                        TabLayout.Tab tab = tabLayout.getTabAt(finalIndex);
                                        tab.setIcon(tabImage);
                                        if (tab.getIcon() != null) {
                                            try {
                                                String tabIconColour = "";
                                                if (tab.isSelected()) {
                                                    tabIconColour = Json.getJsonString(finalColour_parse, "tab_icon_selected");
                                                } else {
                                                    tabIconColour = Json.getJsonString(finalColour_parse, "tab_icon_default");
                                                }
                                                if (!tabIconColour.equals("")) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                        tab.getIcon().setColorFilter(new BlendModeColorFilter(Other.setColourFromHexString(tabIconColour), BlendMode.SRC_ATOP));
                                                    } else {
                                                        tab.getIcon().setColorFilter(Other.setColourFromHexString(tabIconColour), PorterDuff.Mode.SRC_ATOP);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                };
                                // The icon is loaded with no target view; only the callback places
                                // it on the tab.
                                Image.getImageLocalOrServer(activity,imageURL,null,false,"imagesfrontdesignsubcontainer",0,0,false,afterDownloadTabIcon);
                                // The background follows the selection at build time; the pager is
                                // then on its first page, so only tab 0 takes tab_selected. Later
                                // changes come from the listener below.
                                TabLayout.Tab tab = tabLayout.getTabAt(index);
                                String tabBackgroundColour = "";
                                if (tab.isSelected()) {
                                    tabBackgroundColour = Json.getJsonString(finalColour_parse, "tab_selected");
                                } else {
                                    tabBackgroundColour = Json.getJsonString(finalColour_parse, "tab_default");
                                }
                                if (!tabBackgroundColour.equals("")) {
                                    tab.view.setBackgroundColor(Other.setColourFromHexString(tabBackgroundColour));
                                }
                            }
                            index++;
                        }
                    }
                }
                // The selection listener is added only when both tab_selected and tab_default
                // exist. On each change it repaints the background and, if the icon has arrived,
                // its tint.
                tabLayout.refreshDrawableState();
                if (Json.validateJsonObject(colour_parse, "tab_selected") && Json.validateJsonObject(colour_parse, "tab_default")) {
                    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            try {
                                String tabBackgroundColour = Json.getJsonString(finalColour_parse, "tab_selected");
                                if (!tabBackgroundColour.equals("")) {
                                    tab.view.setBackgroundColor(Other.setColourFromHexString(tabBackgroundColour));
                                }
    
                                String tabIconColour = Json.getJsonString(finalColour_parse, "tab_icon_selected");
                                if (!tabIconColour.equals("") && tab.getIcon() != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        tab.getIcon().setColorFilter(new BlendModeColorFilter(Other.setColourFromHexString(tabIconColour), BlendMode.SRC_ATOP));
                                    } else {
                                        tab.getIcon().setColorFilter(Other.setColourFromHexString(tabIconColour), PorterDuff.Mode.SRC_ATOP);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
    
                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                            try {
                                String tabBackgroundColour = Json.getJsonString(finalColour_parse, "tab_default");
                                if (!tabBackgroundColour.equals("")) {
                                    tab.view.setBackgroundColor(Other.setColourFromHexString(tabBackgroundColour));
                                }
    
                                String tabIconColour = Json.getJsonString(finalColour_parse, "tab_icon_default");
                                if (!tabIconColour.equals("") && tab.getIcon() != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        tab.getIcon().setColorFilter(new BlendModeColorFilter(Other.setColourFromHexString(tabIconColour), BlendMode.SRC_ATOP));
                                    } else {
                                        tab.getIcon().setColorFilter(Other.setColourFromHexString(tabIconColour), PorterDuff.Mode.SRC_ATOP);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
    
                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                        
                        }
                    });
                }
            }
            // The tabbed area joins parent only after the tabs, colours and listeners are set.
            parent.addView(rootView);
        }
        return parent;
    }
    
    /**
     * Fills a code 2 page. Only the link "membercard" adds content, a view from
     * DesignProfileActions that fills the page; any other link leaves the page empty.
     */
    public static void setSubContainerUserNamecardSubView(final AppBaseActivity activity, String link, LinearLayout subContainer) {
        if (link.equals("membercard")) {
            ProfileDesign.DesignProfileActions membercardFragmentActions = new ProfileDesign.DesignProfileActions(activity,link);
            View containerView = membercardFragmentActions.getContainer();
            containerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            subContainer.addView(containerView);
        }
    }
    
    /**
     * Fills a code 3 page. The links about_us and tnc load a static page into a WebView that fills
     * the page; any other link leaves it empty.
     */
    public static void setSubContainerSubView(final AppBaseActivity activity, String link, LinearLayout subContainer) {
        if (link.equals("about_us") || link.equals("tnc")) {
            DesignStaticActions staticActions = new DesignStaticActions(activity,link);
            View containerView = staticActions.getContainer();
            containerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            subContainer.addView(containerView);
        }
    }
    
    /**
     * Reads navigation menu rows whose form is "serverdata" from the local menu table and turns
     * each into a JSON object with code, id, name, note, form, parent, path and icon. The audit
     * columns are selected but not copied. A JSONException stops the loop and returns the entries
     * built so far.
     */
    public static JSONArray getMenus(AppBaseActivity activity) {
        String[] selectionArgs = new String[1];
        // The form filter goes through a ? placeholder with selectionArgs instead of being written
        // into the query text.
        selectionArgs[0] = "serverdata";
        ArrayList<ContentValues> menus = LocalSQLDatabase.getInstance(activity).loadAllData(
            "menu",
            new String[]{
                "code",
                "id",
                "name",
                "note",
                "form",
                "parent",
                "path",
                "icon",
                "created_user",
                "created_time",
                "modified_user",
                "modified_time"
            },
            " form = ? ",
            selectionArgs,
            "",
            "",
            "",
            ""
        );
        JSONArray initialMenus = new JSONArray();
        
        try {
            for (ContentValues cv : menus) {
                JSONObject menu = new JSONObject();
                menu.put("code", cv.getAsString("code"));
                menu.put("id", cv.getAsString("id"));
                menu.put("name", cv.getAsString("name"));
                menu.put("note", cv.getAsString("note"));
                menu.put("form", cv.getAsString("form"));
                menu.put("parent", cv.getAsString("parent"));
                menu.put("path", cv.getAsString("path"));
                menu.put("icon", cv.getAsString("icon"));
                initialMenus.put(menu);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return initialMenus;
    }
    
    /**
     * Top-level menu entries, by the same rule as getCategoryMultiRootItems: an empty parent, or a
     * parent id that is not in the list.
     */
    public static JSONArray getMenuRootItems(JSONArray items) throws JSONException {
        JSONArray rootItems = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String itemParent = Json.getJsonString(item, "parent");
            if (!itemParent.equals("")) {
                boolean hasParent = false;
                for (int j = 0; j < items.length(); j++) {
                    JSONObject otherItem = items.getJSONObject(j);
                    String itemParentID = Json.getJsonString(otherItem, "id");
                    if (itemParent.equals(itemParentID)) {
                        hasParent = true;
                        break;
                    }
                }
                if (!hasParent) {
                    rootItems.put(item);
                }
            } else {
                rootItems.put(item);
            }
        }
        return rootItems;
    }
    
    /**
     * Direct children of ref, by an exact match of parent to id, in list order.
     */
    public static JSONArray getMenuChildItems(JSONObject ref, JSONArray items) throws JSONException {
        JSONArray childItems = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String itemParent = Json.getJsonString(item, "parent");
            String refId = Json.getJsonString(ref, "id");
            if (refId.equals(itemParent)) {
                childItems.put(item);
            }
        }
        return childItems;
    }
    
    /**
     * Renders menu entries into container and recurses, so each entry's children are built at once
     * into its own container_child. A tap on an entry with a path reports "path" with that path
     * and closes the drawer; an entry without a path shows or hides its children instead.
     */
    public static void setMenuChildView(final AppBaseActivity activity, final JSONObject other, final JSONObject colour, final JSONArray rootItems, final JSONArray allMenus, final LinearLayout container, DrawerLayout navigationDrawerContainer, final Front.FrontDesignActions actions) throws JSONException {
        // url_resource is read again on every call, so once per level of nesting.
        String global_setting;
        try {
            AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
            String setting = appSharedPreferences.get("global_setting", "{}");
            JSONObject finalSetting = new JSONObject(setting);
            global_setting = Json.getJsonString(finalSetting, "url_resource");
        } catch (JSONException e) {
            e.printStackTrace();
            global_setting = "";
        }
        for (int i = 0; i < rootItems.length(); i++) {
            JSONObject item = rootItems.getJSONObject(i);
            // Each entry is inflated against container so it gets container's layout params, and
            // is added at the end of the loop body.
            View rootView = activity.getLayoutInflater().inflate(R.layout.activity_front_navigation_item_temp, container, false);
            /**
             * Set ID and Path
             */
            ((TextView)rootView.findViewById(R.id.textview_temp_id)).setText(Json.getJsonString(item, "id"));
            ((TextView)rootView.findViewById(R.id.textview_temp_path)).setText(Json.getJsonString(item, "path"));
            /**
             * Set Name
             */
            TextView name = rootView.findViewById(R.id.textview_temp_name);
            name.setText(Json.getJsonString(item, "name"));
            /** Display Icon */
            ImageView icon = rootView.findViewById(R.id.imageview_icon);
            // Icons use the name argument imagesfront and pass true as getPictureView does. An
            // entry with no icon hides the image view.
            String image = Json.getJsonString(item, "icon");
            if (!image.equals("")) {
                icon.setVisibility(View.VISIBLE);
                String imageURL = global_setting + image;
                Image.getImageLocalOrServer(activity,imageURL,icon,false,"imagesfront",0,0,true,new Http.AfterDownloadImage() {
                    @Override
                    public void afterDownload(Bitmap bitmap) {
        
                    }
                });
            } else {
                icon.setVisibility(View.GONE);
            }
            // icon_size in dp sets both sides of the icon. The catch also covers a
            // NullPointerException when the icon view has no layout params.
            String iconSizeStr = Json.getJsonString(item, "icon_size");
            if (!iconSizeStr.equals("")) {
                try {
                    int iconSize = Integer.parseInt(iconSizeStr);
                    icon.getLayoutParams().width = Other.dp_to_px(activity, iconSize);
                    icon.getLayoutParams().height = Other.dp_to_px(activity, iconSize);
                } catch (NumberFormatException | NullPointerException ignored) {
    
                }
            }
            // The menu font size must be a whole number of sp here; "14.5" fails and keeps the
            // layout size.
            String value = Json.getJsonString(other, "font_navigation_menu_item_size");
            if (!value.equals("")) {
                int newValue = 0;
                try {
                    newValue = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    newValue = 0;
                }
                if (newValue > 0) {
                    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, newValue);
                }
            }
            String fontTitleColour = Json.getJsonString(colour, "font_navigation_menu_item");
            if (!fontTitleColour.equals("")) {
                name.setTextColor(Other.setColourFromHexString(fontTitleColour));
            }
            /**
             * Check if there is Separator
             */
            String separatorColour = Json.getJsonString(colour, "separator_navigation_colour");
            // The separator is styled only when a separator colour is set. Its height defaults to
            // 1 dp, a bad value also gives 1 dp, and a margin applies to all four sides.
            if (!separatorColour.equals("")) {
                View separator = rootView.findViewById(R.id.separator);
                separator.setBackgroundColor(Other.setColourFromHexString(separatorColour));
                
                String separatorHeightStr = Json.getJsonString(other, "separator_navigation_height");
                
                int separatorHeight = 1;
                if (!separatorHeightStr.equals("")) {
                    try {
                        separatorHeight = Integer.parseInt(separatorHeightStr);
                    } catch (NumberFormatException e) {
                        separatorHeight = 1;
                    }
                }
                separatorHeight = Other.dp_to_px(activity, separatorHeight);
                separator.getLayoutParams().height = separatorHeight;
                
                String separatorMarginStr = Json.getJsonString(other, "separator_navigation_margin");
                if (!separatorMarginStr.equals("")) {
                    try {
                        int separatorMargin = Integer.parseInt(separatorMarginStr);
                        separatorMargin = Other.dp_to_px(activity,separatorMargin);
                        // The cast assumes the separator sits in a LinearLayout, as the item
                        // layout arranges it.
                        LinearLayout.LayoutParams separatorParams = ((LinearLayout.LayoutParams)separator.getLayoutParams());
                        separatorParams.setMargins(separatorMargin, separatorMargin, separatorMargin, separatorMargin);
                    } catch (NumberFormatException ignored) {
    
                    }
                }
            }
            
            LinearLayout containerChild = rootView.findViewById(R.id.container_child);
            
            // Children are built at once, by recursion. container_child starts with the visibility
            // the layout gives it, and the tap below toggles it.
            final JSONArray childItems = getMenuChildItems(item, allMenus);
            if (childItems.length() > 0) {
                setMenuChildView(activity, other, colour, childItems, allMenus, containerChild, navigationDrawerContainer, actions);
            }
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The path is read back from the text view it was stored in, so the tap uses
                    // whatever that view holds.
                    String path = ((TextView)rootView.findViewById(R.id.textview_temp_path)).getText().toString();
                    Log.wtf(TAG, "Path on Menu Click: " + path);
                    if (!path.equals("")) {
                        JSONObject pathData = new JSONObject();
                        try {
                            pathData.put("path", path);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        actions.OnItemPressed("path", null, pathData);
                        // The drawer closes only for entries that navigate; toggling children
                        // keeps it open.
                        navigationDrawerContainer.closeDrawers();
                    } else {
                        if (containerChild.getVisibility() != View.VISIBLE) {
                            containerChild.setVisibility(View.VISIBLE);
                        } else {
                            containerChild.setVisibility(View.GONE);
                        }
                    }
                }
            });
            container.addView(rootView);
        }
    }
    
    /**
     * Builds the design tree. Only designs whose location is front or body, in any letter case,
     * take part. Each is flagged hasParent when another taking part has its parent as id, and
     * hasChild when another has it as parent; these flags are written into the input objects.
     * Designs without a parent become roots, and each root then gets childs from findDesignChilds.
     * For example, A with id 1, B with id 2 and parent 1, and C with id 3 and parent 2 give root A
     * with childs [B], and B with childs [C].
     */
    public static JSONArray parseDesigns(JSONArray designs) throws JSONException {
        JSONArray rootDesigns = new JSONArray();
        int designsLength = designs.length();
        for (int i = 0; i < designsLength; i++) {
            JSONObject design = designs.getJSONObject(i);
            String location = Json.getJsonString(design, "location").toLowerCase();
            if (location.equals("front") || location.equals("body")) {
                String id = Json.getJsonString(design, "id").trim();
                String parent = Json.getJsonString(design, "parent").trim();
                boolean hasParent = false, hasChild = false;
                for (int h = 0; h < designsLength; h++) {
                    JSONObject checkDesign = designs.getJSONObject(h);
                    String checkLocation = Json.getJsonString(checkDesign, "location").toLowerCase();
                    if (checkLocation.equals("front") || checkLocation.equals("body")) {
                        String checkID = Json.getJsonString(checkDesign, "id").trim();
                        String checkParent = Json.getJsonString(checkDesign, "parent").trim();
                        // Skipping matching ids means an entry whose parent is its own id is not
                        // counted as having a parent, so it becomes a root.
                        if (!id.equals(checkID)) {
                            if (parent.equals(checkID)) {
                                designs.getJSONObject(i).put("hasParent", true);
                                hasParent = true;
                            }
                            if (id.equals(checkParent)) {
                                designs.getJSONObject(i).put("hasChild", true);
                                hasChild = true;
                            }
                        }
                        // The inner scan stops as soon as both flags are known.
                        if (hasParent && hasChild) {
                            break;
                        }
                    }
                }
                if (!hasParent) {
                    rootDesigns.put(design);
                }
            }
        }
        // Children are attached only after every flag is set, because findDesignChilds reads
        // hasChild on each design.
        for (int i = 0; i < rootDesigns.length(); i++) {
            rootDesigns.getJSONObject(i).put("childs", findDesignChilds(rootDesigns.getJSONObject(i), designs));
        }
        return rootDesigns;
    }
    
    /**
     * Collects the designs taking part whose parent equals parent's id, in list order, and
     * attaches childs by recursion to those flagged hasChild. It reads hasChild through
     * Json.getJsonString and compares it with "true", the boolean value that parseDesigns stored.
     * A JSONException is printed and the children found so far are returned.
     */
    private static JSONArray findDesignChilds(JSONObject parent, JSONArray designs) {
        JSONArray childs = new JSONArray();
        try {
            String parentID = Json.getJsonString(parent, "id");
            String hasChild = Json.getJsonString(parent, "hasChild");
            if (hasChild.equals("true")) {
                String checkParentId;
                for (int i = 0; i < designs.length(); i++) {
                    JSONObject checkDesign = designs.getJSONObject(i);
                    String checkLocation = Json.getJsonString(checkDesign, "location").toLowerCase();
                    if (checkLocation.equals("front") || checkLocation.equals("body")) {
                        checkParentId = Json.getJsonString(checkDesign, "parent");
                        if (checkParentId.equals(parentID)) {
                            childs.put(checkDesign);
                            String checkHasChild = Json.getJsonString(checkDesign, "hasChild");
                            if (checkHasChild.equals("true")) {
                                checkDesign.put("childs",findDesignChilds(checkDesign, designs));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return childs;
    }
    
    /**
     * Pager adapter backed by two parallel lists, so a fragment and its title share a position.
     * addFragment must be called before the adapter is given to the ViewPager; the page count is
     * the size of the fragment list.
     */
    public static class TabAdapter extends FragmentStatePagerAdapter {
        private final ArrayList<AppBaseFragment> mFragmentList = new ArrayList<>();
        private final ArrayList<String> listTitle = new ArrayList<>();
    
        public TabAdapter(FragmentManager manager, int behavior) {
            super(manager, behavior);
        }
    
        @Override
        public AppBaseFragment getItem(int position) {
            return mFragmentList.get(position);
        }
    
        public void addFragment(AppBaseFragment fragment, String title) {
            mFragmentList.add(fragment);
            listTitle.add(title);
        }
    
        @Override
        public CharSequence getPageTitle(int position) {
            // A null title, stored when a tab hides its text, gives a tab with no label.
            return listTitle.get(position);
        }
    
        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }
    
    /**
     * Loads a static HTML page for mode about_us or tnc into a WebView: the mode is sent to the
     * server as the page id, and the first entry's content is shown. For any other mode no WebView
     * is created and getContainer returns null.
     */
    public static class DesignStaticActions {
        private WebView card;
        private AppBaseActivity activity;
        private String mode;
    
        public DesignStaticActions(AppBaseActivity activity, String mode) {
            this.activity = activity;
            this.mode = mode;
            if (mode.equals("about_us") || mode.equals("tnc")) {
                initStaticCard();
            }
        }
    
        private void initStaticCard() {
            card = new WebView(activity);
            // Network loads are blocked in the WebView, so content loaded from the network does
            // not appear, only the HTML text passed in. JavaScript and DOM storage are on for that
            // content, and the plain WebChromeClient adds no custom behaviour.
            card.getSettings().setBlockNetworkLoads(true);
            card.getSettings().setJavaScriptEnabled(true);
            card.getSettings().setDomStorageEnabled(true);
            card.setWebChromeClient(new WebChromeClient() {
                
            });
            card.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // The request starts as soon as the WebView exists, so the view returned by
            // getContainer fills in when the response arrives.
            getStaticData();
        }
    
        public View getContainer() {
            return card;
        }
        
        private void getStaticData() {
            try {
                JSONObject postJson = new JSONObject();
                postJson.put("id", mode);
    
                // The nonce starts as a random long with its sign bit cleared by the AND with
                // Long.MAX_VALUE, so its decimal text never has a minus sign, and then goes
                // through Crypt.getNormalizedInitializationVector. The request body is the JSON
                // with the id key, encrypted with App.cryptDefaultKey and that nonce.
                String nonce = Crypt.getNormalizedInitializationVector(Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE));
                // A message dialog shows while the request runs, and both callbacks dismiss it.
                AlertDialog progress = new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.loading_label)).create();
                progress.show();
                activity.baseActivityPostJsonResponseJson(
                    "ecommerce/master/staticdata",
                    Crypt.encrypt(App.cryptDefaultKey,nonce,postJson.toString()),
                    new AppBaseActivity.OnBaseActivityHttpRequest() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            progress.dismiss();
                            try {
                                // The response's data object must itself hold a data array, which
                                // postGetStaticData checks. A missing data object prints the
                                // exception and leaves the page blank.
                                JSONObject data = response.getJSONObject("data");
                                postGetStaticData(data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                
                        @Override
                        public void onFailure(JSONObject response, String data) {
                            progress.dismiss();
                            try {
                                // Failures go to the activity's shared failure handler, with false
                                // as its third argument.
                                activity.onCommonHttpFailure(response,data,false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Only the first entry of data is used. Its content is loaded as text/html in utf-8, with
         * empty base and history URLs.
         */
        private void postGetStaticData(JSONObject items) throws JSONException {
            if (Json.validateJsonObject(items, "data")) {
                JSONArray dataArray = items.getJSONArray("data");
                if (dataArray.length() > 0) {
                    JSONObject data = dataArray.getJSONObject(0);
                    String content = Json.getJsonString(data, "content");
                    card.loadDataWithBaseURL("", content, "text/html", "utf-8", "");
                }
            }
        }
    }
}
