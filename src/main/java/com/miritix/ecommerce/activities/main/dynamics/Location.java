/*
 * Builds a screen whose sections come from the "data" list of the cached application structure,
 * fetching each section's items from the server and handing them to LocationDesign to render.
 * onCreate reads the user id from preferences, creates the socket service connection and draws the
 * design. onStart binds the Socket service with that connection, and onStop clears the socket
 * callback and unbinds, so the connection must exist before onStart. For each container design,
 * the postInitDesign callback sends an encrypted request, and its response goes to
 * postGetDesignData, where pressing a container item opens a location dialog.
 */
package com.miritix.ecommerce.activities.main.dynamics;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.services.socket.Socket;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Text;
import com.miritix.ecommerce.utilities.design.LocationDesign;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location extends AppBaseActivity {
    private LinearLayout container;
    private String resourceStaticUrl;
    /**
     * Sent as "id_user" in every design-data request; it stays null if the preference parsing
     * fails before it is read.
     */
    private String idUser;

    /**
     * Set only when the service connects and null until then, which is why onStop checks it.
     */
    private ServiceConnection serviceConnection;
    private Socket socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_dynamic);

        this.initView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(Location.this, Socket.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(this.socket != null){
            // The callback is cleared so the service no longer holds a reference into this
            // activity once it has stopped.
            this.socket.setSocketCallback(null);
        }

        unbindService(this.serviceConnection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result, whatever its codes, rebuilds the whole design from the stored
        // structure.
        this.setUpDesign();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView(){
        try {
            AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();

            // Both reads share one try block, so a JSONException on "global_setting" skips the
            // "current_login" read and leaves idUser null.
            this.resourceStaticUrl = Json.getJsonString(new JSONObject(appSharedPreferences.get("global_setting", "{}")), "url_resource");
            this.idUser = Json.getJsonString(new JSONObject(appSharedPreferences.get("current_login", "{}")), "id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                Socket.LocalBinder binder = (Socket.LocalBinder) service;
                socket = binder.getService();

                // A new callback is registered on every connection, matching the clear in onStop.
                socket.setSocketCallback(new Socket.SocketCallback(){
                    @Override
                    public void onMessageReceived(String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        // The container must be found before setUpDesign, because that method empties and refills
        // it.
        this.container = findViewById(R.id.container);
        this.setUpDesign();
    }

    private void setUpDesign(){
        String data = AppSharedPreferences.getInstance().get("application_structure", "{}");
        Log.wtf(this.getClass().getName(), "Set up Design: " + data);

        try {
            JSONObject jsonObject = new JSONObject(data);

            if(Json.validateJsonObject(jsonObject, "data")){
                // removeAllViews runs before parsing, so a rebuild triggered by onActivityResult
                // replaces the sections instead of adding duplicates.
                JSONArray dataArray = LocationDesign.parseDesigns(jsonObject.getJSONArray("data"));
                this.container.removeAllViews();
                this.parseDesigns(dataArray, this.container);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseDesigns(final JSONArray dataArray, final LinearLayout container) throws JSONException {
        Log.wtf(this.getClass().getName(), "Parse Design: " + dataArray);

        for(int x = 0;x < dataArray.length();x++){
            final JSONObject design = dataArray.getJSONObject(x);

            // Only entries whose type is "container", compared case-insensitively, produce a view;
            // all others are skipped.
            if(Json.getJsonString(design, "type").toLowerCase().equals("container")){
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                container.addView(LocationDesign.getContainerView(this, design, linearLayout, new LocationDesignActions(){
                    @Override
                    public void OnContainerPressed(String frontType, JSONObject jsonObject) {
                    }

                    @Override
                    public void OnItemPressed(String frontType, JSONObject container, JSONObject item) {
                    }

                    @Override
                    public void postInitDesign(JSONArray containerList, View containerView){
                        // Data is requested only if the built container view has a child with id
                        // container, and it always starts with query limit 0.
                        final View mainLayout = containerView.findViewById(R.id.container);
                        if(mainLayout != null){
                            getDesignData(mainLayout, design, 0);
                        }
                    }
                }));
            }
        }
    }

    /**
     * Sends a body shaped like {"id": design id, "extra": {"id_user": idUser, "query_limit":
     * queryLimit}}, encrypted, and passes the reply's "data" object on together with the target
     * view and design.
     */
    private void getDesignData(final View container, final JSONObject jsonObject, final int queryLimit){
        try {
            JSONObject extra = new JSONObject();
            extra.put("id_user", this.idUser);
            extra.put("query_limit", queryLimit);

            JSONObject data = new JSONObject();
            data.put("id", Json.getJsonString(jsonObject, "id"));
            data.put("extra", extra);

            // encrypting request data and make it a request body
            String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));

            // The request body is the Crypt.encrypt output under App.cryptDefaultKey and the
            // time-based IV, so the plain JSON is never sent.
            this.baseActivityPostJsonResponseJson("ecommerce/front/getdesigndata", Crypt.encrypt(App.cryptDefaultKey, iv, data.toString()), new AppBaseActivity.OnBaseActivityHttpRequest(){
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // A response without a "data" object throws here; the exception is logged
                        // and the section stays empty.
                        final JSONObject data = response.getJSONObject("data");
                        postGetDesignData(container, jsonObject, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject jsonObject, String message) {
                    try {
                        // When the caller gives no message, it falls back to the response's
                        // "error", then its "message", then the generic server error string.
                        if(Text.isEmptyString(message)){
                            message = Json.getJsonString(jsonObject, "error");
                            if(message.equals(""))
                                message = Json.getJsonString(jsonObject, "message");
                            if(message.equals(""))
                                message = getResources().getText(R.string.http_server_error).toString();
                        }

                        Http.failedJsonResponseAction(Location.this, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postGetDesignData(View container, JSONObject design, JSONObject jsonObject) throws JSONException {
        // Items are added only when the view is a LinearLayout and the response's "data" object
        // itself contains a "data" key.
        if(container instanceof LinearLayout && Json.validateJsonObject(jsonObject, "data")){
            LocationDesign.setContainerItem(this, design, jsonObject, (LinearLayout) container, new LocationDesignActions(){
                @Override
                public void OnContainerPressed(String frontType, JSONObject jsonObject) {
                }

                @Override
                public void OnItemPressed(String frontType, JSONObject container, JSONObject item) {
                    // Only presses on items whose front type is "container" open the dialog; other
                    // types do nothing.
                    if(frontType.equals("container")){
                        try {
                            com.miritix.ecommerce.utilities.dialog.Location.showLocationDialog(Location.this, item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void postInitDesign(JSONArray containerList, View containerView) {
                }
            });
        }
    }

    /**
     * Opens the default location activity with the JSON passed as a string under the "data" extra.
     */
    private void callLocationActivity(final JSONObject data){
        Intent intent = new Intent(this, com.miritix.ecommerce.activities.main.defaults.location.Location.class);
        intent.putExtra("data", data.toString());
        startActivity(intent);
    }

    /**
     * Callbacks that LocationDesign calls for container presses, item presses and the end of
     * building a container. This screen passes one implementation when building containers and
     * another when filling them with items.
     */
    public interface LocationDesignActions {
        void OnContainerPressed(String containerType, final JSONObject containerData);

        void OnItemPressed(String itemType, JSONObject containerData, JSONObject itemData);

        void postInitDesign(final JSONArray design, View container);
    }
}
