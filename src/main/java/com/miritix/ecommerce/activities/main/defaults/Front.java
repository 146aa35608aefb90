/*
 * Builds the store's home screen. It has a drawer menu read from the local database, a toolbar
 * with cart, notification and WhatsApp shortcuts, a featured image slider, and grids of
 * categories, brands and products filled from encrypted POST requests. initView runs from
 * onCreate: it reads the settings and the login from shared preferences, wires the views and the
 * socket service connection, then starts every load. Each get method sends one request, and its
 * success callback hands the response's "data" object to a matching post method that rebuilds one
 * container. Results from the item, list, cart and notification screens, and messages from the
 * bound socket service, refresh the products and the cart and notification badges.
 */
package com.miritix.ecommerce.activities.main.defaults;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.activities.main.defaults.auth.Login;
import com.miritix.ecommerce.activities.main.defaults.auth.Register;
import com.miritix.ecommerce.activities.main.defaults.item.Cart;
import com.miritix.ecommerce.activities.main.defaults.item.Item;
import com.miritix.ecommerce.activities.main.defaults.membercard.MemberCard;
import com.miritix.ecommerce.activities.main.defaults.profile.Profile;
import com.miritix.ecommerce.activities.main.defaults.setting.Application;
import com.miritix.ecommerce.activities.main.defaults.staticdata.StaticData;
import com.miritix.ecommerce.activities.main.defaults.transaction.TransactionUser;
import com.miritix.ecommerce.elements.Common;
import com.miritix.ecommerce.elements.SliderImage;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.services.LocalSQLDatabase;
import com.miritix.ecommerce.services.socket.Socket;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Screen;
import com.miritix.ecommerce.utilities.common.Text;
import com.miritix.ecommerce.utilities.design.FrontDesign;
import com.miritix.ecommerce.utilities.dialog.Notification;
import com.miritix.ecommerce.utilities.slider.image.Adapter;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.smarteist.autoimageslider.SliderView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All network calls go through the inherited baseActivityPostJsonResponseJson helper, and the
 * drawer's logout item uses the inherited logoutProcess, so this activity depends on
 * AppBaseActivity for both.
 */
public class Front extends AppBaseActivity {
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Stays null until onServiceConnected runs, which is why onStop checks it before clearing the
     * callback.
     */
    private Socket socket;
    /**
     * Created in initView during onCreate, so it already exists when onStart binds with it; onStop
     * must unbind with this same object.
     */
    private ServiceConnection serviceConnection;

    private TextView textViewTitle;
    private TextView textViewCartTotal;
    private TextView textViewNotificationTotal;
    private ImageView imageViewCart;
    private ImageView imageViewNotification;
    private ImageView imageViewWhatsApp;
    private ConstraintLayout containerFeatured;
    private LinearLayout containerCategory;
    private LinearLayout containerPromotion;
    private LinearLayout containerProduct;
    private LinearLayout containerBrand;
    private MaterialButton buttonAllProducts;

    /**
     * Handed to the slider adapter once in initView. postGetFeatured clears and refills this same
     * list and then notifies the adapter, instead of passing a new list.
     */
    private List<SliderImage> imagesFeaturedUrl;
    private SliderView viewPagerImage;
    private Adapter fragmentStatePagerAdapterImage;

