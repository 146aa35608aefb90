/*
 * Builds the store's home screen at run time from a JSON layout kept in shared preferences,
 * turning each entry into a view and fetching grid contents from the server one block at a time.
 * setUpDesign empties the root container and passes the layout array to parseDesigns. parseDesigns
 * recurses into container and subcontainer entries through their postInitDesign callbacks, and
 * calls getDesignData for item grids, whose replies postGetDesignData renders. Taps come back
 * through FrontDesignActions callbacks and are routed by link strings to other activities, the
 * browser, wishlist and subscribe requests, or logout. A bound socket service and activity results
 * refresh the cart and notification badges, which exist only after a container entry has supplied
 * them.
 */
package com.miritix.ecommerce.activities.main.dynamics;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.activities.main.defaults.auth.Login;
import com.miritix.ecommerce.activities.main.defaults.auth.Register;
import com.miritix.ecommerce.activities.main.defaults.item.Cart;
import com.miritix.ecommerce.activities.main.defaults.item.Item;
import com.miritix.ecommerce.activities.main.defaults.location.List;
import com.miritix.ecommerce.activities.main.defaults.membercard.MemberCard;
import com.miritix.ecommerce.activities.main.defaults.profile.Profile;
import com.miritix.ecommerce.activities.main.defaults.setting.Application;
import com.miritix.ecommerce.activities.main.defaults.staticdata.StaticData;
import com.miritix.ecommerce.activities.main.defaults.transaction.TransactionUser;
import com.miritix.ecommerce.elements.Common;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.services.LocalSQLDatabase;
import com.miritix.ecommerce.services.socket.Socket;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Screen;
import com.miritix.ecommerce.utilities.common.Text;
import com.miritix.ecommerce.utilities.design.FrontDesign;
import com.miritix.ecommerce.utilities.dialog.Notification;
import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields hold the parsed settings, the badge views and the service binding, which the build,
 * request and lifecycle methods share.
 */
public class Front extends AppBaseActivity {

    /**
     * ZXing launcher created in initView. The search block's scan action calls initiateScan, and
     * the scanned value comes back through onActivityResult.
     */
    private IntentIntegrator barcodeScanner;

    /**
     * Created in initView, which runs from onCreate, so it exists before onStart binds with it.
     * onStop unbinds with this same instance.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set only once the service connects and null until then, which is why onStop checks it before
     * clearing the callback.
     */
    private Socket socket;

    /**
     * Root layout that setUpDesign empties and refills on every rebuild.
     */
    private LinearLayout container;
    /**
     * Cart badge found inside a container entry's root view in its postInitDesign callback. It
     * stays null until a container entry has been built, so every badge update checks it first.
     */
    private TextView textViewCartTotal;
    /**
     * Notification badge, found and null-checked the same way as the cart badge.
     */
    private TextView textViewNotificationTotal;

    /**
     * Base URL read from global_setting under url_resource. checkRequest puts it in front of a
     * notification's relative image path.
     */
    private String resourceStaticUrl;
    /**
     * Current user's id from the stored current_login object. It is sent as id_user in the design
     * and wishlist requests and merged into each grid reply.
     */
    private String idUser;

    private int screenWidthDp;

    /**
     * Width from design_front_item_width_dp, or the resource default when that string is not a
     * plain integer.
     */
    private int productWidth = 0;
    /**
     * Fallback row count for grid blocks whose own row value is missing or zero. It is parsed as a
     * double and truncated, so "3.5" gives 3.
     */
    private int itemRows = 0;

    private String scanType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because initView looks up R.id.container and
        // builds the first design into it.
        setContentView(R.layout.activity_front);

        initView();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE starts the socket service if it is not running. The callback that
        // refreshes the notification badge is installed later, in onServiceConnected.
        Intent serviceIntent = new Intent(this, Socket.class);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // The callback is cleared first so the service stops posting badge refreshes to this
        // activity. Because binding happens in onStart and unbinding here, each bind has exactly
        // one matching unbind.
        if (socket != null) {
            socket.setSocketCallback(null);
        }
        unbindService(serviceConnection);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both scanner results and results from the screens this activity starts arrive here. The
        // design is rebuilt at the end in every case.
        super.onActivityResult(requestCode, resultCode, data);

        // ZXing returns null when the request code is not its own, and that null is how scanner
        // results are told apart from the request codes handled below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                try {
                    // The scanned text serves as both the item id and its link, and the item
                    // screen then opens as if a design item had been tapped. For example, a scan
                    // of ABC123 gives {id: ABC123, link: ABC123}.
                    JSONObject content = new JSONObject();
                    content.put("id", result.getContents());
                    content.put("link", content.getString("id"));
                    callItemActivity(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Codes 1, 4 and 11 are the ones used below to start the item, item list and
            // notification list screens. An OK result from any of them refreshes both badges.
            if ((requestCode == 1 || requestCode == 4 || requestCode == 11) && resultCode == RESULT_OK) {
                refreshCart();
                refreshNotification();
            } else if (requestCode == 7 && resultCode == RESULT_OK) {
                if (data != null) {
                    String resultType = data.getStringExtra("resultfromcart");

                    if (resultType != null) {
                        if (resultType.equals("search_item")) {
                            callItemListActivity();
                        }
                    }

                } else {
                    refreshCart();
                    refreshNotification();
                }

            }


        }

