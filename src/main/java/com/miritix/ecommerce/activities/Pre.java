/*
 * Splash screen that fades in the logo and waits for the same duration on a serial task. It then
 * posts an encrypted request to auth/authglobal. On success it stores the returned settings and
 * application structure, replaces the server menu rows in the local database, and routes to Main
 * if a login is stored, or otherwise to one of two Front screens chosen from the stored structure.
 * It also schedules a broadcast that restarts the socket. On failure it shows a message and exits,
 * clearing stored data.
 */
package com.miritix.ecommerce.activities;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.main.Main;
import com.miritix.ecommerce.activities.main.defaults.Front;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.services.LocalSQLDatabase;
import com.miritix.ecommerce.utilities.common.AsyncTaskProcess;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Text;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pre extends AppBaseActivity {

    private ImageView imageViewLogo;

    /**
     * One resource duration drives both the logo fade and the delay before the request, so the
     * request starts about when the fade ends.
     */
    private int mediumDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre);

        initView();
    }

    private void initView() {
        // Object Init
        mediumDuration = getResources().getInteger(R.integer.animation_medium);

        // Display show animation
        imageViewLogo = findViewById(R.id.imageview_logo);
        imageViewLogo.animate().alpha(1).setDuration(mediumDuration);    // Display

        // Delay Process
        super.addThread(new AsyncTaskProcess.TaskProcess() {
            @Override
            public void process(final AsyncTaskProcess process) {
                try {
                    // An interrupted sleep is only logged; the cancelled check below decides what
                    // happens next.
                    Thread.sleep(mediumDuration);   // Delay
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!process.isCancelled()) {                       // Check if not cancelled
                    Pre.this.runOnUiThread(new Runnable() {         // Execute on ui thread
                        @Override
                        public void run() {
                            // Load global parameters
                            getGlobalParameters();
                        }
                    });
                } else {
                    // The task is cancelled when the splash pauses during the delay, and then the
                    // splash closes instead of loading parameters.
                    finish();
                }
            }
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void getGlobalParameters() {
        try {
            // Params
            JSONObject paramsJsonObject = new JSONObject();
            paramsJsonObject.put("current_version", 10014);

            // The initialization vector is derived from the current millisecond timestamp, so it
            // varies between launches. It goes to Crypt.encrypt together with the serialized
            // params.
            String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            // The encrypted string is the params object, and the helper sends its toString(),
            // which for a String is the string itself.
            super.baseActivityPostJsonResponseJson(
                    "auth/authglobal",
                    Crypt.encrypt(App.cryptDefaultKey, iv, paramsJsonObject.toString()),
                    new OnBaseActivityHttpRequest() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try{
                                // Set global parameters
                                setGlobalParameters(json.getJSONObject("data"));

                                // Check Version, unless the splash closed for a missing menu list
                                if (!isFinishing() && validateApplicationVersion(json.getJSONObject("data"))) {
                                    // Check user login
                                    checkUserLogin();
                                }

                                // Scheduled after every successful reply, including the case where
                                // the splash already finished for a missing menu.
                                runSocket();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject errorJson, String responseMessage) {
                            try {
                                // Same message order as onCommonHttpFailure, but this always exits
                                // the app afterwards, clearing both user and server data, with no
                                // fail_token case.
                                String uiMessage = responseMessage;

                                if (Text.isEmptyString(uiMessage)) {
                                    uiMessage = Json.getJsonString(errorJson, "error");
                                    if (uiMessage.equals("")) {
                                        uiMessage = Json.getJsonString(errorJson, "message");
                                    }
                                    if (uiMessage.equals("")) {
                                        uiMessage = getResources().getText(R.string.http_server_error).toString();
                                    }
                                }
                                Http.failedJsonResponseAction(Pre.this, uiMessage);
                                exitApp(Pre.this);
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

    private void runSocket() {
        // The Handler is created on the UI thread here, so the broadcast runs there after
        // delay_long. It is sent through the App instance, so it still fires after the splash has
        // finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent broadcastIntent = new Intent(App.restartSocketIntentLabel);
                App.getInstance().sendBroadcast(broadcastIntent);
            }
        }, getResources().getInteger(R.integer.delay_long));
    }

    private boolean validateApplicationVersion(JSONObject applicationVersion) throws JSONException {
        Other.largeLog(getClass().getName(), "Data in application version: " + applicationVersion);
        JSONObject setting = new JSONObject(Json.getJsonObject(applicationVersion, "setting").toString());
        Json.getJsonString(new JSONObject(Json.getJsonObject(setting, "version").toString()), "valid").equals("valid");
        return true;
    }

    private void showUpdateDialog(final String customUrl) {
        View view = getLayoutInflater().inflate(R.layout.dialog_pre_update, null);

        final AlertDialog dialog = new AlertDialog.Builder(Pre.this, R.style.InverseDialogTheme)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.main_dialog_bluetooth_ok_label), null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String appPackageName = getPackageName();

                        try {
                            if (!customUrl.equals("")) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(customUrl)));
                            } else {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            }
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        finish();
                    }
                });
            }
        });
        dialog.show();
    }

    private void setGlobalParameters(JSONObject data) throws JSONException {
        // Set global settings
        if (Json.validateJsonObject(data, "setting")) {
            // Stored as raw JSON strings under fixed preference keys. When a key is not accepted,
            // the previously stored value stays.
            AppSharedPreferences.getInstance().save("global_setting", data.getString("setting"));
        }
        // Set global application structure
        if (Json.validateJsonObject(data, "application_structure")) {
            AppSharedPreferences.getInstance().save("application_structure", data.getString("application_structure"));
        }
        // Set global application menu
        if (Json.validateJsonObject(data, "application_menu")) {
            setLocalMenus(data.getJSONArray("application_menu"));
        } else {
            // Without a menu list the splash closes right after the toast, and success handling
            // then skips routing because isFinishing is true.
            Toast.makeText(getApplicationContext(), getString(R.string.pre_menu_warning_no_item), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setLocalMenus(JSONArray jsonArray) {
        LocalSQLDatabase db = LocalSQLDatabase.getInstance(Pre.this);
        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();

        // All earlier server menu rows are removed first, before the new list is parsed. If an
        // item fails to parse, nothing is inserted and those rows stay removed.
        db.deleteData("menu", " form = ? ", new String[]{"serverdata"}, true);

        String username = appSharedPreferences.get("current_username", "");

        ArrayList<ContentValues> cv = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // An item is kept when it needs a login and a username is stored, when it needs a
                // logout and none is stored, or when required_login is "false". For example, with
                // no stored username, an item with required_login "true" is dropped, and one with
                // required_login "false" is kept whatever required_logout says.
                if ((
                        Json.getJsonString(jsonObject, "required_login").equals("true") &&
                                !username.equals("")
                ) ||
                        (
                                Json.getJsonString(jsonObject, "required_logout").equals("true") &&
                                        username.equals("")
                        ) ||
                        (
                                Json.getJsonString(jsonObject, "required_login").equals("false")
                        )) {
                    ContentValues cvLocal = new ContentValues();
                    cvLocal.put("code", Json.getJsonString(jsonObject, "code"));
                    cvLocal.put("id", Json.getJsonString(jsonObject, "id"));
                    cvLocal.put("name", Json.getJsonString(jsonObject, "name"));
                    cvLocal.put("note", Json.getJsonString(jsonObject, "note"));
                    cvLocal.put("form", "serverdata");

                    cvLocal.put("parent", Json.getJsonString(jsonObject, "parent"));
                    cvLocal.put("path", Json.getJsonString(jsonObject, "path"));
                    cvLocal.put("icon", Json.getJsonString(jsonObject, "icon"));

                    cvLocal.put("created_user", Json.getJsonString(jsonObject, "created_user"));
                    cvLocal.put("created_time", Json.getJsonString(jsonObject, "created_time"));
                    cvLocal.put("modified_user", Json.getJsonString(jsonObject, "modified_user"));
                    cvLocal.put("modified_time", Json.getJsonString(jsonObject, "modified_time"));
                    cv.add(cvLocal);
                }
            }
            // All kept items are written in one call after the loop.
            db.insertAllData("menu", cv, true, false);
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
        }
    }

    private void checkUserLogin() {
        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
        String username = appSharedPreferences.get("current_username", "");
        String userAccess = appSharedPreferences.get("current_access");

        // Both a username and an access value are needed to count as logged in; either one missing
        // sends the user to Front.
        if (username.equals("") || userAccess == null) {
            // Go to Front activity
            callFrontActivity();
        } else {
            // Post login process
            postLoginProcess();
        }

        // Logs only the preference key names, not their values.
        Log.wtf(getClass().getName(), "Preferences:" + AppSharedPreferences.getInstance().get().keySet());
    }

    private void postLoginProcess() {
        callMainActivity();
    }

    /**
     * The notification request extra is copied to the next screen only when present.
     */
    private void callFrontActivity() {
        String notificationRequest = getIntent().getStringExtra(App.notificationRequestIntentLabel);

        Class<?> frontActivityClass = Front.class;
        String applicationStructure = AppSharedPreferences.getInstance().get("application_structure", "{}");
        String isExistsApplicationStructureData = "";
        try {
            // When no structure has been stored, the default "{}" has no data array, and
            // getJSONArray throws. The catch then leaves the static Front screen in place.
            JSONArray jsonArrayApplicationStructure = new JSONObject(applicationStructure).getJSONArray("data");
            for (int i = 0; i < jsonArrayApplicationStructure.length(); i++) {
                JSONObject applicationStructureLocalJsonObject = jsonArrayApplicationStructure.getJSONObject(i);
                // Any entry whose location is front or body, in any letter case, switches to the
                // dynamic Front screen.
                if (Json.getJsonString(applicationStructureLocalJsonObject, "location").toLowerCase().equals("front") || Json.getJsonString(applicationStructureLocalJsonObject, "location").toLowerCase().equals("body")) {
                    isExistsApplicationStructureData = "exists";
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!isExistsApplicationStructureData.equals("")) {
            frontActivityClass = com.miritix.ecommerce.activities.main.dynamics.Front.class;
        }

        Intent intent = new Intent(Pre.this, frontActivityClass);
        if (notificationRequest != null) {
            intent.putExtra(App.notificationRequestIntentLabel, notificationRequest);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Same extra forwarding as callFrontActivity; the splash finishes so back does not return to
     * it.
     */
    private void callMainActivity() {
        String notificationRequest = getIntent().getStringExtra(App.notificationRequestIntentLabel);

        Intent intent = new Intent(Pre.this, Main.class);
        if (notificationRequest != null) {
            intent.putExtra(App.notificationRequestIntentLabel, notificationRequest);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