    /**
     * The pixel width and height are used only to size the featured slider. The grids work in dp
     * through screenWidthDp.
     */
    private int screenWidthPx;
    private int screenHeightPx;
    /**
     * The usable grid width in dp: the screen width minus four small paddings. Every row size is
     * this value divided by iconWidth or productWidth.
     */
    private int screenWidthDp;
    /**
     * The dp width of one category or brand icon, read from an integer resource. onResume checks
     * that it is above zero before dividing by it.
     */
    private int iconWidth;
    /**
     * The dp width of one product card; screenWidthDp / productWidth gives the number of cards per
     * row.
     */
    private int productWidth;
    /**
     * Caps the category grid at two rows, and doubles the per-row icon count to get the limit sent
     * with requests.
     */
    private static int itemRows = 2;
    /**
     * The most product rows postGetProducts builds, however many products the response holds.
     */
    private static int productRows = 10;
    /**
     * Prefixed to every relative image_url from the server, and to a notification's image in
     * checkRequest.
     */
    private String resourceStaticUrl;
    private String applicationWhatsAppLink;
    /**
     * The logged-in user's id. It is sent with product and wishlist requests. When empty, the
     * wishlist heart is hidden and the guest pricing branch is used.
     */
    private String idUser;
    /**
     * Read once in initView and placed before the discount quantity in each product's discount
     * description.
     */
    private String discountDescriptionLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById there reads from it.
        setContentView(R.layout.activity_front_old);

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the Socket service if it is not running. Together with the
        // unbind in onStop, the binding lasts only while the activity is visible.
        Intent intent = new Intent(this, Socket.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The callback is cleared before unbinding, so a message arriving after this activity
        // stops no longer posts refreshNotification to it. The socket is still null when the
        // activity stops before the service connects.
        if (socket != null) {
            socket.setSocketCallback(null);
        }
        // Unbinds with the same connection bound in onStart. The callback has already been
        // detached above, so the service no longer refers to this activity.
        unbindService(serviceConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The drawer toggle uses the toolbar's home icon to open or close the drawer. When it
        // consumes the tap, nothing else handles the item.
        if (actionBarDrawerToggle.onOptionsItemSelected(menuItem) == true) {
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Re-syncs the hamburger indicator after state restore so it matches whether the drawer is
        // open. setupDrawerToggle also syncs once when the toggle is created.
        actionBarDrawerToggle.syncState();
    }

    /**
     * Left empty, so any title set through setTitle is dropped. The visible heading is
     * textViewTitle, which initView fills from a string resource.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returning screen reloads the products with a fixed limit of 10, whatever the
        // request or result code. This limit does not come from the screen width.
        getProducts(10);
        // Codes 1, 4 and 11 come from the item, item list or wishlist, and notification screens.
        // Only a RESULT_OK refreshes the two badges.
        if ((requestCode == 1 || requestCode == 4 || requestCode == 11) && resultCode == RESULT_OK) {
            refreshCart();
            refreshNotification();
        } else if (requestCode == 7 && resultCode == RESULT_OK)  {
            if (data != null) {
                String resultStatus = data.getStringExtra("resultfromcart");
                if (resultStatus != null && resultStatus.equals("search_item")) {
                    callItemListActivity();
                }
            } else  {
                refreshCart();
                refreshNotification();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These checks keep the refreshes from touching views that initView did not assign.
        if (textViewCartTotal != null) {
            refreshCart();
        }

        if (textViewNotificationTotal != null) {
            refreshNotification();
        }

        // The iconWidth check prevents a division by zero. For example, with screenWidthDp 340 and
        // iconWidth 80, 340 / 80 = 4 and 4 * 2 = 8 products are requested. On first launch this
        // runs right after initView's own product load, so products are requested twice.
        if (iconWidth > 0) {
            getProducts(screenWidthDp / iconWidth * itemRows);
        }
    }

    private void initView() {
        try {
            // Both preference values are parsed as JSON, with "{}" as the default. If one parse
            // throws, the fields assigned after it keep null; for example, a malformed
            // global_setting leaves idUser unread.
            AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
            JSONObject setting = new JSONObject(appSharedPreferences.get("global_setting", "{}"));
            resourceStaticUrl = Json.getJsonString(setting, "url_resource");
            applicationWhatsAppLink = Json.getJsonString(setting, "url_whatsapp");
            JSONObject loginJson = new JSONObject(appSharedPreferences.get("current_login", "{}"));
            idUser = Json.getJsonString(loginJson, "id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Screen size in pixels, used later to size the featured slider.
        screenWidthPx = Screen.getScreenWidthPx(this);
        screenHeightPx = Screen.getScreenHeightPx(this);
        discountDescriptionLabel = getString(R.string.list_product_discount_description_prefix_label);

        // socket
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Socket.LocalBinder localBinder = (Socket.LocalBinder) iBinder;
                socket = localBinder.getService();
                // Messages can arrive while the screen is visible. runOnUiThread moves the badge
                // update onto the main thread. The message text itself is ignored:
                // refreshNotification rereads the count from shared preferences.
                socket.setSocketCallback(new Socket.SocketCallback() {
                    @Override
                    public void onMessageReceived(String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshNotification();
                            }
                        });
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };

        // setupToolbar must run first, because getSupportActionBar returns null until
        // setSupportActionBar has been called there.
        setupToolbar();
        // Disabling Home icon menu.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Enable Home button.
        getSupportActionBar().setHomeButtonEnabled(true);

        navigationView = findViewById(R.id.navigation);
        // Each drawer item carries its route in a hidden TextView of its action view, which
        // setNavigationItems fills. This listener reads the route back instead of using the item
        // id.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                TextView textViewPath = menuItem.getActionView().findViewById(R.id.textview_temp_path);
                String url = textViewPath.getText().toString();
                // The "logout" route goes to the inherited logout process. Every other route is
                // resolved by openPath.
                if (!url.equals("logout")) {
                    openPath(url);
                } else {
                    Front.super.logoutProcess(Front.this);
                }

                drawerLayout.closeDrawers();
                // Returning false leaves the item unselected, so no drawer entry stays highlighted
                // after navigation.
                return false;
            }
        });

        // The drawer layout must be found before setupDrawerToggle, which passes it and the
        // toolbar to the toggle.
        drawerLayout = findViewById(R.id.container);
        setupDrawerToggle();
        setNavigationHeader();

        // Menu rows come from the local menu table, so the drawer shows only what is already
        // stored on the device.
        setNavigationItems(getMenus());

        imageViewCart = findViewById(R.id.imageview_cart);
        imageViewCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callItemCartActivity();
            }
        });

        imageViewNotification = findViewById(R.id.imageview_notification);
        imageViewNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callNotificationActivity();
            }
        });

        imageViewWhatsApp = findViewById(R.id.imageview_whatsapp);
        imageViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the configured WhatsApp link with any app that can view it.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(applicationWhatsAppLink));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app can open the link
                    e.printStackTrace();
                    // If no app can open the link, a toast is shown and the icon is hidden for the
                    // rest of this activity's life.
                    Toast.makeText(Front.this, R.string.front_dialog_warning_url_whatsapp_invalid_label, Toast.LENGTH_SHORT).show();
                    view.setVisibility(View.GONE);
                }
            }
        });

        textViewTitle = findViewById(R.id.textview_title);
        textViewTitle.setText(getString(R.string.front_title_activity_front));
        textViewCartTotal = findViewById(R.id.textview_cart_total);
        textViewNotificationTotal = findViewById(R.id.textview_notification_total);
        containerFeatured = findViewById(R.id.container_featured);
        containerCategory = findViewById(R.id.container_category);
        containerPromotion = findViewById(R.id.container_promotion);
        containerBrand = findViewById(R.id.container_brand);
        containerProduct = findViewById(R.id.container_products);

        // The list starts empty and is filled later by postGetFeatured. reloadImages links it to
        // the adapter before the slider uses that adapter.
        imagesFeaturedUrl = new ArrayList<>();
        fragmentStatePagerAdapterImage = new Adapter(this);
        fragmentStatePagerAdapterImage.reloadImages(imagesFeaturedUrl);

        viewPagerImage = findViewById(R.id.viewpager_featured);
        viewPagerImage.setSliderAdapter(fragmentStatePagerAdapterImage);
        viewPagerImage.setAutoCycle(true);
        viewPagerImage.setAutoCycleDirection(SliderView.LAYOUT_DIRECTION_LTR);
        // The slider advances left to right on its own, waiting the delay_xxx_long resource value
        // between slides.
        viewPagerImage.setScrollTimeInMillis(getResources().getInteger(R.integer.delay_xxx_long));
        viewPagerImage.startAutoCycle();

        buttonAllProducts = findViewById(R.id.button_allproducts);
        buttonAllProducts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callItemListActivity();
            }
        });

        int padding = (int) getResources().getDimension(R.dimen.padding_small);
        // The padding comes from a dimension resource and four of them are subtracted. For
        // example, a 360 dp screen with a padding value of 5 leaves 340 for the grids.
        screenWidthDp = Screen.getScreenWidthDp(this, getResources().getDisplayMetrics()) - padding * 4;
        iconWidth = getResources().getInteger(R.integer.activity_front_icon_width);
        // Icons per row times the two category rows. This is the limit sent for categories, brands
        // and the first product load.
        int limitData = screenWidthDp / iconWidth * itemRows;
        Log.wtf(this.getClass().getName(), "Width: " + screenWidthDp + ", " + iconWidth);

        productWidth = getResources().getInteger(R.integer.activity_front_product_width);

        // load data
        getCategories(limitData);
        getBrands(limitData);
        getFeatured();
        getProducts(limitData);
        refreshCart();
        refreshNotification();
        checkRequest();
    }

    /**
     * Shows a dialog when the activity was started with a notification JSON under
     * App.notificationRequestIntentLabel. An intent without that extra does nothing.
     */
    private void checkRequest() {
        String image = "";
        Intent intent = getIntent();
        String jsonString = intent.getStringExtra(App.notificationRequestIntentLabel);
        if (jsonString != null) {
            try {
                JSONObject request = new JSONObject(jsonString);
                Log.wtf(this.getClass().getName(), "request json" + request);
                // The static URL prefix is added only when the request has an image, so a
                // notification without one keeps an empty image string.
                if (!Json.getJsonString(request, "image").equals("")) {
                    image = resourceStaticUrl + Json.getJsonString(request, "image");
                }
                Common common = new Common(Json.getJsonString(request, "id"), Json.getJsonString(request, "subject"), Json.getJsonString(request, "notification"), image);
                // Of the three callbacks, only a tap on the image does anything; the other two are
                // left empty.
                Notification.showNotificationDialog(this, common,new Notification.NotificationActionListener() {
                    @Override
                    public void onImageClick(Common common) {
                        Notification.commonImageClickAction(Front.this, common);
                    }

                    @Override
                    public void onNotificationActionClick(String menu, Common common) {
                        // Nothing to do
                    }

                    @Override
                    public void onNotificationClick(Common common) {
                        // Nothing to do
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads all twelve columns of the local menu rows whose form column equals "serverdata". The
     * selection uses a bound argument rather than an inline string.
     */
    private ArrayList<ContentValues> getMenus() {
        String table = "menu";
        String[] columns = new String[] { "code", "id", "name", "note", "form", "parent", "path", "icon", "created_user", "created_time", "modified_user", "modified_time" };
        String selection = " form = ? ";
        String[] selectionArgs = new String[] { "serverdata" };

        LocalSQLDatabase sqlLiteDatabase = LocalSQLDatabase.getInstance(this);
        return sqlLiteDatabase.loadAllData(table, columns, selection, selectionArgs, "", "", "", "");
    }

    /**
     * Adds one drawer item per row, in the order returned, titled with the row's name. Duplicate
     * rows produce duplicate items. The row's id and path go into hidden TextViews of the item's
     * action view for the selection listener.
     */
    private void setNavigationItems(ArrayList<ContentValues> menus) {
        Menu menu = navigationView.getMenu();
        MenuItem menuItem;
        for (ContentValues content : menus) {
            menuItem = menu.add(content.getAsString("name"))
                    .setActionView(R.layout.activity_front_navigation_item_temp);
            TextView textViewId = menuItem.getActionView().findViewById(R.id.textview_temp_id);
            textViewId.setText(content.getAsString("id"));

            TextView textViewPath = menuItem.getActionView().findViewById(R.id.textview_temp_path);
            textViewPath.setText(content.getAsString("path"));
        }
    }

    /**
     * Chooses between two header layouts: the named header when current_username is non-empty,
     * otherwise the default header.
     */
    private void setNavigationHeader() {
        try {
            AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
            String username = appSharedPreferences.get("current_username", "");
            JSONObject loginJson = new JSONObject(appSharedPreferences.get("current_login", "{}"));
            View headerView;
            TextView textViewName;
            boolean visibility;
            if (!username.equals("")) {
                visibility = true;
            } else {
                visibility = false;
            }

            Log.wtf(this.getClass().getName(), "Visibility:" + visibility + ", " + username + ", " + loginJson);
            if (visibility) {
                // Removes the current first header before inflating, so calling this again
                // replaces the header instead of stacking a second one.
                navigationView.removeHeaderView(navigationView.getHeaderView(0));
                headerView = navigationView.inflateHeaderView(R.layout.activity_front_navigation_header);
                textViewName = headerView.findViewById(R.id.textview_name);
                // The displayed name comes from the stored login JSON, not from current_username,
                // which only decides whether the header is shown.
                textViewName.setText(Json.getJsonString(loginJson, "name"));
            } else  {
                navigationView.removeHeaderView(navigationView.getHeaderView(0));
                headerView = navigationView.inflateHeaderView(R.layout.activity_front_navigation_header_default);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the layout's toolbar the support action bar, which initView and the drawer toggle both
     * rely on.
     */
    void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // for enable AppBar icon.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    void setupDrawerToggle() {
        // Ties the drawer to the toolbar's navigation icon; both fields must already be assigned.
        actionBarDrawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.app_name,
                R.string.app_name
        );
        actionBarDrawerToggle.syncState();
    }

    /**
     * Requests up to limit categories. Like every request in this class, the JSON body is
     * encrypted with App.cryptDefaultKey and an initialization vector derived from the current
     * time in milliseconds.
     */
    private void getCategories(int limit) {
        try {
            JSONObject data = new JSONObject();
            data.put("limit", limit);
            String initializationVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String encrypted = Crypt.encrypt(App.cryptDefaultKey, initializationVector, data.toString());

            String path = "ecommerce/front/getcategories";
            // On success, the response's "data" object goes to postGetCategories, which expects a
            // second "data" array inside it. The response shape is therefore
            // {"data":{"data":[...]}}.
            super.baseActivityPostJsonResponseJson(path, encrypted, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONObject data = result.getJSONObject("data");
                        postGetCategories(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject result, String message) {
                    try {
                        // The failure text is chosen in order: the message from the helper, then
                        // the response's "error", then its "message", and finally the generic
                        // http_server_error string. For example, a response with only
                        // "message":"timeout" shows "timeout".
                        if (Text.isEmptyString(message)) {
                            message = Json.getJsonString(result, "error");
                            if (message.equals("")) {
                                message = Json.getJsonString(result, "message");
                            }
                            if (message.equals("")) {
                                message = getResources().getText(R.string.http_server_error).toString();
                            }
                        }

                        Http.failedJsonResponseAction(Front.this, message);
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
     * Lays the categories out as rows of icons. For example, with 10 categories and 4 icons per
     * row, rows 0 and 1 take indexes 0–7; the two-row cap drops the last two categories.
     */
    private void postGetCategories(JSONObject jsonObject) throws JSONException {
        if (Json.validateJsonObject(jsonObject, "data")) {
            JSONArray data = new JSONArray(Json.getJsonObject(jsonObject, "data").toString());
            int length = data.length();
            if (length > 0) {
                // Icons per row, computed in dp. iconWidthPx is the same width in pixels for the
                // views and image sizes.
                int limit = screenWidthDp / iconWidth;
                int iconWidthPx = Other.dp_to_px(this, iconWidth);
                int padding = getResources().getDimensionPixelSize(R.dimen.padding_small);
                ImageView imageView;
                Log.wtf(this.getClass().getName(), "Post getCategories: " + screenWidthDp + ", " + screenWidthPx + ", " + iconWidthPx + ", " + limit + ", " + length);
                Log.wtf(this.getClass().getName(), "Post getCategories data: " + data);
                // Clearing first lets a reload replace the grid instead of adding to it.
                containerCategory.removeAllViews();
                for (int i = 0; i < itemRows; i++) {
                    // Stops before building an empty row once the previous rows have used up all
                    // entries.
                    if (i * limit >= length) {
                        break;
                    }

                    LinearLayout linearLayout = new LinearLayout(this);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setPadding(padding, padding, padding, padding);
                    linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    for (int j = 0; j < limit; j++) {
                        final int index = i * limit + j;
                        if (index >= length) {
                            break;
                        }

                        final JSONObject category = data.getJSONObject(index);

                        LayoutInflater layoutInflater = getLayoutInflater();
                        View subView = layoutInflater.inflate(R.layout.sub_activity_front_category_icon, linearLayout, false);

                        // Item Main Container
                        subView.getLayoutParams().width = iconWidthPx;

                        // Image
                        String url = resourceStaticUrl + Json.getJsonString(category, "image_url");

                        imageView = subView.findViewById(R.id.imageview_image);
                        // Loads the icon image into the "imagescategory" store, sized to the
                        // icon's pixel width and height. The after-download callback is left
                        // empty.
                        Image.getImageLocalOrServer(this, url, imageView, false, "imagescategory", iconWidthPx, iconWidthPx, false, new Http.AfterDownloadImage() {
                            @Override
                            public void afterDownload(Bitmap bitmap) {
                                // Nothing to do
                            }
                        });
                        imageView.getLayoutParams().height = iconWidthPx;

                        // Name
                        TextView textViewName = subView.findViewById(R.id.textview_text);
                        textViewName.setText(Json.getJsonString(category, "name").trim());

                        // Event
                        subView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    callItemListActivity("category", Json.getJsonString(category, "id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        linearLayout.addView(subView);
                    }

                    containerCategory.addView(linearLayout);
                }
                containerCategory.setVisibility(View.VISIBLE);
            } else {
                // An empty array hides the section. A response without a valid "data" key leaves
                // the section as it was.
                containerCategory.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Overload that sends no limit, because getBrands(int) puts the key only when limit is above
     * zero.
     */
    private void getBrands() {
        getBrands(0);
    }

    private void getBrands(int limit) {
        try {
            JSONObject data = new JSONObject();
            // The limit is added only when positive, so getBrands(0) asks for brands without a
            // limit field.
            if (limit > 0) {
                data.put("limit", limit);
            }
            String initializationVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String encrypted = Crypt.encrypt(App.cryptDefaultKey, initializationVector, data.toString());

            String path = "ecommerce/front/getbrands";
            super.baseActivityPostJsonResponseJson(path, encrypted, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONObject data = result.getJSONObject("data");
                        postGetBrands(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject result, String message) {
                    try {
                        if (Text.isEmptyString(message)) {
                            message = Json.getJsonString(result, "error");
                            if (message.equals("")) {
                                message = Json.getJsonString(result, "message");
                            }
                            if (message.equals("")) {
                                message = getResources().getText(R.string.http_server_error).toString();
                            }
                        }

                        Http.failedJsonResponseAction(Front.this, message);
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
     * Unlike the categories, all brands are shown. The row count is the ceiling of length / limit:
     * for example, 10 brands at 4 per row gives 10 / 4 = 2 with a remainder of 2, so there are 3
     * rows.
     */
    private void postGetBrands(JSONObject jsonObject) throws JSONException {
        if (Json.validateJsonObject(jsonObject, "data")) {
            JSONArray data = new JSONArray(Json.getJsonObject(jsonObject, "data").toString());
            int length = data.length();
            if (length > 0) {
                int limit = screenWidthDp / iconWidth;
                int iconWidthPx = Other.dp_to_px(this, iconWidth);
                int padding = getResources().getDimensionPixelSize(R.dimen.padding_small);
                ImageView imageView;
                Log.wtf(this.getClass().getName(), "Post getBrands: " + screenWidthDp + ", " + screenWidthPx + ", " + iconWidthPx + ", " + limit + ", " + length);
                Log.wtf(this.getClass().getName(), "Post getBrands data: " + data);
                containerBrand.removeAllViews();

                int maxLoop = length / limit;
                if (length % limit > 0) {
                    maxLoop++;
                }

                for (int i = 0; i < maxLoop; i++) {
                    if (i * limit >= length) {
                        break;
                    }

                    LinearLayout linearLayout = new LinearLayout(this);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setPadding(padding, padding, padding, padding);
                    linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                    for (int j = 0; j < limit; j++) {
                        final int index = i * limit + j;
                        if (index >= length) {
                            break;
                        }

                        final JSONObject brand = data.getJSONObject(index);

                        LayoutInflater layoutInflater = getLayoutInflater();
                        View subView = layoutInflater.inflate(R.layout.sub_activity_front_brand_icon, linearLayout, false);

                        // Item Main Container
                        subView.getLayoutParams().width = iconWidthPx;

                        // Image
                        String url = resourceStaticUrl + Json.getJsonString(brand, "image_url");

                        imageView = subView.findViewById(R.id.imageview_image);
                        // Same as the category icons, but the images are kept in the "imagesbrand"
                        // store.
                        Image.getImageLocalOrServer(this, url, imageView, false, "imagesbrand", iconWidthPx, iconWidthPx, false, new Http.AfterDownloadImage() {
                            @Override
                            public void afterDownload(Bitmap bitmap) {
                                // Nothing to do
                            }
                        });
                        imageView.getLayoutParams().height = iconWidthPx;

                        // Name
                        TextView textViewName = subView.findViewById(R.id.textview_text);
                        textViewName.setText(Json.getJsonString(brand, "name").trim());

                        // Event
                        subView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // A tap opens the item list filtered by "brand" and this
                                    // brand's id.
                                    callItemListActivity("brand", Json.getJsonString(brand, "id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        linearLayout.addView(subView);
                    }

                    containerBrand.addView(linearLayout);
                }
                containerBrand.setVisibility(View.VISIBLE);
            } else {
                containerBrand.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the product id and idUser to the save-wishlist endpoint while a modal loading dialog
     * is shown.
     */
    private void saveWishlist(JSONObject product) {
        try {
            JSONObject data = new JSONObject();
            data.put("id_item", Json.getJsonString(product, "id"));
            data.put("id_user", idUser);
            String initializationVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String encrypted = Crypt.encrypt(App.cryptDefaultKey, initializationVector, data.toString());

            // Dismissed in both callbacks, so the loading dialog closes whether the request
            // succeeds or fails.
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            alertDialog.show();
            String path = "ecommerce/transaction/savewishlist";
            super.baseActivityPostJsonResponseJson(path, encrypted, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject result) {
                    alertDialog.dismiss();
                    postSaveWishlist();
                }

                @Override
                public void onFailure(JSONObject result, String message) {
                    alertDialog.dismiss();

                    try {
                        if (Text.isEmptyString(message)) {
                            message = Json.getJsonString(result, "error");
                            if (message.equals("")) {
                                message = Json.getJsonString(result, "message");
                            }
                            if (message.equals("")) {
                                message = getResources().getText(R.string.http_server_error).toString();
                            }
                        }

                        Http.failedJsonResponseAction(Front.this, message);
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
     * Reloads products with the width-based limit so the product's heart icon and click action
     * reflect its new id_wishlist.
     */
    private void postSaveWishlist() {
        Toast.makeText(getApplicationContext(), getResources().getText(R.string.front_product_success_savewishlist_label), Toast.LENGTH_LONG).show();
        getProducts(screenWidthDp / iconWidth * itemRows);
    }

    /**
     * Same as saveWishlist, but it posts to the delete-wishlist endpoint.
     */
    private void deleteWishlist(JSONObject product) {
        try {
            JSONObject data = new JSONObject();
            data.put("id_item", Json.getJsonString(product, "id"));
            data.put("id_user", idUser);
            String initializationVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String encrypted = Crypt.encrypt(App.cryptDefaultKey, initializationVector, data.toString());

            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            alertDialog.show();
            String path = "ecommerce/transaction/deletewishlist";
            super.baseActivityPostJsonResponseJson(path, encrypted, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject result) {
                    alertDialog.dismiss();
                    postDeleteWishlist();
                }

                @Override
                public void onFailure(JSONObject result, String message) {
                    alertDialog.dismiss();

                    try {
                        if (Text.isEmptyString(message)) {
                            message = Json.getJsonString(result, "error");
                            if (message.equals("")) {
                                message = Json.getJsonString(result, "message");
                            }
                            if (message.equals("")) {
                                message = getResources().getText(R.string.http_server_error).toString();
                            }
                        }

                        Http.failedJsonResponseAction(Front.this, message);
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
     * Shows the removal toast and reloads products so the heart turns back to an outline.
     */
    private void postDeleteWishlist() {
        Toast.makeText(getApplicationContext(), getResources().getText(R.string.front_product_success_deletewishlist_label), Toast.LENGTH_LONG).show();
        getProducts(screenWidthDp / iconWidth * itemRows);
    }

    /**
     * Sends an empty, encrypted JSON object. This try catches every Exception, not only
     * JSONException.
     */
    private void getFeatured() {
        try {
            JSONObject data = new JSONObject();
            String initializationVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String encrypted = Crypt.encrypt(App.cryptDefaultKey, initializationVector, data.toString());

            String path = "ecommerce/front/getfeatured";
            super.baseActivityPostJsonResponseJson(path, encrypted, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONObject data = result.getJSONObject("data");
                        postGetFeatured(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject result, String message) {
                    try {
                        if (Text.isEmptyString(message)) {
                            message = Json.getJsonString(result, "error");
                            if (message.equals("")) {
                                message = Json.getJsonString(result, "message");
                            }
                            if (message.equals("")) {
                                message = getResources().getText(R.string.http_server_error).toString();
                            }
                        }

                        Http.failedJsonResponseAction(Front.this, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postGetFeatured(JSONObject jsonObject) throws JSONException {
        // The shared slide list is cleared before the key check. A valid but empty array then
        // leaves no slides and hides the section.
        imagesFeaturedUrl.clear();
        if (Json.validateJsonObject(jsonObject, "data")) {
            JSONArray data = new JSONArray(Json.getJsonObject(jsonObject, "data").toString());
            int dataLength = data.length();
            if (dataLength > 0) {
                for (int i = 0; i < dataLength; i++) {
                    JSONObject item = data.getJSONObject(i);
                    // Each slide keeps id, id_item, code, name, note and image_url from the
                    // response; the last constructor argument is always an empty string here.
                    SliderImage sliderImage = new SliderImage(Json.getJsonString(item, "id"), Json.getJsonString(item, "id_item"), Json.getJsonString(item, "code"), Json.getJsonString(item, "name"), Json.getJsonString(item, "note"), Json.getJsonString(item, "image_url"), "");
                    imagesFeaturedUrl.add(sliderImage);
                }
                fragmentStatePagerAdapterImage.notifyDataSetChanged();

                // In landscape the slider fills the screen height. In portrait it is half the
                // width tall: for example, a 1080 px wide screen gives 540 px.
                if (screenWidthPx > screenHeightPx) {
                    containerFeatured.getLayoutParams().height = screenHeightPx;
                } else {
                    containerFeatured.getLayoutParams().height = screenWidthPx / 2;
                }
                containerFeatured.setVisibility(View.VISIBLE);
            } else {
                containerFeatured.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always asks for page 0 with the given limit and idUser. Each returned product's id_wishlist
     * then decides the heart shown for it.
     */
    private void getProducts(int limit) {
        try {
            JSONObject data = new JSONObject();
            data.put("limit", limit);
            data.put("page", 0);
            data.put("id_user", idUser);
            String initializationVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String encrypted = Crypt.encrypt(App.cryptDefaultKey, initializationVector, data.toString());

            String path = "ecommerce/front/getproducts";
            super.baseActivityPostJsonResponseJson(path, encrypted, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONObject data = result.getJSONObject("data");
                        postGetProducts(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject result, String message) {
                    try {
                        if (Text.isEmptyString(message)) {
                            message = Json.getJsonString(result, "error");
                            if (message.equals("")) {
                                message = Json.getJsonString(result, "message");
                            }
                            if (message.equals("")) {
                                message = getResources().getText(R.string.http_server_error).toString();
                            }
                        }

                        Http.failedJsonResponseAction(Front.this, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postGetProducts(JSONObject jsonObject) throws JSONException {
        if (Json.validateJsonObject(jsonObject, "data")) {
            JSONArray data = new JSONArray(Json.getJsonObject(jsonObject, "data").toString());
            int length = data.length();
            if (length > 0) {
                // Cards per row. For example, with screenWidthDp 340 and productWidth 160, 340 /
                // 160 = 2; ten rows could hold 20 products, but the usual request asks for fewer.
                int limit = screenWidthDp / productWidth;
                int productWidthPx = Other.dp_to_px(this, productWidth);
                int padding = getResources().getDimensionPixelSize(R.dimen.padding_small);
                ImageView imageView;
                // An empty idUser means a guest. This picks the pricing branch below, while the
                // separate null check further down controls the wishlist heart.
                boolean isRegistered = !idUser.equals("");
                Log.wtf(this.getClass().getName(), "Post getProducts: " + screenWidthDp + ", " + screenWidthPx + ", " + productWidthPx + ", " + limit + ", " + length);
                Log.wtf(this.getClass().getName(), "Post getProducts data: " + data);
                // Removed so that each reload, including the one after every returning activity,
                // rebuilds the grid from scratch.
                containerProduct.removeAllViews();
                for (int i = 0; i < productRows; i ++) {
                    if (i * limit >= length) {
                        break;
                    }

                    LinearLayout linearLayout = new LinearLayout(this);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setPadding(padding, padding, padding, padding);
                    linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    // The labels for the two price roles are read from resources once per row,
                    // before its cards are built.
                    String rPrice = getResources().getString(R.string.front_product_reseller_price_label);
                    String uPrice = getResources().getString(R.string.front_product_user_price_label);
                    for (int j = 0; j < limit; j ++) {
                        final int index = i * limit + j;
                        if (index >= length) {
                            break;
                        }

                        final JSONObject product = data.getJSONObject(index);

                        LayoutInflater layoutInflater = getLayoutInflater();
                        View subView = layoutInflater.inflate(R.layout.sub_activity_front_product_container, linearLayout, false);

                        // Item Main Container
                        subView.getLayoutParams().width = productWidthPx;

                        // Image
                        String url = resourceStaticUrl + Json.getJsonString(product, "image_url");

                        imageView = subView.findViewById(R.id.imageview_image);
                        // Product images are kept in the "imagesproduct" store and sized to the
                        // card's pixel width.
                        Image.getImageLocalOrServer(this, url, imageView, false, "imagesproduct", productWidthPx, productWidthPx, false, new Http.AfterDownloadImage() {
                            @Override
                            public void afterDownload(Bitmap bitmap) {
                                // Nothing to do
                            }
                        });
                        imageView.getLayoutParams().height = productWidthPx;

                        // New
                        ImageView imageViewNew = subView.findViewById(R.id.imageview_new);
                        // The "new" badge is shown only when the product's "new" field is exactly
                        // "1".
                        imageViewNew.setVisibility(Json.getJsonString(product, "new").equals("1") ? View.VISIBLE : View.GONE);

                        // Wishlist
                        ImageView imageViewWishlist = subView.findViewById(R.id.imageview_wishlist);
                        // The heart appears only for a non-null, non-empty idUser. An empty
                        // id_wishlist shows an outline heart whose tap saves; any other value
                        // shows a filled heart whose tap deletes.
                        if (idUser != null && !idUser.equals("")) {
                            // Captured when the card is built, so the tap acts on the state shown.
                            // The reload after save or delete builds a new card with the new
                            // state.
                            final String wishlist = Json.getJsonString(product, "id_wishlist");
                            if (wishlist.equals("")) {
                                imageViewWishlist.setImageResource(R.drawable.ic_border_heart);
                            } else {
                                imageViewWishlist.setImageResource(R.drawable.ic_fill_heart);
                            }

                            imageViewWishlist.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (wishlist.equals("")) {
                                        saveWishlist(product);
                                    } else {
                                        deleteWishlist(product);
                                    }
                                }
                            });

                            imageViewWishlist.setVisibility(View.VISIBLE);
                        } else {
                            imageViewWishlist.setVisibility(View.GONE);
                        }

                        // Name
                        TextView textViewName = subView.findViewById(R.id.textview_name);
                        textViewName.setText(Json.getJsonString(product, "name"));

                        // Description
                        String note = Json.getJsonString(product, "note");
                        // The description view is filled and shown only for a non-empty note;
                        // otherwise it keeps its layout default.
                        if (!note.equals("")) {
                            TextView textViewDescription = subView.findViewById(R.id.textview_description);
                            textViewDescription.setVisibility(View.VISIBLE);
                            textViewDescription.setText(note);
                        }

                        // Price : price and discount price
                        TextView textViewUserPrice = subView.findViewById(R.id.textview_price);
                        TextView textViewUserPriceDiscount = subView.findViewById(R.id.textview_price_discount);
                        TextView textViewResellerPrice = subView.findViewById(R.id.textview_user_price);
                        TextView textViewResellerPriceDiscount = subView.findViewById(R.id.textview_user_price_discount);
                        TextView textViewDiscountDescription = subView.findViewById(R.id.textview_discount_description);

                        String priceLabel;
                        String currency = Json.getJsonString(product, "currency_sale");
                        String strPriceCustom;
                        String strPriceSale = Json.getJsonString(product, "price_sale");
                        double priceCustom = 0.0;
                        double priceSale = 0.0;
                        // A missing or unparseable price_sale stays 0.0, and then its plain price
                        // label is not shown.
                        try {
                            priceSale = Double.parseDouble(strPriceSale);
                        } catch (NumberFormatException e) {
                            // do nothing
                        }
                        Log.wtf(FrontDesign.class.getName(), "Price sale: " + priceSale + ", " + strPriceSale);
                        // Guest pricing shows only the sale price. A discount code decides whether
                        // a struck-through price and a discounted price are shown.
                        if (!isRegistered) {
                            if (Json.getJsonString(product, "code_discount").equals("")) {
                                if (priceSale > 0) {
                                    // Price text is built as currency, a space, then the amount
                                    // formatted by Text.convertToStringDecimal with "." and ",".
                                    priceLabel = currency + " " + Text.convertToStringDecimal(priceSale, ".", ",");
                                    textViewUserPrice.setVisibility(View.VISIBLE);
                                    textViewUserPrice.setText(priceLabel);
                                }

                                textViewDiscountDescription.setVisibility(View.GONE);
                            } else {
                                if (priceSale > 0) {
                                    priceLabel = currency + " " + Text.convertToStringDecimal(priceSale, ".", ",");
                                    textViewUserPrice.setVisibility(View.VISIBLE);
                                    textViewUserPrice.setText(priceLabel);
                                    // With a discount code, the original sale price is struck
                                    // through and shown above the discounted price.
                                    textViewUserPrice.setPaintFlags(textViewUserPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                }

                                // Discount price
                                double amountDiscount = 0.0;
                                String strAmountDiscount = Json.getJsonString(product, "amount_discount");

                                try {
                                    amountDiscount = Double.parseDouble(strAmountDiscount);
                                    // A value strictly between 0 and 1 is a fraction of the price;
                                    // anything else is subtracted as an amount. For example, 0.1
                                    // on 50000 gives 5000 off and 45000 is shown, while 7500 gives
                                    // 42500. A value of exactly 1 subtracts 1.
                                    if (amountDiscount < 1 && amountDiscount > 0) {
                                        amountDiscount = priceSale * amountDiscount;
                                    }
                                } catch (NumberFormatException e) {

                                }
                                // Unlike the struck-through label, this discounted label is shown
                                // whatever priceSale is.
                                priceLabel = currency + " " + Text.convertToStringDecimal(priceSale - amountDiscount, ".", ",");
                                textViewUserPriceDiscount.setVisibility(View.VISIBLE);
                                textViewUserPriceDiscount.setText(priceLabel);

                                // Discount description
                                double quantity = 0.0;
                                String strQuantity = Json.getJsonString(product, "quantity_discount");

                                try {
                                    quantity = Double.parseDouble(strQuantity);
                                } catch (NumberFormatException e) {

                                }
                                // The quantity is cut to an int, so "2.5" is shown as 2. The
                                // quantity falls back to 0 if it does not parse.
                                priceLabel =  discountDescriptionLabel + " " + (int)quantity + " " + Json.getJsonString(product, "unit_sale");
                                textViewDiscountDescription.setVisibility(View.VISIBLE);
                                textViewDiscountDescription.setText(priceLabel);
                            }
                        } else {
                            // Registered pricing has two prices: price_custom under the user label
                            // and price_sale under the reseller label. Each one is shown only when
                            // above zero.
                            strPriceCustom = Json.getJsonString(product, "price_custom");

                            try {
                                priceCustom = Double.parseDouble(strPriceCustom);
                            } catch (NumberFormatException e) {
                                // do nothing
                            }

                            if (Json.getJsonString(product, "code_discount").equals("")) {
                                if (priceCustom > 0) {
                                    priceLabel = uPrice + " : " + currency + " " + Text.convertToStringDecimal(priceCustom, ".", ",");
                                    textViewUserPrice.setVisibility(View.VISIBLE);
                                    textViewUserPrice.setText(priceLabel);
                                }

                                if (priceSale > 0) {
                                    priceLabel = rPrice + " : " + currency + " " + Text.convertToStringDecimal(priceSale, ".", ",");
                                    textViewResellerPrice.setVisibility(View.VISIBLE);
                                    textViewResellerPrice.setText(priceLabel);
                                }

                                textViewDiscountDescription.setVisibility(View.GONE);
                            } else {
                                // With a discount code, the custom price is struck through and
                                // discounted only when it is above zero.
                                if (priceCustom > 0) {
                                    priceLabel = uPrice + " : " + currency + " " + Text.convertToStringDecimal(priceCustom, ".", ",");
                                    textViewUserPrice.setVisibility(View.VISIBLE);
                                    textViewUserPrice.setText(priceLabel);
                                    textViewUserPrice.setPaintFlags(textViewUserPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                                    // Discount price
                                    double amountDiscount = 0.0;
                                    String strAmountDiscount = Json.getJsonString(product, "amount_discount");

                                    try {
                                        amountDiscount = Double.parseDouble(strAmountDiscount);
                                        // The same fraction rule applies, but against priceCustom.
                                        // For example, 0.1 on 60000 shows 54000.
                                        if (amountDiscount < 1 && amountDiscount > 0) {
                                            amountDiscount = priceCustom * amountDiscount;
                                        }
                                    } catch (NumberFormatException e) {

                                    }
                                    priceLabel = uPrice + " : " + currency + " " + Text.convertToStringDecimal(priceCustom - amountDiscount, ".", ",");
                                    textViewUserPriceDiscount.setVisibility(View.VISIBLE);
                                    textViewUserPriceDiscount.setText(priceLabel);
                                }

                                // The sale price gets the same amount_discount, applied separately
                                // to its own base. For example, 0.1 gives 45000 from 50000, while
                                // a fixed 5000 subtracts 5000 from each price.
                                if (priceSale > 0) {
                                    priceLabel = rPrice + " : " + currency + " " + Text.convertToStringDecimal(priceSale, ".", ",");
                                    textViewResellerPrice.setVisibility(View.VISIBLE);
                                    textViewResellerPrice.setText(priceLabel);
                                    textViewResellerPrice.setPaintFlags(textViewResellerPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                                    // Discount price
                                    double amountDiscount = 0.0;
                                    String strAmountDiscount = Json.getJsonString(product, "amount_discount");

                                    try {
                                        amountDiscount = Double.parseDouble(strAmountDiscount);
                                        if (amountDiscount < 1 && amountDiscount > 0) {
                                            amountDiscount = priceSale * amountDiscount;
                                        }
                                    } catch (NumberFormatException e) {

                                    }
                                    priceLabel = rPrice + " : " + currency + " " + Text.convertToStringDecimal(priceSale - amountDiscount, ".", ",");
                                    textViewResellerPriceDiscount.setVisibility(View.VISIBLE);
                                    textViewResellerPriceDiscount.setText(priceLabel);
                                }

                                // Discount description
                                double quantity = 0.0;
                                String strQuantity = Json.getJsonString(product, "quantity_discount");

                                try {
                                    quantity = Double.parseDouble(strQuantity);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                // The discount description is shown whenever a discount code
                                // exists, even if neither price above was shown.
                                priceLabel =  discountDescriptionLabel + " " + (int)quantity + " " + Json.getJsonString(product, "unit_sale");
                                textViewDiscountDescription.setVisibility(View.VISIBLE);
                                textViewDiscountDescription.setText(priceLabel);
                            }
                        }

                        // A tap on the card opens the item screen for this product with request
                        // code 1.
                        subView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    callItemActivity(product);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        linearLayout.addView(subView);
                    }

                    containerProduct.addView(linearLayout);
                }
                // The "all products" button appears only when the product grid has something to
                // show.
                containerProduct.setVisibility(View.VISIBLE);
                buttonAllProducts.setVisibility(View.VISIBLE);
            } else {
                containerProduct.setVisibility(View.GONE);
                buttonAllProducts.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the given email to the subscribe endpoint under "username", with a loading dialog that
     * closes in both callbacks.
     */
    private void saveSubscribe(String username) {
        try {
            JSONObject data = new JSONObject();
            data.put("username", username);
            String initializationVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String encrypted = Crypt.encrypt(App.cryptDefaultKey, initializationVector, data.toString());

            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            alertDialog.show();
            String path = "ecommerce/user/savesubscribe";
            super.baseActivityPostJsonResponseJson(path, encrypted, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject result) {
                    alertDialog.dismiss();
                    postSaveSubscribe();
                }

                @Override
                public void onFailure(JSONObject result, String message) {
                    alertDialog.dismiss();

                    try {
                        if (Text.isEmptyString(message)) {
                            message = Json.getJsonString(result, "error");
                            if (message.equals("")) {
                                message = Json.getJsonString(result, "message");
                            }
                            if (message.equals("")) {
                                message = getResources().getText(R.string.http_server_error).toString();
                            }
                        }

                        Http.failedJsonResponseAction(Front.this, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postSaveSubscribe() {
        Toast.makeText(getApplicationContext(), getResources().getText(R.string.front_dialog_success_savesubscribe_label), Toast.LENGTH_LONG).show();
    }

    // Cart
    private void refreshCart() {
        String table = "cart";
        String columns[] = new String[]{
                "id", "quantity"
        };
        int cartTotal;
        String selection = "";
        String[] selectionArgs = new String[]{};

        try {
            LocalSQLDatabase sqlLiteDatabase = LocalSQLDatabase.getInstance(this);
            ArrayList<ContentValues> resultCart = sqlLiteDatabase.loadAllData(table, columns, selection, selectionArgs, "", "", "", "");
            cartTotal = resultCart.size();
            if (cartTotal > 0) {
                textViewCartTotal.setText(Integer.toString(cartTotal));
                textViewCartTotal.setVisibility(View.VISIBLE);
            } else {
                textViewCartTotal.setText("");
                textViewCartTotal.setVisibility(View.GONE);
            }

            Log.wtf(this.getClass().getName(), "Cart size: " + cartTotal + ", " + resultCart);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Notification
    private void refreshNotification() {
        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
        String notificationText = appSharedPreferences.get(App.sharedPreferencesNotificationTextIndex, "");
        int notificationTotal = Text.countLines(notificationText);
        if (!notificationText.equals("") && notificationTotal > 0) {
            textViewNotificationTotal.setText(Integer.toString(notificationTotal));
            textViewNotificationTotal.setVisibility(View.VISIBLE);
        } else {
            textViewNotificationTotal.setText("");
            textViewNotificationTotal.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for an email in a dialog. The buttons are given null listeners here and are wired in
     * onShow.
     */
    private void showSubscribeConfirmation() {
        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.dialog_front_subscribe, null);

        final TextInputEditText editTextEmail = view.findViewById(R.id.textinputedittext_email);

        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.InverseDialogTheme)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.main_dialog_bluetooth_ok_label), null)
                .setNegativeButton(getString(R.string.main_dialog_bluetooth_cancel_label), null)
                .create();
        // Replacing the buttons' listeners after the dialog is shown stops the automatic dismiss.
        // An invalid email then shows a toast and keeps the dialog open.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button posButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                posButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CharSequence target = editTextEmail.getText().toString();
                        // Only text matching Patterns.EMAIL_ADDRESS is sent; the dialog then
                        // closes without waiting for the request.
                        if (Patterns.EMAIL_ADDRESS.matcher(target).matches()) {
                            saveSubscribe(target.toString());
                            dialogInterface.dismiss();
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getText(R.string.front_dialog_warning_email_invalid_label), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The negative button only closes the dialog.
                        dialogInterface.dismiss();
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Maps a drawer route to an activity. The "aboutus" and "termsandcondition" routes both open
     * StaticData and differ only in the "id" value put in the bundle.
     */
    private void openPath(String path) {
        Bundle bundle = new Bundle();
        Class<?> cls = null;
        // The switch uses the trimmed path, while the comparisons in the else branch below use the
        // path as given.
        switch (path.trim()) {
            case "transactionuser" :
                cls = TransactionUser.class;
                break;
            case "profile" :
                cls = Profile.class;
                break;
            case "login" :
                cls = Login.class;
                break;
            case "register" :
                cls = Register.class;
                break;
            case "setting" :
                cls = Application.class;
                break;
            case "aboutus" :
                cls = StaticData.class;
                bundle.putString("id", "about_us");
                break;
            case "listlocation" :
                cls = com.miritix.ecommerce.activities.main.defaults.location.List.class;
                break;
            case "termsandcondition" :
                cls = StaticData.class;
                bundle.putString("id", "tnc");
                break;
            case "membercard" :
                cls = MemberCard.class;
                break;
            case "share" :
                // "share" maps to no activity on purpose, so it falls through to the branch below
                // that calls callItemShare.
                cls = null;
                break;
        }

        if (cls != null) {
            callPathActivity(cls, bundle);
        } else {
            // Routes without an activity are handled here: subscribe opens the email dialog,
            // wishlist opens the wishlist list, and share opens the chooser. Any other route is
            // logged and shows a not-found toast.
            if (path.equals("subscribe")) {
                showSubscribeConfirmation();
            } else if (path.equals("wishlist")) {
                callItemWishlistActivity();
            } else if (path.equals("share")) {
                callItemShare();
            } else {
                Log.wtf(this.getClass().getName(), path);
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.menu_error_notfound_label), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shares a plain-text store link built from this app's package name through the system
     * chooser.
     */
    private void callItemShare() {
        String appPackageName = getPackageName();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + appPackageName);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share Link Apps"));
    }

    /**
     * The bundle is nested under the "data" extra, so the target screen must read it from there,
     * not from top-level extras.
     */
    private void callPathActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("data", bundle);
        startActivity(intent);
    }

    /**
     * Passes the product's "mitCode" as "id" and the whole product JSON as "item". Request code 1
     * makes onActivityResult refresh products and badges on return.
     */
    private void callItemActivity(JSONObject product) throws JSONException {
        Intent intent = new Intent(this, Item.class);
        intent.putExtra("id", Json.getJsonString(product, "mitCode"));
        intent.putExtra("item", product.toString());
        startActivityForResult(intent, 1);
    }

    private void callItemListActivity() {
        // Opens the unfiltered item list.
        callItemListActivity(null, null);
    }

    private void callItemListActivity(String searchGroup, String id) {
        Intent intent = new Intent(this, com.miritix.ecommerce.activities.main.defaults.item.List.class);
        // A filter is added only when both the group and the id are non-empty; otherwise the list
        // opens unfiltered. Request code 4 triggers the badge refresh on return.
        if (searchGroup != null && !searchGroup.equals("")) {
            if (id != null && !id.equals("")) {
                intent.putExtra("searchgroup", searchGroup);
                intent.putExtra("id", id);
            }
        }
        startActivityForResult(intent, 4);
    }

    private void callItemWishlistActivity() {
        // Opens the same list screen in wishlist mode through the "data" bundle, reusing request
        // code 4.
        Bundle bundle = new Bundle();
        bundle.putString("mode", "wishlist");
        Intent intent = new Intent(this, com.miritix.ecommerce.activities.main.defaults.item.List.class);
        intent.putExtra("data", bundle);
        startActivityForResult(intent, 4);
    }

    private void callItemCartActivity() {
        Intent intent = new Intent(this, Cart.class);
        // Request code 7 lets onActivityResult read the cart's "resultfromcart" answer.
        startActivityForResult(intent, 7);
    }

    private void callNotificationActivity() {
        Intent intent = new Intent(this, com.miritix.ecommerce.activities.main.defaults.notification.List.class);
        // Request code 11 refreshes the badges on return, after the notifications may have been
        // read.
        startActivityForResult(intent, 11);
    }
}
