/*
 * Renders the settings screen from the "setting_list" array inside the stored "global_setting"
 * JSON, inflating one row per entry into a list container. Rows of type "switch" get a
 * SwitchMaterial whose state comes from the saved "application_notification" preference, or from
 * the entry's "default" when nothing is saved yet. A row with id "notification" flips that switch
 * and saves the new value when tapped. A row with id "newsletter_off" opens a dialog that asks for
 * an email address. A valid address is encrypted with a time-based IV and posted to the
 * unsubscribe endpoint, and the reply's "total_data" count decides which toast appears.
 */
package com.miritix.ecommerce.activities.main.defaults.setting;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Json;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends AppBaseActivity {
    private LinearLayout container;
    /**
     * Tag placed on every generated switch, so setNotification can find the switch inside
     * whichever row was tapped.
     */
    private static String typeSwitch = "type_switch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application);
        initView();
    }

    private void initView() {
        try {
            AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
            JSONObject jsonObjectSetting = new JSONObject(appSharedPreferences.get("global_setting", "{}"));
            String settingList = Json.getJsonString(jsonObjectSetting, "setting_list");
            container = findViewById(R.id.container_list);
            // If setting_list does not parse as a JSON array, this throws and no rows are built.
            // The base activity setup after the catch still runs.
            JSONArray jsonArray = new JSONArray(settingList);
            if (jsonArray.length() > 0) {
                // The rows are built on the UI thread, which alone may add views to the shown
                // screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject object = jsonArray.getJSONObject(i);
                                // Each row is inflated without a parent and is only added to the
                                // container at the end of its loop pass.
                                View item = getLayoutInflater().inflate(R.layout.sub_activity_setting_item, null);
                                String name = Json.getJsonString(object, "name");
                                TextView textViewName = item.findViewById(R.id.textview_label);
                                textViewName.setText(name);
                                if (Json.getJsonString(object, "type").equals("switch") == true) {
                                    LinearLayout linearLayoutType = item.findViewById(R.id.container_type);
                                    // Removes whatever the layout placed in the type slot, so the
                                    // switch becomes its only child.
                                    linearLayoutType.removeAllViews();
                                    // Every switch row reads this same key, whatever its id.
                                    String value = appSharedPreferences.get("application_notification", null);
                                    if (value == null) {
                                        // The entry's default is used as-is. For example, a
                                        // default of "1" or "TRUE" leaves the switch off, because
                                        // only the exact string "true" turns it on.
                                        value = Json.getJsonString(object, "default");
                                    }
                                    SwitchMaterial switchMaterial = new SwitchMaterial(Application.this);
                                    switchMaterial.setChecked(value.equals("true") ? true : false);
                                    switchMaterial.setTag(typeSwitch);
                                    // The initial thumb colour is set through a tint list. Later
                                    // changes recolour it through the listener below, so the
                                    // colour keeps following the checked state.
                                    if (value.equals("true") == true) {
                                        switchMaterial.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplication(), R.color.maroon)));
                                    }
                                    else {
                                        switchMaterial.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplication(), R.color.darkgrey)));
                                    }
                                    switchMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                            if (b == true) {
                                                switchMaterial.getThumbDrawable().setColorFilter(ContextCompat.getColor(getApplication(), R.color.maroon), PorterDuff.Mode.SRC_IN);
                                            }
                                            else {
                                                switchMaterial.getThumbDrawable().setColorFilter(ContextCompat.getColor(getApplication(), R.color.darkgrey), PorterDuff.Mode.SRC_IN);
                                            }
                                        }
                                    });
                                    linearLayoutType.addView(switchMaterial);
                                }
                                // The id decides what a tap on the row does. Rows with any other
                                // id get no click handler.
                                String id = Json.getJsonString(object, "id");
                                if (id.equals("notification") == true) {
                                    item.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            setNotification(view);
                                        }
                                    });
                                }
                                else if (id.equals("newsletter_off") == true) {
                                    item.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            showUnSubscribeConfirmation();
                                        }
                                    });
                                }
                                // A JSONException is caught inside each pass of the loop, so one
                                // bad entry is skipped while the rows after it are still added.
                                container.addView(item);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        super.initAppBaseActivity();
        super.setAppBaseActivityTitle(null);
    }

    private void setNotification(View view) {
        SwitchMaterial switchMaterial = view.findViewWithTag(typeSwitch);
        // Inverts the current state: a switch that is on becomes false, which is saved as the
        // string "false". That is the same text the row-building code compares against when the
        // screen is reopened.
        boolean checked = (switchMaterial.isChecked() ? false : true);

        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
        appSharedPreferences.save("application_notification", Boolean.toString(checked));
        // setChecked fires the change listener, which recolours the thumb to match.
        switchMaterial.setChecked(checked);
    }

    private void showUnSubscribeConfirmation() {
        View layoutView = getLayoutInflater().inflate(R.layout.dialog_setting_unsubscribe, null);
        TextInputEditText editTextEmail = layoutView.findViewById(R.id.textinputedittext_email);

        // Neither button gets a click handler at build time. This stops them from closing the
        // dialog on their own, so the email check below decides whether it closes.
        AlertDialog dialog = new AlertDialog.Builder(Application.this, R.style.InverseDialogTheme)
                .setView(layoutView)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.main_dialog_bluetooth_ok_label), null) //Set to null. We override the onclick
                .setNegativeButton(getString(R.string.main_dialog_bluetooth_cancel_label), null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // The buttons only exist once the dialog has been shown, so the handlers are
                // attached here and not before show().
                final AlertDialog d = (AlertDialog) dialogInterface;
                Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String stringEmail = editTextEmail.getText().toString();

                        // An invalid address keeps the dialog open and shows a warning. Only a
                        // matching address is sent, and only then does the dialog close.
                        if (Patterns.EMAIL_ADDRESS.matcher(stringEmail).matches() == true) {
                            saveUnSubscribe(stringEmail);
                            dialogInterface.dismiss();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getResources().getText(R.string.setting_dialog_warning_email_invalid_label), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    private void saveUnSubscribe(String email) {
        try {
            // The request body is {"email": ...}, serialised and then encrypted as a whole.
            JSONObject object = new JSONObject();
            object.put("email", email);

            // The IV is derived from the current time in milliseconds, so two requests made in
            // different milliseconds use different IVs.
            String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));

            AlertDialog dialogLoading = new AlertDialog.Builder(Application.this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            // The loading dialog is shown before the request is sent, and each callback dismisses
            // it first.
            dialogLoading.show();
            String url = "ecommerce/user/deletesubscribe";
            String encrypted = Crypt.encrypt(App.cryptDefaultKey, iv, object.toString());
            super.baseActivityPostJsonResponseJson(url,
                    encrypted,
                    new OnBaseActivityHttpRequest() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            dialogLoading.dismiss();
                            try {
                                // If "total_data" is missing or not a number, this throws and is
                                // caught below, so no result toast is shown.
                                JSONObject objectData = new JSONObject(Json.getJsonObject(jsonObject, "data").toString());
                                int totalData = objectData.getInt("total_data");
                                postSaveUnSubscribe(totalData, email);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject jsonObject, String message) {
                            dialogLoading.dismiss();
                            try {
                                Application.super.onCommonHttpFailure(jsonObject, message, false);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any count above zero shows the success message. Zero or below shows the warning that the
     * email was not found: for example, 1 shows success and 0 shows the warning.
     */
    private void postSaveUnSubscribe(int totalData, String email) {
        if (totalData > 0) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.setting_dialog_success_saveunsubscribe_label), Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.setting_dialog_warning_saveunsubscribe_noemail_label), Toast.LENGTH_LONG).show();
        }
    }
}
