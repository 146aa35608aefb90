/*
 * Drives the sign-in screen: it reads the launch intent to decide whether to show a success
 * banner, adds debounced empty-field checks to both inputs, wires three buttons, then restyles the
 * screen from JSON kept in shared preferences under "application_structure" and "global_setting".
 * Pressing login validates both fields, encrypts a JSON payload holding the device id and
 * credentials, posts it to "auth", and on success stores token, alias, login and setting values
 * before clearing the task and opening Pre. The forgot-password dialog either posts directly to
 * "auth/forgotpassword" or first passes through a send-option chooser when a WhatsApp option is
 * configured, then opens Verification.
 */
package com.miritix.ecommerce.activities.main.defaults.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.activities.Pre;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.AsyncTaskProcess;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Text;
import com.miritix.ecommerce.utilities.design.Design;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are looked up once in initView and restyled by initDesign, so every click and text
 * handler assumes onCreate has already finished.
 */
public class Login extends AppBaseActivity {

    /**
     * <p>Set TextInputEditText of login activity.</p>
     */
    private TextInputEditText editTextUsername;

    /**
     * <p>Set TextInputEditText of login activity.</p>
     */
    private TextInputEditText editTextPassword;

    /**
     * <p>Set MaterialButton of login activity.</p>
     */
    private MaterialButton buttonLogin;

    /**
     * <p>Set MaterialButton of login activity.</p>
     */
    private MaterialButton buttonForgotPassword;

    /**
     * <p>Set MaterialButton of login activity.</p>
     */
    private MaterialButton buttonRegister;

    /**
     * <p>Set TextView of login activity.</p>
     */
    private TextView textViewError;

    /**
     * <p>Set TextView of login activity.</p>
     */
    private TextView textViewInfo;

    /**
     * <p>Set string of error.</p>
     */
    private String errorForm;

    /**
     * <p>Set string of warning username.</p>
     */
    private String warningUsername;

    /**
     * <p>Set string of warning password.</p>
     */
    private String warningPassword;

    /**
     * <p>Whether the info verification is shown.</p>
     */
    private boolean verification;

    /**
     * <p>Set string of WhatsApp verification option.</p>
     */
    private String whatsAppVerificationOption;

    /**
     * <p>Set string of info verification.</p>
     */
    private String infoVerification;