        // Rebuilds the whole layout, so the badge views are looked up again by the container
        // callback during this build.
        setUpDesign();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts can change while another screen is in front. The null checks skip each refresh
        // until a container entry has supplied that badge.
        if (textViewCartTotal != null) {
            refreshCart();
        }
        if (this.textViewNotificationTotal != null){
            refreshNotification();
        }
    }

    private void initView() {
        // These start empty so that, if global_setting cannot be read, the parses below fall back
        // to the resource defaults.
        String _designItemRows = "";
        String _designItemWidth = "";

        try {
            AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
            // A missing preference yields "{}", so parsing succeeds with no keys instead of
            // throwing.
            JSONObject globalSetting = new JSONObject(appSharedPreferences.get("global_setting", "{}"));

            this.resourceStaticUrl = Json.getJsonString(globalSetting, "url_resource");
            _designItemRows = Json.getJsonString(globalSetting, "design_front_item_rows");
            _designItemWidth = Json.getJsonString(globalSetting, "design_front_item_width_dp");

            JSONObject currentUser = new JSONObject(appSharedPreferences.get("current_login", "{}"));
            this.idUser = Json.getJsonString(currentUser, "id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.screenWidthDp = Screen.getScreenWidthDp(this, getResources().getDisplayMetrics());

        // For example, design_front_item_width_dp of "160" gives 160. Values such as "" or "160.5"
        // throw, and the resource default is used instead.
        try {
            this.productWidth = Integer.parseInt(_designItemWidth);
        } catch (NumberFormatException e) {
            this.productWidth = getResources().getInteger(R.integer.activity_front_product_width);
        }

        try {
            // Parsing as a double accepts values such as "2.0", and the cast then truncates toward
            // zero.
            this.itemRows = (int) Double.parseDouble(_designItemRows);
        } catch (NumberFormatException e) {
            this.itemRows = getResources().getInteger(R.integer.activity_front_item_rows);
        }


        // The connection's only job is to install the socket callback, which refreshes the
        // notification badge on each incoming message.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                socket = ((Socket.LocalBinder) service).getService();

                socket.setSocketCallback(new Socket.SocketCallback() {
                    @Override
                    public void onMessageReceived(String message) {

                        // Views may only be touched on the main thread, so the refresh is posted
                        // there whichever thread delivers the message.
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
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        // Built with this activity so the scan result returns through its onActivityResult.
        barcodeScanner = new IntentIntegrator(this);

        this.container = findViewById(R.id.container);

        // Build first, then refresh, because the badge views exist only after a container entry
        // has been parsed.
        setUpDesign();
        refreshCart();
        refreshNotification();

        this.checkRequest();

    }

    /**
     * Handles a launch whose intent carries a notification payload under
     * App.notificationRequestIntentLabel, and shows it as a dialog. Without the extra nothing
     * happens; malformed JSON is only logged.
     */
    private void checkRequest() {
        // Notification value
        String notification = getIntent().getStringExtra(App.notificationRequestIntentLabel);

        if (notification != null) {
            try {
                JSONObject notificationObject = new JSONObject(notification);
                Log.wtf(getClass().getName(), "request json" + notificationObject);

                // Only image taps are handled. Tapping the notification body or one of its actions
                // does nothing on this screen.
                Notification.NotificationActionListener actionListener = new Notification.NotificationActionListener() {
                    @Override
                    public void onImageClick(Common obj) {
                        Notification.commonImageClickAction(Front.this, obj);
                    }

                    @Override
                    public void onNotificationClick(Common obj) {

                    }

                    @Override
                    public void onNotificationActionClick(String tag, Common obj) {

                    }
                };

                String _imageurl = Json.getJsonString(notificationObject, "image_url");
                // A non-empty relative path gets the resource base URL put in front of it, and an
                // empty one stays empty. For example, "/img/a.png" with base B becomes
                // "B/img/a.png".
                if (!_imageurl.equals("")) {
                    _imageurl = this.resourceStaticUrl + _imageurl;
                }

                Common common = new Common(
                        Json.getJsonString(notificationObject, "id"),
                        Json.getJsonString(notificationObject, "subject"),
                        Json.getJsonString(notificationObject, "notification"),
                        _imageurl
                );

                // These fields go beyond the constructor: the target url, a raw JSON string, and
                // id_link stored as the code.
                common.setUrl(Json.getJsonString(notificationObject, "url"));
                common.setStringJson(Json.getJsonString(notificationObject, "string_json"));
                common.setCode(Json.getJsonString(notificationObject, "id_link"));

                Notification.showNotificationDialog(this, common, actionListener);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads application_structure from shared preferences and rebuilds the screen from its data
     * array. If there is no data array, or the string is not valid JSON, nothing is cleared and
     * the previous views stay on screen.
     */
    private void setUpDesign() {
        String designString = AppSharedPreferences.getInstance().get("application_structure", "{}");
        Log.wtf(getClass().getName(), "Set up Design: " + designString);

        try {
            JSONObject designObj = new JSONObject(designString);
            if (Json.validateJsonObject(designObj, "data")) {
                JSONArray designData = designObj.getJSONArray("data");
                // FrontDesign.parseDesigns reshapes the array before this class walks it.
                designData = FrontDesign.parseDesigns(designData);

                // Clearing first keeps repeated rebuilds, such as the one after a wishlist change,
                // from stacking a second copy of the layout.
                this.container.removeAllViews();
                parseDesigns(designData, this.container);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Walks one level of design entries, adding views to parentLayout in array order. Grid-type
     * entries work out how many items to request. Container and subcontainer entries recurse into
     * their own children through postInitDesign. Types not listed add nothing.
     */
    private void parseDesigns(JSONArray designData, LinearLayout parentLayout) throws JSONException {
        Log.wtf(getClass().getName(), "Parse Design: " + designData);

        for (int i = 0; i < designData.length(); i++) {
            JSONObject objDesign = designData.getJSONObject(i);

            // Lowercased so the type match ignores case; for example, "GroupItem" matches
            // groupitem.
            String designType = Json.getJsonString(objDesign, "type").toLowerCase();

            Log.wtf(getClass().getName(), "Check type: " + Json.getJsonString(objDesign, "type"));

            // These six types are grid-like. Every one except icon fetches its items from the
            // server, capped at rows times columns.
            if (designType.equals("groupitem") ||
                    designType.equals("promotion") ||
                    designType.equals("brand") ||
                    designType.equals("categorymulti") ||
                    designType.equals("category") ||
                    designType.equals("icon")
            ) {

                // Zero means not set, and each value falls back in turn below.
                int rows = 0;
                int columns = 0;

                try {
                    // For example, row "2" or "2.0" gives 2, while an empty or non-numeric row
                    // leaves 0.
                    rows = (int) Double.parseDouble(Json.getJsonString(objDesign, "row"));
                } catch (NumberFormatException e) {

                }

                // Fallback chain for rows: the entry's own row, then the global itemRows, then the
                // resource default.
                if (rows == 0) {
                    try {
                        rows = this.itemRows;
                    } catch (NumberFormatException e) {

                    }
                }
                if (rows == 0) {
                    rows = getResources().getInteger(R.integer.activity_front_item_rows);
                }


                try {
                    // column must be a plain integer. "3.0" throws and leaves 0, so the columns
                    // are then computed from the screen width.
                    columns = Integer.parseInt(Json.getJsonString(objDesign, "column"));
                } catch (NumberFormatException e) {

                }

                if (columns == 0) {

                    // Layout hints come from the entry's other field, which is itself a JSON
                    // string. If it is not valid JSON, an empty object is used so every hint falls
                    // back to its default.
                    String objOtherValue = Json.getJsonString(objDesign, "other");
                    JSONObject objOther;

                    try {
                        objOther = new JSONObject(objOtherValue);
                    } catch (JSONException e) {
                        objOther = new JSONObject();
                    }

                    int windowWidth = Screen.getScreenWidthPx(this);

                    int padding = 0;
                    // item_padding is used as a pixel count, as given. A value of 0, or one that
                    // cannot be parsed, falls back to the small padding dimension.
                    String _padding = Json.getJsonString(objOther, "item_padding");
                    if (!_padding.equals("")) {
                        try {
                            padding = Integer.parseInt(_padding);
                        } catch (NumberFormatException e) {
                            padding = 0;
                        }
                    }
                    if (padding == 0) {
                        padding = getResources().getDimensionPixelSize(R.dimen.padding_small);
                    }


                    // This local variable shadows the field. item_width is in dp, defaults to the
                    // resource integer, and is converted to pixels for the division below.
                    int productWidth = 0;
                    String _productWidth = Json.getJsonString(objOther, "item_width");
                    if (!_productWidth.equals("")) {
                        try {
                            productWidth = Integer.parseInt(_productWidth);
                        } catch (NumberFormatException e) {
                            productWidth = 0;
                        }
                    }
                    if (productWidth == 0) {
                        productWidth = getResources().getInteger(R.integer.activity_front_product_width);
                    }
                    productWidth = Other.dp_to_px(this, productWidth);

                    // Counts how many items fit across the screen, each taking its width plus
                    // padding on both sides. For example, a 1080 px window, 8 px padding and a 300
                    // px item give (1080 - 16) / (300 + 16) = 1064 / 316 = 3 by integer division;
                    // with 2 rows this requests 6 items. An item wider than the screen gives 0
                    // columns and a query limit of 0.
                    columns = (windowWidth - (2 * padding)) / (productWidth + (2 * padding));

                }

                // Holder layout for one block's grid. The item views are added into it later, when
                // the server replies.
                LinearLayout childLayout = new LinearLayout(this);
                LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                childLayout.setLayoutParams(childLayoutParams);

                // Icons are drawn straight from the design entry, with no server request.
                if (Json.getJsonString(objDesign, "type").toLowerCase().equals("icon")) {
                    View addView = FrontDesign.getIconView(this, objDesign, childLayout, objDesign, new FrontDesignActions() {
                        @Override
                        public void OnContainerPressed(String link, JSONObject values) {
                            // Only a container link opens anything here; every other container
                            // link is ignored.
                            if (link.equals("container")) {
                                try {
                                    processDesignAction(link, values, null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void OnItemPressed(String link, JSONObject values, JSONObject value) {
                            try {
                                // An item whose link is url opens its link value through a
                                // chooser.
                                if (link.equals("url")) {
                                    Uri uri = Uri.parse(Json.getJsonString(value, "link"));
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                                    Intent browserIntent = Intent.createChooser(intent, null);
                                    startActivity(browserIntent);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void postInitDesign(JSONArray data, View rootView) {

                        }
                    });

                    parentLayout.addView(addView);

                } else {
                    // The request is asynchronous. childLayout is added now, empty, and filled in
                    // postGetDesignData when the reply arrives, so blocks keep their array order
                    // whichever reply comes back first.
                    getDesignData(childLayout, objDesign, rows * columns);
                    parentLayout.addView(childLayout);

                }

            } else {

                // Layout handed to the view builders for the non-grid types below.
                LinearLayout addLayout = new LinearLayout(this);
                LinearLayout.LayoutParams addLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                addLayout.setLayoutParams(addLayoutParams);
                View addView = null;

                if (designType.equals("picture")) {
                    addView = FrontDesign.getPictureView(this, objDesign, addLayout, objDesign, new FrontDesignActions() {

                        @Override
                        public void OnContainerPressed(String link, JSONObject values) {
                            if (link.equals("container")) {
                                try {
                                    processDesignAction(link, values, null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void OnItemPressed(String link, JSONObject values, JSONObject value) {
                            try {
                                // Picture taps are routed by link name. notification and cart open
                                // those screens, path opens a named screen through openPath,
                                // logout signs out, and whatsapp opens its link with ACTION_VIEW.
                                if (link.equals("notification")) { // Hardcoded menu: Notification
                                    callNotificationActivity();
                                } else if (link.equals("cart")) { // Hardcoded menu: Cart
                                    callItemCartActivity();
                                } else if (link.equals("path")) {
                                    openPath(Json.getJsonString(value, "path"));
                                } else if (link.equals("logout")) {
                                    logoutProcess(Front.this);
                                } else if (link.equals("whatsapp")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(Json.getJsonString(value, "link")));
                                    startActivity(intent);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void postInitDesign(JSONArray data, View rootView) {

                        }
                    });
                    parentLayout.addView(addView);
                } else if (designType.equals("search_item")) {

                    addView = FrontDesign.getSearchView(this, objDesign, addLayout, objDesign, new FrontDesignActions() {
                        @Override
                        public void OnContainerPressed(String link, JSONObject values) {

                        }

                        @Override
                        public void OnItemPressed(String link, JSONObject values, JSONObject value) {
                            try {
                                // search opens the item list filtered by the typed text under the
                                // item group. search_scan starts the barcode scanner, whose result
                                // returns in onActivityResult.
                                if (link.equals("search")) {
                                    callItemListActivity("item", Json.getJsonString(value, "search"));
                                } else if (link.equals("search_scan")) {
                                    barcodeScanner.initiateScan();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void postInitDesign(JSONArray data, View rootView) {

                        }
                    });
                    parentLayout.addView(addView);

                } else if (designType.equals("container")) {

                    // Containers fill their parent in both directions, unlike the wrap-content
                    // height used for the other types.
                    addLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    addView = FrontDesign.getContainerView(this, objDesign, addLayout, new FrontDesignActions() {
                        @Override
                        public void OnContainerPressed(String link, JSONObject values) {
                            if (link.equals("container")) {
                                try {
                                    processDesignAction(link, values, null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void OnItemPressed(String link, JSONObject values, JSONObject value) {
                            try {
                                if (link.equals("notification")) { // Hardcoded menu: Notification
                                    callNotificationActivity();
                                } else if (link.equals("cart")) { // Hardcoded menu: Cart
                                    callItemCartActivity();
                                } else if (link.equals("path")) {
                                    openPath(Json.getJsonString(value, "path"));
                                } else if (link.equals("logout")) {
                                    logoutProcess(Front.this);
                                } else if (link.equals("whatsapp")) {

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(Json.getJsonString(value, "link")));
                                    startActivity(intent);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void postInitDesign(JSONArray data, View rootView) {
                            // The badges live inside the container's root view, so from this point
                            // on refreshCart and refreshNotification have a view to update.
                            textViewCartTotal = rootView.findViewById(R.id.textview_cart_total);
                            textViewNotificationTotal = rootView.findViewById(R.id.textview_notification_total);

                            try {
                                LinearLayout containerLayout = null;
                                // Chooses where nested entries go. A LinearLayout root is used
                                // directly; otherwise the scroll container is used, or the main
                                // container when this entry's link is main.
                                if (!(rootView instanceof LinearLayout)) {

                                    containerLayout = rootView.findViewById(R.id.container_front_main_scroll);
                                    if (Json.getJsonString(objDesign, "link").equals("main")) {
                                        containerLayout = rootView.findViewById(R.id.container_front_main);
                                    }
                                } else {
                                    containerLayout = (LinearLayout) rootView;
                                }

                                // Recurses by parsing the nested designs into the chosen layout,
                                // so a container may hold further containers.
                                parseDesigns(data, containerLayout);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.wtf(Front.class.getName(), "Cart textView: " + textViewCartTotal);
                        }
                    });
                    parentLayout.addView(addView);


                } else if (designType.equals("subcontainer")) {

                    // Sized the same as a container, but a subcontainer's taps handle only
                    // whatsapp, and it does not look up the badges.
                    addLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    addView = FrontDesign.getSubContainerView(this, objDesign, addLayout, new FrontDesignActions() {
                        @Override
                        public void OnContainerPressed(String link, JSONObject values) {

                        }

                        @Override
                        public void OnItemPressed(String link, JSONObject values, JSONObject value) {
                            try {

                                if (link.equals("whatsapp")) {

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(Json.getJsonString(value, "link")));
                                    startActivity(intent);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void postInitDesign(JSONArray data, View rootView) {
                            try {

                                LinearLayout containerLayout = null;
                                if (!(rootView instanceof LinearLayout)) {
                                    containerLayout = rootView.findViewById(R.id.container_front_main_scroll);
                                    if (Json.getJsonString(objDesign, "link").equals("main")) {
                                        containerLayout = rootView.findViewById(R.id.container_front_main);
                                    }
                                } else {
                                    containerLayout = (LinearLayout) rootView;
                                }

                                parseDesigns(data, containerLayout);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    parentLayout.addView(addView);

                    // Remove default whatsapp contact
                    View mainView = parentLayout.getRootView();
                    // Looked up from the root of the whole view tree, not just parentLayout. The
                    // null check covers layouts that lack that view.
                    View whatsappContainer = mainView.findViewById(R.id.imageview_whatsapp_container);
                    if (whatsappContainer != null) {
                        whatsappContainer.setVisibility(View.GONE);
                    }

                }


            }


        }

    }

    /**
     * Requests the items for one grid block. The payload holds the design id plus id_user and
     * query_limit, and is encrypted with a random IV, so each request gets its own IV.
     */
    private void getDesignData(LinearLayout container, JSONObject design, int row) {
        String requestUrl = "ecommerce/front/getdesigndata";

        try {
            JSONObject extra = new JSONObject();
            // row is the rows-times-columns product from parseDesigns, and caps how many items the
            // server returns.
            extra.put("id_user", this.idUser);
            extra.put("query_limit", row);

            JSONObject requestData = new JSONObject();
            // Payload shape is {id: design id, extra: {id_user, query_limit}}, serialised and then
            // encrypted with the app's default key.
            requestData.put("id", Json.getJsonString(design, "id"));
            requestData.put("extra", extra);

            String encryptionIV = Crypt.generateRandomInitializationVector();
            String encryptedJson = Crypt.encrypt(App.cryptDefaultKey, encryptionIV, requestData.toString());

            // The callbacks run later. container and design are captured so the reply fills the
            // right block.
            super.baseActivityPostJsonResponseJson(requestUrl, encryptedJson, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    Log.wtf(getClass().getName(), "getdesigndata success: " + design + ", " + row);

                    try {
                        // Only the reply's data object is passed on. A reply without it throws, is
                        // logged, and leaves the block empty.
                        postGetDesignData(container, design, jsonResponse.getJSONObject("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(JSONObject jsonResponse, String code) {
                    Log.wtf(getClass().getName(), "getdesigndata failure: " + design + ", " + row);

                    try {
                        // Message fallback: a supplied code wins, then the reply's error field,
                        // then its message field, then the generic server error string.
                        if (Text.isEmptyString(code)) {
                            code = Json.getJsonString(jsonResponse, "error");
                            if (code.equals("")) {
                                code = Json.getJsonString(jsonResponse, "message");
                            }

                            if (code.equals("")) {
                                code = getResources().getText(R.string.http_server_error).toString();
                            }
                        }

                        Http.failedJsonResponseAction(Front.this, code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders a server reply into the block's holder layout according to the entry's type. icon is
     * not listed because icons never request data, and any unlisted type leaves the holder empty.
     */
    private void postGetDesignData(LinearLayout container, JSONObject designData, JSONObject data) throws JSONException {
        String dType = Json.getJsonString(designData, "type").toLowerCase();

        FrontDesignActions designActions = new FrontDesignActions() {
            @Override
            public void OnContainerPressed(String link, JSONObject values) {
                if (link.equals("container")) {
                    try {

                        processDesignAction(link, values, null);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }


            @Override
            public void OnItemPressed(String link, JSONObject values, JSONObject value) {
                // Item taps go through processDesignAction with the tapped item. Wishlist taps
                // send a save or delete request for that item.
                if (link.equals("item")) {
                    try {

                        processDesignAction(link, values, value);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return;

                } else if (link.equals("wishlist_save")) {

                    saveWishlist(value);

                } else if (link.equals("wishlist_delete")) {

                    deleteWishlist(value);

                }
            }

            @Override
            public void postInitDesign(JSONArray data, View rootView) {

            }
        };

        // id_user is merged into the reply before rendering, so the view builders receive the
        // current user along with the items.
        data.put("id_user", this.idUser);

        if (dType.equals("promotion")) {

            FrontDesign.getPromotionView(this, designData, container, data, designActions);

        } else if (dType.equals("groupitem")) {

            FrontDesign.getGroupItemView(this, designData, container, data, designActions);

        } else if (dType.equals("brand")) {

            FrontDesign.getBrandView(this, designData, container, data, designActions);

        } else if (dType.equals("category")) {

            FrontDesign.getCategoryView(this, designData, container, data, designActions);

        } else if (dType.equals("categorymulti")) {

            FrontDesign.getCategoryMultiView(this, designData, container, data, designActions);
        }

    }

    /**
     * Works out a target link and an optional code from either the tapped container or the tapped
     * item, preferring link_url over link, then passes them to postProcessDesignAction. Nothing
     * happens if the matching object is null or the type is neither container nor item.
     */
    private void processDesignAction(String type, JSONObject container, JSONObject item) throws JSONException {

        Log.wtf(getClass().getName(), "Pre Process Design Container: " + type + " - " + container + " - " + item);

        if (type.equals("container") && container != null) {
            String containerLink = Json.getJsonString(container, "link_url");
            if (containerLink.equals("")) {
                containerLink = Json.getJsonString(container, "link");
            }

            // Container links carry their code after the first hyphen. For example,
            // "item_list_brand-42" gives link item_list_brand and code 42, which opens the list
            // filtered to brand 42; "a-b-c" gives link a and code b-c.
            if (containerLink.contains("-")) {
                int separatorIndex = containerLink.indexOf("-");
                String processCode = containerLink.substring(separatorIndex + 1);
                containerLink = containerLink.substring(0, separatorIndex);

                postProcessDesignAction(containerLink, processCode, item);


            } else {
                postProcessDesignAction(containerLink, null, item);
            }


        } else if (type.equals("item") && item != null) {
            String containerLink = Json.getJsonString(item, "link_url");
            if (containerLink.equals("")) {
                containerLink = Json.getJsonString(item, "link");
            }

            // Items keep their code in a separate link_code field instead of inside the link.
            String code = Json.getJsonString(item, "link_code");
            if (!code.equals("")) {
                postProcessDesignAction(containerLink, code, item);

            } else {
                postProcessDesignAction(containerLink, null, item);
            }
        }

    }

    /**
     * Maps a link type to a screen. With a non-empty code, brand and category links open the item
     * list filtered by that code; without one they open the unfiltered list. item opens the item
     * screen, and a type starting with http is treated as a URL and opened through a chooser. Any
     * other type does nothing.
     */
    private void postProcessDesignAction(String type, String code, JSONObject item) throws JSONException {
        Log.wtf(getClass().getName(), "Process Design Container: " + type + " - " + code + " - " + item);

        if (code != null && !code.equals("")) {
            if (type.equals("item_list_brand")) {
                callItemListActivity("brand", code);
            } else if (type.equals("item_list_category")) {
                callItemListActivity("category", code);
            } else if (type.equals("item_list")) {
                callItemListActivity();
            } else if (type.equals("item") && item != null) {
                callItemActivity(item);
            } else if (type.startsWith("http")) {
                Uri uri = Uri.parse(type);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                Intent browserIntent = Intent.createChooser(intent, null);
                startActivity(browserIntent);
            }
        } else {
            if (type.equals("item_list_brand")) {
                callItemListActivity();
            } else if (type.equals("item_list_category")) {
                callItemListActivity();
            } else if (type.equals("item_list")) {
                callItemListActivity();
            } else if (type.equals("item") && item != null) {
                callItemActivity(item);
            } else if (type.startsWith("http")) {
                Uri uri = Uri.parse(type);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                Intent browserIntent = Intent.createChooser(intent, null);
                startActivity(browserIntent);
            }
        }
    }


    /**
     * Sends the item's id and the user id to the save-wishlist endpoint while a loading dialog is
     * shown. Success shows a toast and rebuilds the screen; failure goes to the base class
     * handler.
     */
    private void saveWishlist(JSONObject item) {
        String requestUrl = "ecommerce/transaction/savewishlist";

        try {
            JSONObject requestData = new JSONObject();
            requestData.put("id_item", Json.getJsonString(item, "id"));
            requestData.put("id_user", this.idUser);

            // The IV is derived from the current time in milliseconds, not from the random
            // generator that getDesignData uses.
            String encryptionIV = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String encryptedJson = Crypt.encrypt(App.cryptDefaultKey, encryptionIV, requestData.toString());

            // The dialog is dismissed in both callbacks, so it closes whether the request succeeds
            // or fails.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            dialog.show();

            super.baseActivityPostJsonResponseJson(requestUrl, encryptedJson, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    dialog.dismiss();
                    postSaveWishlist();
                }

                @Override
                public void onFailure(JSONObject jsonResponse, String code) {
                    dialog.dismiss();

                    try {
                        // Failure handling is left to the base class helper, unlike the delete and
                        // subscribe requests, which work out their message locally.
                        Front.super.onCommonHttpFailure(jsonResponse, code, false);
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
     * After the toast, the whole design is rebuilt, which requests every grid block again so item
     * state comes from fresh server replies.
     */
    private void postSaveWishlist() {

        Toast.makeText(getApplicationContext(), getResources().getText(R.string.front_product_success_savewishlist_label), Toast.LENGTH_LONG).show();

        setUpDesign();
    }


    /**
     * Mirrors saveWishlist for the delete endpoint, but resolves failure messages locally with the
     * same error, message, then server-error fallback as getDesignData.
     */
    private void deleteWishlist(JSONObject item) {
        String requestUrl = "ecommerce/transaction/deletewishlist";

        try {
            JSONObject requestData = new JSONObject();
            requestData.put("id_item", Json.getJsonString(item, "id"));
            requestData.put("id_user", this.idUser);

            String encryptionIV = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String encryptedJson = Crypt.encrypt(App.cryptDefaultKey, encryptionIV, requestData.toString());

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            dialog.show();

            super.baseActivityPostJsonResponseJson(requestUrl, encryptedJson, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    dialog.dismiss();
                    postDeleteWishlist();
                }

                @Override
                public void onFailure(JSONObject jsonResponse, String code) {
                    dialog.dismiss();

                    try {
                        if (Text.isEmptyString(code)) {
                            code = Json.getJsonString(jsonResponse, "error");
                            if (code.equals("")) {
                                code = Json.getJsonString(jsonResponse, "message");
                            }

                            if (code.equals("")) {
                                code = getResources().getText(R.string.http_server_error).toString();
                            }
                        }

                        Http.failedJsonResponseAction(Front.this, code);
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

        Toast.makeText(getApplicationContext(), getResources().getText(R.string.front_product_success_deletewishlist_label), Toast.LENGTH_LONG).show();

        setUpDesign();
    }

    /**
     * Posts the email, encrypted the same way as the wishlist requests, behind a loading dialog.
     * Success only shows a toast and does not rebuild the screen.
     */
    private void saveSubscribe(String email) {
        String requestUrl = "ecommerce/user/savesubscribe";

        try {
            JSONObject requestData = new JSONObject();
            requestData.put("email", email);

            String encryptionIV = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String encryptedJson = Crypt.encrypt(App.cryptDefaultKey, encryptionIV, requestData.toString());

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            dialog.show();

            super.baseActivityPostJsonResponseJson(requestUrl, encryptedJson, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    dialog.dismiss();
                    postSaveSubscribe();
                }

                @Override
                public void onFailure(JSONObject jsonResponse, String code) {
                    dialog.dismiss();

                    try {
                        if (Text.isEmptyString(code)) {
                            code = Json.getJsonString(jsonResponse, "error");
                            if (code.equals("")) {
                                code = Json.getJsonString(jsonResponse, "message");
                            }

                            if (code.equals("")) {
                                code = getResources().getText(R.string.http_server_error).toString();
                            }
                        }

                        Http.failedJsonResponseAction(Front.this, code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void postSaveSubscribe() {
        Toast.makeText(getApplicationContext(), getResources().getText(R.string.front_dialog_success_savesubscribe_label), Toast.LENGTH_LONG).show();
    }


    /**
     * Counts rows in the local cart table and shows that count on the cart badge, hiding the badge
     * when the table is empty. The count is of rows, not the sum of quantities: two rows with
     * quantities 3 and 1 show 2.
     */
    private void refreshCart() {
        String[] selectClause = new String[]{"id", "quantity"};
        String whereClause = "";
        String[] values = new String[]{};
        String orderBy = "";
        String groupBy = "";
        String limit = "";
        String tableName = "cart";

        try {
            ArrayList<android.content.ContentValues> availableCart;
            // Empty where, order, group and limit strings select every row. Database errors are
            // only logged and leave the badge unchanged.
            availableCart = LocalSQLDatabase.getInstance(this).loadAllData(tableName, selectClause, whereClause, values, orderBy, groupBy, limit, "");
            int cartSize = availableCart.size();
            if (this.textViewCartTotal != null) {
                if (cartSize > 0) {
                    this.textViewCartTotal.setText(Integer.toString(cartSize));
                    this.textViewCartTotal.setVisibility(View.VISIBLE);
                } else {
                    this.textViewCartTotal.setText("");
                    this.textViewCartTotal.setVisibility(View.GONE);
                }
            }

            Log.wtf(getClass().getName(), "Cart size: " + cartSize + ", " + availableCart);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The badge count is the number of lines in the stored notification text, as counted by
     * Text.countLines. An empty string hides the badge; text with three lines shows 3.
     */
    private void refreshNotification() {
        String notification = AppSharedPreferences.getInstance().get(App.sharedPreferencesNotificationTextIndex, "");
        int notificationSize = Text.countLines(notification);

        if (this.textViewNotificationTotal != null) {
            if (!notification.equals("") && notificationSize > 0) {
                this.textViewNotificationTotal.setText(Integer.toString(notificationSize));
                this.textViewNotificationTotal.setVisibility(View.VISIBLE);
            } else {
                this.textViewNotificationTotal.setText("");
                this.textViewNotificationTotal.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Asks for an email in a dialog and submits it only when it matches Android's email pattern.
     */
    private void showSubscribeConfirmation() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_front_subscribe, null);
        TextInputEditText editTextEmail = dialogView.findViewById(R.id.textinputedittext_email);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.InverseDialogTheme)
                .setView(dialogView)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.main_dialog_bluetooth_ok_label), null)
                .setNegativeButton(getString(R.string.main_dialog_bluetooth_cancel_label), null)
                .create();

        // The button listeners are replaced after the dialog shows because the builder's buttons
        // dismiss it on any tap. This way an invalid email shows a toast and leaves the dialog
        // open for correction.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {
                AlertDialog mDialog = (AlertDialog) dialog1;

                // OK
                Button buttonPositive = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String email = editTextEmail.getText().toString();

                        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            saveSubscribe(email);
                            dialog1.dismiss();
                        } else {
                            Toast.makeText(Front.this.getApplicationContext(), getResources().getText(R.string.front_dialog_warning_email_invalid_label), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                Button buttonNegative = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog1.dismiss();
                    }
                });
            }
        });

        dialog.show();

    }


    // UTILITIES
    private void openPath(String path) {
        // Named paths map to activities here. Paths this screen handles itself fall through to the
        // checks below with targetActivity still null.
        Class<?> targetActivity = null;
        Bundle bundle = new Bundle();

        // The switch matches the trimmed path, while the checks after it compare the path as it
        // was passed in.
        switch (path.trim()) {
            case "listlocation":
                targetActivity = List.class;
                break;
            case "aboutus":
                targetActivity = StaticData.class;
                bundle.putString("id", "about_us");
                break;
            case "termsandcondition":
                targetActivity = StaticData.class;
                bundle.putString("id", "tnc");
                break;
            case "profile":
                targetActivity = Profile.class;
                break;
            case "transactionuser":
                targetActivity = TransactionUser.class;
                break;
            case "membercard":
                targetActivity = MemberCard.class;
                break;
            case "setting":
                targetActivity = Application.class;
                break;
            case "register":
                targetActivity = Register.class;
                break;
            case "login":
                targetActivity = Login.class;
                break;
            // share is listed but sets no activity, so it reaches the share branch below.
            case "share":
                break;
        }

        if (targetActivity != null) {

            callPathActivity(targetActivity, bundle);

        } else {
            if (path.equals("subscribe")) {

                showSubscribeConfirmation();

            } else if (path.equals("wishlist")) {

                callItemWishlistActivity();

            } else if (path.equals("share")) {

                callItemShare();

            } else if (path.equals("logout")) {

                logoutProcess(this);

            } else {
                // Unknown paths are logged and reported with a not-found toast.
                Log.wtf(getClass().getName(), path);
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.menu_error_notfound_label), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void callPathActivity(Class<?> pathClass, Bundle data) {
        // Extras go under a single data key as a Bundle. StaticData receives its page id inside
        // it, for example about_us or tnc.
        Intent intent = new Intent(this, pathClass);
        intent.putExtra("data", data);
        startActivity(intent);
    }

    // ACTIVITIES UTILITY
    private void callItemActivity(JSONObject item) throws JSONException {
        // Passes the id separately and the full item as a JSON string. Request code 1 lets
        // onActivityResult refresh the badges when the screen returns OK.
        Intent intent = new Intent(this, Item.class);
        intent.putExtra("id", Json.getJsonString(item, "id"));
        intent.putExtra("item", item.toString());
        startActivityForResult(intent, 1);
    }

    private void callItemListActivity() {
        // Both arguments null means no filter.
        this.callItemListActivity(null, null);
    }

    private void callItemListActivity(String searchGroup, String id) {

        Intent intent = new Intent(this, com.miritix.ecommerce.activities.main.defaults.item.List.class);
        // Filters are added only when both the group and the id are non-empty, so a half-specified
        // filter opens the unfiltered list.
        if (searchGroup != null && !searchGroup.equals("") &&
                id != null && !id.equals("")) {
            intent.putExtra("searchgroup", searchGroup);
            intent.putExtra("id", id);

        }

        startActivityForResult(intent, 4);
    }

    private void callItemWishlistActivity() {
        Bundle bundle = new Bundle();
        // The wishlist reuses the item list screen in wishlist mode, under the same request code
        // 4.
        bundle.putString("mode", "wishlist");

        Intent intent = new Intent(this, com.miritix.ecommerce.activities.main.defaults.item.List.class);
        intent.putExtra("data", bundle);

        startActivityForResult(intent, 4);
    }

    private void callItemShare() {
        String package_name = getPackageName();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The shared text is the app's store listing address, built from this app's package name.
        String chooser_link = "https://play.google.com/store/apps/details?id=" + package_name;
        intent.putExtra(Intent.EXTRA_TEXT, chooser_link);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "Share Link Apps"));
    }

    private void callItemCartActivity() {
        Intent intent = new Intent(this, Cart.class);
        // Code 7 sends the cart's result, including its search_item request, through
        // onActivityResult.
        startActivityForResult(intent, 7);
    }

    private void callNotificationActivity() {
        Intent intent = new Intent(this, com.miritix.ecommerce.activities.main.defaults.notification.List.class);
        // Code 11 makes onActivityResult refresh both badges when the notification list returns
        // OK.
        startActivityForResult(intent, 11);
    }

    /**
     * Callback set passed to every FrontDesign builder: container taps, item taps carrying the
     * tapped entry's JSON, and a hook that runs after a view is built, receiving its nested design
     * array and root view.
     */
    public interface FrontDesignActions {
        /**
         * link names the action, and values is the container's JSON, which processDesignAction
         * reads for link_url or link.
         */
        public void OnContainerPressed(String link, JSONObject values);

        /**
         * value is the tapped entry's JSON, from which Front reads link, path, search or the item
         * itself.
         */
        public void OnItemPressed(String link, JSONObject values, JSONObject value);

        /**
         * Front acts on this only for container and subcontainer entries, to find the badges and
         * to recurse into the nested data.
         */
        public void postInitDesign(JSONArray data, View rootView);
    }

}