    /**
     * <p>When activity instances created.</p>
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before initView, because each findViewById there looks up
        // ids in activity_login and would return null without it.
        setContentView(R.layout.activity_login);

        initView();
    }// end onCreate()

    /**
     * <p>When UI instances.</p>
     */
    private void initView() {

        // The assignment inside the condition stores the extra into verification: a true
        // "verification" extra picks the verification text; otherwise verification takes the
        // "resetpassword" extra and picks the reset text. With neither extra, verification stays
        // false and infoVerification stays null, which is never read because the banner is only
        // filled when verification is true.
        if (verification = getIntent().getBooleanExtra("verification", false)) {
            this.infoVerification = getString(R.string.login_info_verification_success_label);
        } else if (verification = getIntent().getBooleanExtra("resetpassword", false)) {
            this.infoVerification = getString(R.string.login_info_resetpassword_success_label);
        }

        // DELAY is the debounce wait in milliseconds shared by both field watchers below, read
        // from an integer resource so it can be tuned without code changes.
        final int DELAY = getResources().getInteger(R.integer.delay_long);
        warningUsername = getResources().getString(R.string.login_warning_username_empty_label);
        warningPassword = getResources().getString(R.string.login_warning_password_empty_label);
        errorForm = getResources().getString(R.string.login_error_form_label);

        textViewError = findViewById(R.id.textview_error);

        textViewInfo = findViewById(R.id.textview_info);
        // The banner is only visible when one of the two intent extras was true; otherwise it is
        // hidden and emptied so it takes no space.
        if (verification) {
            textViewInfo.setVisibility(View.VISIBLE);
            textViewInfo.setText(this.infoVerification);
        } else {
            textViewInfo.setVisibility(View.GONE);
            textViewInfo.setText("");
        }

        editTextUsername = findViewById(R.id.textinputedittext_email);
        editTextUsername.addTextChangedListener(new TextWatcher() {

            // Each watcher owns its Timer; a cancelled java.util.Timer cannot schedule again,
            // which is why every edit replaces it with a new one.
            private Timer timer = new Timer();

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(final Editable s) {
                // Cancelling drops the pending check from the previous keystroke, so only the last
                // edit within DELAY fires: typing "abc" quickly schedules three tasks, the first
                // two die with their timers, and one check runs DELAY ms after "c".
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread passes the check to addThread from AppBaseActivity, run
                        // on the shared AsyncTask thread pool, and the task posts back through
                        // runOnUiThread because setError must touch the view from the main thread.
                        Login.super.addThread(new AsyncTaskProcess.TaskProcess() {
                            @Override
                            public void process(AsyncTaskProcess base) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // s is the field's Editable, read when the check finally
                                        // runs, so it reflects the latest text; an empty field
                                        // shows the username warning and any content, even spaces
                                        // only, clears it.
                                        if (s.toString().equals("")) {
                                            editTextUsername.setError(warningUsername);
                                        } else {
                                            editTextUsername.setError(null);
                                        }
                                    }
                                });
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, DELAY);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // The password watcher repeats the username logic with its own timer, so the two fields
        // debounce independently.
        editTextPassword = findViewById(R.id.textinputedittext_password);
        editTextPassword.addTextChangedListener(new TextWatcher() {

            private Timer timer = new Timer();

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(final Editable s) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Login.super.addThread(new AsyncTaskProcess.TaskProcess() {
                            @Override
                            public void process(AsyncTaskProcess base) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Same rule as the username: empty text shows the password
                                        // warning, any other text clears the error.
                                        if (s.toString().equals("")) {
                                            editTextPassword.setError(warningPassword);
                                        } else {
                                            editTextPassword.setError(null);
                                        }
                                    }
                                });
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, DELAY);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        buttonLogin = findViewById(R.id.button_login);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateForm marks each empty field with its own warning; the shared errorForm
                // banner appears only when at least one field is empty, and a valid form hides it
                // before the request is sent.
                if (validateForm()) {
                    setFormError(false, "");

                    loginProcess();
                } else {
                    setFormError(true, errorForm);
                }
            }
        });

        // The forgot-password dialog works from this screen and does not need the login fields to
        // be filled.
        buttonForgotPassword = findViewById(R.id.button_forgotpassword);
        buttonForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openForgotPasswordDialog();
            }
        });

        // Registration replaces this screen, since callRegisterActivity finishes the activity.
        buttonRegister = findViewById(R.id.button_register);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callRegisterActivity();
            }
        });

        // initDesign runs last because it restyles the views looked up above; a malformed stored
        // structure throws JSONException, which is printed, and any styling not yet applied keeps
        // the layout defaults.
        try {
            initDesign();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }// end initView()

    /**
     * <p>When UI design instances.</p>
     * @throws JSONException
     */
    private void initDesign() throws JSONException {
        /* Get application structure from shared preferences */
        AppSharedPreferences sharedPreference = AppSharedPreferences.getInstance();
        // The stored structure is parsed with "{}" as the default, so without a saved structure an
        // empty object is read and the checks below, which treat empty strings as not configured,
        // leave the layout styling in place.
        JSONObject objShare = new JSONObject(sharedPreference.get("application_structure", "{}"));

        /* Get properties from data, the whole structure is used when there is no data */
        JSONObject data = objShare;
        // When the structure holds a "data" array, data is reset to null and only set by the first
        // entry whose location is "login", type is "container" and design_code is empty, each
        // compared in lower case; without a "data" key the whole structure is used instead.
        if (Json.validateJsonObject(objShare, "data")) {
            JSONArray dataArr = objShare.getJSONArray("data");
            data = null;

            for (int i = 0; i < dataArr.length(); i++) {
                JSONObject item = dataArr.getJSONObject(i);

                if (Json.getJsonString(item, "location").toLowerCase().equals("login") && Json.getJsonString(item, "type").toLowerCase().equals("container") && Json.getJsonString(item, "design_code").toLowerCase().equals("")) {
                    data = item;

                    break;
                }
            }
        }

        /* Get url resource from local storage */
        String urlResource = "";
        // Global settings give the prefix joined to image names and the WhatsApp option later
        // checked by openForgotPasswordDialog; a parse failure is printed and leaves urlResource
        // empty.
        try {
            /* Get share prefences object */
            AppSharedPreferences sp = AppSharedPreferences.getInstance();

            /* Get global settings object */
            JSONObject glob = new JSONObject(sp.get("global_setting", "{}"));

            urlResource = Json.getJsonString(glob, "url_resource");
            whatsAppVerificationOption = Json.getJsonString(glob, "registration_whatsapp_option");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /* Get other properties */
        JSONObject objOther;
        // The "other" and "colour" values are strings that themselves hold JSON; text that does
        // not parse falls back to an empty object, so styling carries on with defaults.
        String strOther = Json.getJsonString(data, "other");
        try {
            objOther = new JSONObject(strOther);
        } catch (JSONException e) {
            objOther = new JSONObject();
        }

        /* Get colour properties */
        JSONObject objColour;
        String strColour = Json.getJsonString(data, "colour");
        try {
            objColour = new JSONObject(strColour);
        } catch (JSONException e) {
            objColour = new JSONObject();
        }

        /* Set container page background colour */
        String colourContainer = Json.getJsonString(objColour, "container_login");
        // The root view is the first child of android.R.id.content, which is the root inflated
        // from activity_login; its background is only replaced when a container colour is set.
        if (!colourContainer.equals("")) {
            int container = Other.setColourFromHexString(colourContainer);

            ViewGroup myView = findViewById(android.R.id.content);
            View v = myView.getChildAt(0);  // Get your root view from content
            v.setBackgroundColor(container);
        }

        /* Set image logo properties */
        String imagelogoname = Json.getJsonString(objOther, "logo_login");
        ImageView logo = findViewById(R.id.imageview_logo);
        if (!imagelogoname.equals("")) {
            // The URL is a plain concatenation with no separator added, so the resource prefix
            // must already end the way the image name expects.
            String imageApiUrl = urlResource + imagelogoname;

            // The helper is handed the logo ImageView directly, and the download callback here
            // does nothing.
            Image.getImageLocalOrServer(Login.this, imageApiUrl, logo, false, "imagesauthlogindesigndefault", 0, 0, false, new Http.AfterDownloadImage() {
                @Override
                public void afterDownload(Bitmap bitmap) {}
            });
        }

        // The scale type name is passed as text to the app's own ImageView utility, and only when
        // one is configured.
        String strLogoLoginScaleType = Json.getJsonString(objOther, "logo_login_scaletype");
        if (!strLogoLoginScaleType.equals("")) {
            com.miritix.ecommerce.utilities.view.ImageView.setScaleType(logo, strLogoLoginScaleType);
        }

        // A positive value is treated as dp and converted by Other.dp_to_px before becoming the
        // height; zero or negative numbers are assigned unchanged, and text that is not an integer
        // is ignored.
        String strLogoSize = Json.getJsonString(objOther, "logo_login_height");
        if (!strLogoSize.equals("")) {
            try {
                int size = Integer.parseInt(strLogoSize);

                if (size > 0) {
                    size = Other.dp_to_px(Login.this, size);
                }
                logo.getLayoutParams().height = size;
            } catch (NumberFormatException e) {}
        }

        /* Set input font properties */
        int hintColour = Other.setColourFromHexString(Json.getJsonString(objColour, "font_login_input_hint"));

        float textSize = 0;
        String strSize = Json.getJsonString(objOther, "font_login_input_size");
        if (!strSize.equals("")) {
            try{
                textSize = Float.parseFloat(strSize);
            } catch (NumberFormatException e) {}
        }

        int boxBackgroundStrokeColour = Other.setColourFromHexString(Json.getJsonString(objColour, "font_login_input_box_stroke"));
        int fontColor = Other.setColourFromHexString(Json.getJsonString(objColour, "font_login_input_text"));

        // Both inputs get identical styling, so the username and password fields always look
        // alike.
        Design.setDesignEditTextProperties(editTextUsername, hintColour, boxBackgroundStrokeColour, fontColor, textSize);
        Design.setDesignEditTextProperties(editTextPassword, hintColour, boxBackgroundStrokeColour, fontColor, textSize);

        /* Set error auth font properties */
        String strErrorAuthColour = Json.getJsonString(objColour, "font_login_error_auth");
        // The auth error banner colour is only changed when configured.
        if (!strErrorAuthColour.equals("")) {
            int color = Other.setColourFromHexString(strErrorAuthColour);

            textViewError.setTextColor(color);
        }

        /* Set error auth size properties */
        String strErrorAuthSize = Json.getJsonString(objOther, "font_login_error_auth_size");
        // Sizes are in sp; an unparseable or non-positive value leaves the layout size, so "14"
        // sets 14sp while "0" or "abc" changes nothing.
        if (!strErrorAuthSize.equals("")) {
            float size = 0;
            try {
                size = Float.parseFloat(strErrorAuthSize);
            } catch (NumberFormatException e) {}

            if (size > 0) {
                textViewError.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }

        /* Set label 1 font properties */
        TextView textViewLabel1 = findViewById(R.id.textview_or_label);
        String strLabel1Colour = Json.getJsonString(objColour, "font_login_login_label_1");
        if (!strLabel1Colour.equals("")) {
            int color = Other.setColourFromHexString(strLabel1Colour);

            textViewLabel1.setTextColor(color);
        }

        /* Set label 1 size properties */
        String strLabel1Size = Json.getJsonString(objOther, "font_login_login_label_1_size");
        // Same parsing rule as the error size: only a positive number is applied, in sp.
        if (!strLabel1Size.equals("")) {
            float size = 0;
            try {
                size = Float.parseFloat(strLabel1Size);
            } catch (NumberFormatException e) {}

            if (size > 0) {
                textViewLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }

        /* Set button properties */
        String strButtonLoginColour = Json.getJsonString(objColour, "button_login");
        // One background colour is applied to all three buttons, so they cannot be coloured
        // separately through this structure.
        if (!strButtonLoginColour.equals("")) {
            buttonLogin.setBackgroundColor(Other.setColourFromHexString(strButtonLoginColour));
            buttonForgotPassword.setBackgroundColor(Other.setColourFromHexString(strButtonLoginColour));
            buttonRegister.setBackgroundColor(Other.setColourFromHexString(strButtonLoginColour));
        }

        String strButtonTextLoginColour = Json.getJsonString(objColour, "font_login_button");
        // One text colour likewise covers all three buttons.
        if (!strButtonTextLoginColour.equals("")) {
            buttonLogin.setTextColor(Other.setColourFromHexString(strButtonTextLoginColour));
            buttonForgotPassword.setTextColor(Other.setColourFromHexString(strButtonTextLoginColour));
            buttonRegister.setTextColor(Other.setColourFromHexString(strButtonTextLoginColour));
        }

        String strButtonTextLoginSize = Json.getJsonString(objOther, "font_login_button_size");
        // A positive size is applied in sp to all three buttons at once; anything else leaves them
        // as laid out.
        if (!strButtonTextLoginSize.equals("")) {
            float size = 0;
            try {
                size = Float.parseFloat(strButtonTextLoginSize);
            } catch (NumberFormatException e) {}

            if (size > 0) {
                buttonLogin.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                buttonForgotPassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                buttonRegister.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
    }// end initDesign()

    /**
     * <p>Set exception text and view error.</p>
     *
     * @param status
     * @param errorText
     *
     * @return void
     */
    private void setFormError(boolean status, String errorText) {
        // true shows the banner with the given text; false hides it and clears the text so a stale
        // message cannot reappear when it is shown later.
        if (status) {
            textViewError.setVisibility(View.VISIBLE);
            textViewError.setText(errorText);
        } else {
            textViewError.setVisibility(View.GONE);
            textViewError.setText("");
        }
    }// end setFormError()

    /**
     * <p>Check the validation of form view.</p>
     *
     * @return status
     */
    private boolean validateForm() {
        // Both checks always run, so when both fields are empty both get their warnings in one
        // press rather than one at a time.
        boolean status = true;

        // Check validation username
        if (editTextUsername.getText().toString().equals("")) {
            editTextUsername.setError(warningUsername);
            status = false;
        } else {
            editTextUsername.setError(null);
        }

        // Check validation password
        if (editTextPassword.getText().toString().equals("")) {
            editTextPassword.setError(warningPassword);
            status = false;
        } else {
            editTextPassword.setError(null);
        }

        return status;
    }// end validateForm()

    /**
     * <p>Do the authentication to the REST API.</p>
     *
     * @return void
     */
    private void loginProcess() {

        try {
            // The banner is cleared again here so a message from an earlier failed attempt does
            // not stay while the new request runs.
            setFormError(false, "");

            String username = editTextUsername.getText().toString();
            String password = editTextPassword.getText().toString();

            JSONObject objData = new JSONObject();
            // The payload carries the generated device id, an empty cloud-message token and the
            // raw username and password.
            objData.put("device", Other.generateDeviceId(Login.this));
            objData.put("cloudmessage_token", "");
            objData.put("username", username);
            objData.put("password", password);

            // For each request an initialization vector is built from the current time in
            // milliseconds, then the JSON text is encrypted with App.cryptDefaultKey; only the
            // encrypted text is handed to the base activity.
            String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String strData = objData.toString();
            String encryptedData = Crypt.encrypt(App.cryptDefaultKey, iv, strData);

            // The loading dialog is shown before the request and is dismissed first thing in both
            // callbacks, so it closes whatever the outcome.
            final AlertDialog loadingDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            loadingDialog.show();

            super.baseActivityPostJsonResponseJson(
                    "auth",
                    encryptedData,
                    new AppBaseActivity.OnBaseActivityHttpRequest() {
                        @Override
                        public void onSuccess(JSONObject response) {

                            loadingDialog.dismiss();

                            try {
                                // A success response must hold a "data" object; if it does not,
                                // the exception is printed and the user stays here with the dialog
                                // already closed.
                                JSONObject jsonData = response.getJSONObject("data");
                                saveUser(jsonData);

                                // Navigation happens only after saveUser returns, so Pre starts
                                // with the new values already written to shared preferences.
                                postLoginProcess();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onFailure(JSONObject response, String errorMessage) {

                            loadingDialog.dismiss();

                            try {
                                // The shown error is the first non-empty of: the message from the
                                // base activity, the response "error", the response "message",
                                // then the generic server error string.
                                if (Text.isEmptyString(errorMessage)) {
                                    errorMessage = Json.getJsonString(response, "error");
                                    if (errorMessage.equals("")) {
                                        errorMessage = Json.getJsonString(response, "message");
                                    }

                                    if (errorMessage.equals("")) {
                                        errorMessage = getResources().getText(R.string.http_server_error).toString();
                                    }
                                }

                                // The banner always shows the generic errorForm text, while the
                                // specific message goes to Http.failedJsonResponseAction.
                                setFormError(true, errorForm);
                                Http.failedJsonResponseAction(Login.this, errorMessage);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }// end loginProcess()

    /**
     * <p>Save user to the local storage.</p>
     *
     * @param data
     *
     * @return void
     * @throws JSONException
     */
    private void saveUser(Object data) throws JSONException {
        // data is cast to JSONObject; each key is written only when Json.validateJsonObject
        // reports it present, so absent keys are simply not saved.
        JSONObject jsonData = (JSONObject) data;

        // Save user token to the local storage
        if (Json.validateJsonObject(jsonData, "token")) {
            AppSharedPreferences sp = AppSharedPreferences.getInstance();
            sp.save("token", jsonData.getString("token"));
        }

        // Save user alias name to the local storage
        if (Json.validateJsonObject(jsonData, "alias")) {
            AppSharedPreferences sp = AppSharedPreferences.getInstance();
            sp.save("alias", jsonData.getString("alias"));
        }

        // Save user data to the local storage
        if (Json.validateJsonObject(jsonData, "login")) {
            // The whole login object is stored as JSON text, and its username separately, trimmed
            // of leading and trailing whitespace.
            JSONObject jsonLogin = jsonData.getJSONObject("login");

            AppSharedPreferences sp = AppSharedPreferences.getInstance();
            sp.save("current_login", jsonLogin.toString());

            String username = "";
            if (Json.validateJsonObject(jsonLogin, "username")) {
                username = jsonLogin.getString("username").trim();

                sp.save("current_username", username);
            }
        }

        if (Json.validateJsonObject(jsonData, "setting")) {
            AppSharedPreferences sp = AppSharedPreferences.getInstance();
            // getString turns a non-string "setting" value into its JSON text, so an object is
            // stored as a string either way.
            sp.save("current_setting", jsonData.getString("setting"));
        }
    }// end saveUser()

    /**
     * <p>Application post login process, redirect to the Pre activity.</p>
     *
     * @return void
     */
    private void postLoginProcess() {
        /* Call to the Pre activity */
        callPreActivity();
    }// end postLoginProcess()

    /**
     * <p>Open forgot password dialog.</p>
     *
     * @return void
     */
    private void openForgotPasswordDialog() {
        // The dialog layout is inflated with no parent, since AlertDialog attaches it through
        // setView.
        View dialogForgotPasswordView = getLayoutInflater().inflate(R.layout.dialog_login_forgotpassword, null);
        final TextInputEditText editTextEmail = dialogForgotPasswordView.findViewById(R.id.textinputedittext_email);

        AlertDialog dialogForgotPassword = new AlertDialog.Builder(Login.this, R.style.InverseDialogTheme)
                .setView(dialogForgotPasswordView)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.main_dialog_bluetooth_ok_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            JSONObject json = new JSONObject();
                            // The typed address is stored under "username", the key
                            // forgotPasswordProcess reads back as the email.
                            json.put("username", editTextEmail.getText().toString());

                            // When global settings name a WhatsApp option, the entered address
                            // fills both contact fields of a chooser and only its "submit" action
                            // continues; otherwise the JSON with just the username goes straight
                            // to forgotPasswordProcess.
                            if (!whatsAppVerificationOption.equals("")) {
                                JSONObject obj = new JSONObject();
                                obj.put("contact_email", Json.getJsonString(json, "username"));
                                obj.put("contact_whatsapp_email_related", Json.getJsonString(json, "username"));

                                com.miritix.ecommerce.utilities.dialog.Register.showVerificationSelectDialog(
                                        Login.this, obj,
                                        new com.miritix.ecommerce.utilities.dialog.Register.ItemActionListener() {
                                            @Override
                                            public void onItemClick(JSONObject item) {}

                                            @Override
                                            public void onItemActionClick(String action, JSONObject item) {
                                                try {
                                                    /* Add more information to existing item */
                                                    item.put("username", Json.getJsonString(json, "username"));

                                                    if (action.equals("submit")) {
                                                        forgotPasswordProcess(item);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            @Override
                                            public void onImageClick(JSONObject item) {}
                                        }
                                );
                            } else {
                                forgotPasswordProcess(json);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // This dialog closes right away; the chooser or the request carries on
                        // after it is gone.
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.main_dialog_bluetooth_cancel_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialogForgotPassword.show();
    }// end openForgotPasswordDialog()

    /**
     * Do the forgot password process.
     * @param item
     */
    private void forgotPasswordProcess(JSONObject item) {
        try {
            // The address is final so the success callback can pass it on to the verification
            // screen.
            final String email = Json.getJsonString(item, "username");

            setFormError(false, "");

            JSONObject objData = new JSONObject();
            objData.put("email", email);
            // send_option is added only when the item carries one, so the direct path sends just
            // the email.
            String strSendOption = Json.getJsonString(item, "send_option");
            if (!strSendOption.equals("")) {
                objData.put("send_option", strSendOption);
            }

            String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String strData = objData.toString();
            String encryptedData = Crypt.encrypt(App.cryptDefaultKey, iv, strData);

            final AlertDialog loadingDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            loadingDialog.show();

            super.baseActivityPostJsonResponseJson(
                    "auth/forgotpassword",
                    encryptedData,
                    new AppBaseActivity.OnBaseActivityHttpRequest() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            loadingDialog.dismiss();

                            // On success the user is sent to Verification with the same address
                            // used for the request.
                            postForgotPasswordProcess(email);
                        }
                        @Override
                        public void onFailure(JSONObject response, String errorMessage) {
                            loadingDialog.dismiss();

                            try {
                                if (Text.isEmptyString(errorMessage)) {
                                    errorMessage = Json.getJsonString(response, "error");
                                    if (errorMessage.equals("")) {
                                        errorMessage = Json.getJsonString(response, "message");
                                    }

                                    if (errorMessage.equals("")) {
                                        errorMessage = getResources().getText(R.string.http_server_error).toString();
                                    }
                                }

                                // Failure handling matches loginProcess: generic banner here,
                                // detailed message through Http.failedJsonResponseAction.
                                setFormError(true, errorForm);
                                Http.failedJsonResponseAction(Login.this, errorMessage);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }// end forgotPasswordProcess()

    /**
     * <p>Post forgot password process.</p>
     *
     * @param username
     *
     * @return void
     */
    private void postForgotPasswordProcess(String username) {
        // Call verification activity
        callVerificationActivity(username);

        // The toast uses the application context because callVerificationActivity has already
        // finished this activity.
        Toast.makeText(getApplicationContext(), getResources().getText(R.string.login_dialog_success_forgotpassword_label), Toast.LENGTH_LONG).show();
    }// end postForgotPasswordProcess()

    /**
     * <p>Call to the verification with intent.</p>
     *
     * @return void
     */
    private void callVerificationActivity(String email) {
        // Verification gets the address and the mode "forgotpassword"; finishing removes Login
        // from the back stack.
        Intent i = new Intent(Login.this, Verification.class);
        i.putExtra("username", email);
        i.putExtra("mode", "forgotpassword");
        startActivity(i);
        finish();
    }// end callVerificationActivity()

    /**
     * <p>Call to the register with intent.</p>
     *
     * @return void
     */
    private void callRegisterActivity() {
        // Register is opened and this screen finished, so Back from Register does not land here.
        Intent i = new Intent(Login.this, Register.class);
        startActivity(i);
        finish();
    }// end callRegisterActivity()

    /**
     * <p>Call to the Pre activity with intent.</p>
     *
     * @return void
     */
    private void callPreActivity() {
        Intent i = new Intent(Login.this, Pre.class);
        // These flags start Pre in a fresh task and clear the existing one, so Back after signing
        // in cannot return to Login or earlier screens.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }// end callPreActivity()
}
