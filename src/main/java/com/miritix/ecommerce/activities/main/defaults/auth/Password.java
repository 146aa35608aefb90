/*
 * Presents a form for setting a new password, either after a reset verification or when changing a
 * known password, and posts it encrypted to the server. onCreate inflates the layout, and initView
 * reads the intent extras mode, verification_code and username, wires three password fields with
 * delayed emptiness checks, shows or hides the old-password field by mode, and then applies stored
 * styling through initDesign. The submit button runs validateForm and, only when it passes,
 * submitPassword, which sends a JSON body to auth/<mode> behind a loading dialog. A successful
 * response goes to postPasswordProcess, which picks the next screen from the same mode, while a
 * failure shows the form error and passes the server message on.
 */
package com.miritix.ecommerce.activities.main.defaults.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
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
import com.google.android.material.textfield.TextInputLayout;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled once in initView and then read by validation, submission and the success
 * handler, so initView must have run before any of them.
 */
public class Password extends AppBaseActivity {

    /**
     * Lower bound on password length, read from an integer resource; validateForm checks the old
     * password (change mode only) and the new password against it, but the confirmation only has
     * to match the new one.
     */
    private int                  minimumPasswordLength;

    /**
     * Taken from the launching intent and never shown on screen; both are only copied into the
     * submitted JSON.
     */
    private String               verificationCode;
    private String               username;
    /**
     * Messages are loaded once from resources so the delayed field checks and validateForm can
     * reuse them.
     */
    private String               warningPassword;
    private String               warningPasswordLength;
    private String               warningPasswordConfirm;
    private String               errorForm;
    private String               infoForm;
    /**
     * Holds resetpassword or changepassword; it decides whether the old-password field is shown,
     * forms the endpoint path and chooses the screen opened after success. Any other value keeps
     * the layout's own visibility, posts to auth/<value> and triggers no navigation after success.
     */
    private String               mode;

    private AppCompatTextView    textViewInfo;
    private AppCompatTextView    textViewError;
    private TextInputLayout      containerEditTextPasswordOld;
    private TextInputEditText    editTextPasswordOld;
    private TextInputEditText    editTextPasswordNew;
    private TextInputEditText    editTextPasswordNewConfirm;
    private MaterialButton       buttonSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, since every findViewById there looks up views
        // inside it.
        setContentView(R.layout.activity_password);
        initView();
    }

    private void initView() {
        // Delay in milliseconds, as Timer.schedule takes it; each keystroke restarts the wait, so
        // with a delay of 1000 the check runs one second after the last change.
        final int editTextChangeDelay = getResources().getInteger(R.integer.delay_long);

        minimumPasswordLength = getResources().getInteger(R.integer.activity_auth_password_password_minimum_length);

        warningPassword = getResources().getString(R.string.password_warning_password_empty_label);
        warningPasswordLength = getResources().getString(R.string.password_warning_password_minimum_length_label);
        warningPasswordConfirm = getResources().getString(R.string.password_warning_password_confirm_invalid_label);

        errorForm = getResources().getString(R.string.register_error_form_label);

        Intent intent = getIntent();
        mode = intent.getStringExtra("mode");
        verificationCode = intent.getStringExtra("verification_code");
        username = intent.getStringExtra("username");

        textViewInfo = findViewById(R.id.textview_info);
        textViewError = findViewById(R.id.textview_error);
        containerEditTextPasswordOld = findViewById(R.id.textinputlayout_passwordold);
        editTextPasswordOld = findViewById(R.id.textinputedittext_passwordold);
        // Each field validates itself after the user stops typing for the configured delay
        editTextPasswordOld.addTextChangedListener(new TextWatcher() {
            // Each watcher owns its own timer, so typing in one field does not cancel a pending
            // check in another.
            private Timer timer = new Timer();
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(final Editable editable) {
                // Cancelling drops the check still pending from the previous keystroke, and a
                // cancelled Timer cannot schedule again, so a fresh one is created for each
                // change.
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer task runs on the Timer's own thread; the work is handed to a
                        // pool task and from there to the UI thread, because setError has to run
                        // on the UI thread.
                        addThread(new AsyncTaskProcess.TaskProcess() {
                            @Override
                            public void process(AsyncTaskProcess asyncTaskProcess) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // While typing, only emptiness is checked; the length and
                                        // match checks wait for validateForm on submit.
                                        if (editable.toString().equals("")) {
                                            editTextPasswordOld.setError(warningPassword);
                                        } else {
                                            editTextPasswordOld.setError(null);
                                        }
                                    }
                                });
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, editTextChangeDelay);
            }
        });
        editTextPasswordNew = findViewById(R.id.textinputedittext_passwordnew);
        // Same delayed emptiness check as the old-password field, with its own timer.
        editTextPasswordNew.addTextChangedListener(new TextWatcher() {
            private Timer timer = new Timer();
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(final Editable editable) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        addThread(new AsyncTaskProcess.TaskProcess() {
                            @Override
                            public void process(AsyncTaskProcess asyncTaskProcess) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (editable.toString().equals("")) {
                                            editTextPasswordNew.setError(warningPassword);
                                        } else {
                                            editTextPasswordNew.setError(null);
                                        }
                                    }
                                });
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, editTextChangeDelay);
            }
        });
        editTextPasswordNewConfirm = findViewById(R.id.textinputedittext_passwordnew_confirm);
        // The confirmation field is only checked for emptiness while typing; whether it matches
        // the new password is decided in validateForm.
        editTextPasswordNewConfirm.addTextChangedListener(new TextWatcher() {
            private Timer timer = new Timer();
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(final Editable editable) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        addThread(new AsyncTaskProcess.TaskProcess() {
                            @Override
                            public void process(AsyncTaskProcess asyncTaskProcess) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (editable.toString().equals("")) {
                                            editTextPasswordNewConfirm.setError(warningPassword);
                                        } else {
                                            editTextPasswordNewConfirm.setError(null);
                                        }
                                    }
                                });
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, editTextChangeDelay);
            }
        });

        // A missing mode leaves the info text and the old-password field exactly as the layout
        // defines them.
        if (mode != null) {
            if (mode.equals("resetpassword")) {
                infoForm = getResources().getString(R.string.password_info_verification_success_label);
                textViewInfo.setText(infoForm);
                textViewInfo.setVisibility(View.VISIBLE);
                // A reset relies on the verification code instead of the old password, so that
                // field is hidden, though its text is still sent in the request.
                containerEditTextPasswordOld.setVisibility(View.GONE);
            } else if (mode.equals("changepassword")) {
                infoForm = getResources().getString(R.string.password_info_changepassword_label);
                textViewInfo.setText(infoForm);
                textViewInfo.setVisibility(View.VISIBLE);
                containerEditTextPasswordOld.setVisibility(View.VISIBLE);
            }
        }

        buttonSubmit = findViewById(R.id.button_submit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless every check passes; validateForm also marks each failing
                // field with its error.
                if (validateForm()) {
                    submitPassword();
                }
            }
        });

        // A malformed stored structure stops styling partway, leaving the remaining views with
        // their layout defaults, while the form itself stays usable.
        try {
            initDesign();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initDesign() throws JSONException {
        // The structure comes from shared preferences; an absent key yields an empty object, which
        // then serves as the design object itself.
        JSONObject objectApplicationStructure = new JSONObject(AppSharedPreferences.getInstance().get("application_structure", "{}"));
        // Without a "data" list the whole structure is used as the design object
        JSONObject objectApplicationDesign = objectApplicationStructure;

        if (Json.validateJsonObject(objectApplicationStructure, "data")) {
            JSONArray jsonArrayDesignList = objectApplicationStructure.getJSONArray("data");
            objectApplicationDesign = null;
            // The first entry whose location is password, type is container and design_code is
            // empty, all compared in lower case, is used; if none matches, the design object stays
            // null.
            for (int i=0;i<jsonArrayDesignList.length();i++) {
                JSONObject jsonObjectDesign = jsonArrayDesignList.getJSONObject(i);
                if (Json.getJsonString(jsonObjectDesign, "location").toLowerCase().equals("password")) {
                    if (Json.getJsonString(jsonObjectDesign, "type").toLowerCase().equals("container")) {
                        if (Json.getJsonString(jsonObjectDesign, "design_code").toLowerCase().equals("")) {
                            objectApplicationDesign = jsonObjectDesign;
                            break;
                        }
                    }
                }
            }
        }

        String urlResource;
        try {
            AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
            // url_resource is prefixed to the logo path; an unparsable global setting falls back
            // to an empty prefix.
            JSONObject objectGlobalSetting = new JSONObject(appSharedPreferences.get("global_setting", "{}"));
            urlResource = Json.getJsonString(objectGlobalSetting, "url_resource");
        } catch (JSONException e) {
            e.printStackTrace();
            urlResource = "";
        }

        JSONObject objectJsonObjectOther;
        JSONObject objectJsonObjectColour;
        // other and colour are JSON strings nested inside the design entry; unparsable values
        // become empty objects, so the later lookups run against nothing instead of throwing.
        String stringJsonObjectOther = Json.getJsonString(objectApplicationDesign, "other");
        try {
            objectJsonObjectOther = new JSONObject(stringJsonObjectOther);
        } catch (JSONException e) {
            objectJsonObjectOther = new JSONObject();
        }
        String stringJsonObjectColour = Json.getJsonString(objectApplicationDesign, "colour");
        try {
            objectJsonObjectColour = new JSONObject(stringJsonObjectColour);
        } catch (JSONException e) {
            objectJsonObjectColour = new JSONObject();
        }

        String colourValuePassword = Json.getJsonString(objectJsonObjectColour, "container_password");
        if (!colourValuePassword.equals("")) {
            // The first child of the window's content frame is the root view of activity_password,
            // so that is what gets recoloured.
            ViewGroup containerLayout = findViewById(android.R.id.content);
            View container = containerLayout.getChildAt(0);
            container.setBackgroundColor(Other.setColourFromHexString(colourValuePassword));
        }

        String logoPath = Json.getJsonString(objectJsonObjectOther, "logo_password");
        ImageView imageViewLogo = findViewById(R.id.imageview_logo);
        // The callback does nothing because the helper is handed the ImageView directly.
        if (!logoPath.equals("")) Image.getImageLocalOrServer(this, urlResource+logoPath, imageViewLogo, false, "imagesauthpassworddesigndefault", 0, 0, false, new Http.AfterDownloadImage() {
            @Override
            public void afterDownload(Bitmap bitmap) {

            }
        });

        String logoScaleType = Json.getJsonString(objectJsonObjectOther, "logo_password_scaletype");
        if (!logoScaleType.equals("")) com.miritix.ecommerce.utilities.view.ImageView.setScaleType(imageViewLogo, logoScaleType);

        String logoHeight = Json.getJsonString(objectJsonObjectOther, "logo_password_height");
        if (!logoHeight.equals("")) {
            try {
                int intLogoHeight = Integer.parseInt(logoHeight);
                // Positive heights are taken as dp and converted to pixels; zero or negative
                // values are assigned unchanged, so -1 and -2 act as the LayoutParams MATCH_PARENT
                // and WRAP_CONTENT constants. A value of 48 becomes 48 dp in pixels, while a
                // non-number leaves the height untouched.
                if (intLogoHeight > 0) intLogoHeight = Other.dp_to_px(this, intLogoHeight);
                imageViewLogo.getLayoutParams().height = intLogoHeight;
            } catch (NumberFormatException ignored) {}
        }

        // Hint, box stroke and text colours are converted without an emptiness check and applied
        // alike to all three fields, together with a text size that stays 0 when absent or
        // unparsable.
        int fontHint = 0;
        String stringColourValuePasswordInput = Json.getJsonString(objectJsonObjectColour, "font_password_input_hint");
        fontHint = Other.setColourFromHexString(stringColourValuePasswordInput);

        float fontTextSize = 0;
        String stringSizeValuePasswordInput = Json.getJsonString(objectJsonObjectOther, "font_password_input_size");
        if (!stringSizeValuePasswordInput.equals("")) try {
            fontTextSize = Float.parseFloat(stringSizeValuePasswordInput);
        } catch (NumberFormatException ignored) {}

        int fontBox = 0;
        String stringColourValueBoxInput = Json.getJsonString(objectJsonObjectColour, "font_password_input_box_stroke");
        fontBox = Other.setColourFromHexString(stringColourValueBoxInput);

        int fontText = 0;
        String stringColourValueTextInput = Json.getJsonString(objectJsonObjectColour, "font_password_input_text");
        fontText = Other.setColourFromHexString(stringColourValueTextInput);

        Design.setDesignEditTextProperties(editTextPasswordOld, fontHint, fontBox, fontText, fontTextSize);
        Design.setDesignEditTextProperties(editTextPasswordNew, fontHint, fontBox, fontText, fontTextSize);
        Design.setDesignEditTextProperties(editTextPasswordNewConfirm, fontHint, fontBox, fontText, fontTextSize);

        // The error text and the submit button read keys named for the login screen rather than
        // password-specific ones.
        String colourValueLoginError = Json.getJsonString(objectJsonObjectColour, "font_login_error_auth");
        if (!colourValueLoginError.equals("")) textViewError.setTextColor(Other.setColourFromHexString(colourValueLoginError));

        String sizeValueLoginError = Json.getJsonString(objectJsonObjectOther, "font_login_error_auth_size");
        if (!sizeValueLoginError.equals("")) {
            float sizeLogin = 0;
            try {
                sizeLogin = Float.parseFloat(sizeValueLoginError);
            } catch (NumberFormatException ignored) {}
            // A size of 0, from an unparsable value, or any negative size leaves the layout's size
            // in place; accepted sizes are in sp.
            if (sizeLogin > 0) textViewError.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeLogin);
        }

        String colourValueLoginButton = Json.getJsonString(objectJsonObjectColour, "button_login");
        if (!colourValueLoginButton.equals("")) buttonSubmit.setBackgroundColor(Other.setColourFromHexString(colourValueLoginButton));

        String colourValueLoginButtonText = Json.getJsonString(objectJsonObjectColour, "font_login_button");
        if (!colourValueLoginButtonText.equals("")) buttonSubmit.setTextColor(Other.setColourFromHexString(colourValueLoginButtonText));

        String sizeValuePasswordButton = Json.getJsonString(objectJsonObjectOther, "font_login_button_size");
        if (!sizeValuePasswordButton.equals("")) {
            float sizePassword = 0;
            try {
                sizePassword = Float.parseFloat(sizeValuePasswordButton);
            } catch (NumberFormatException ignored) {}
            if (sizePassword > 0) buttonSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizePassword);
        }
    }

    /**
     * Hiding also clears the text, so no old message remains in the view.
     */
    private void setFormError(boolean visible, String message) {
        if (visible) {
            textViewError.setVisibility(View.VISIBLE);
            textViewError.setText(message);
        } else {
            textViewError.setVisibility(View.GONE);
            textViewError.setText("");
        }
    }

    /**
     * Each field gets two checks in sequence, and the second decides its final error: an empty
     * field also fails the length check, so it ends with the length warning whenever the minimum
     * is above 0. With a minimum of 6, a new password abc gets the length warning, and a
     * confirmation abd gets the mismatch warning.
     */
    private boolean validateForm() {
        boolean validate = true;

        // The old password is checked only when changing, matching the field being visible only in
        // that mode.
        if (mode.equals("changepassword")) {
            String passwordOld = editTextPasswordOld.getText().toString();
            if (passwordOld.equals("")) {
                validate = false;
                editTextPasswordOld.setError(warningPassword);
            } else {
                editTextPasswordOld.setError(null);
            }
            if (passwordOld.length() < minimumPasswordLength) {
                validate = false;
                editTextPasswordOld.setError(warningPasswordLength);
            } else {
                editTextPasswordOld.setError(null);
            }
        }

        String passwordFirst = editTextPasswordNew.getText().toString();
        if (passwordFirst.equals("")) {
            validate = false;
            editTextPasswordNew.setError(warningPassword);
        } else {
            editTextPasswordNew.setError(null);
        }
        if (passwordFirst.length() < minimumPasswordLength) {
            validate = false;
            editTextPasswordNew.setError(warningPasswordLength);
        } else {
            editTextPasswordNew.setError(null);
        }

        String passwordSecond = editTextPasswordNewConfirm.getText().toString();
        if (passwordSecond.equals("")) {
            validate = false;
            editTextPasswordNewConfirm.setError(warningPassword);
        } else {
            editTextPasswordNewConfirm.setError(null);
        }
        if (!passwordSecond.equals(passwordFirst)) {
            validate = false;
            editTextPasswordNewConfirm.setError(warningPasswordConfirm);
        } else {
            editTextPasswordNewConfirm.setError(null);
        }

        // The result of every submit attempt is logged at the assert level through Log.wtf.
        Log.wtf(getClass().getName(), "Validate form:"+validate);
        return validate;
    }

    /**
     * Builds the request from all three fields plus the intent extras, encrypts it and posts it;
     * the loading dialog is dismissed at the start of both callbacks.
     */
    private void submitPassword() {
        try {
            // Clears any message left from an earlier failed attempt before the new request.
            setFormError(false, "");

            String passwordOld = editTextPasswordOld.getText().toString();
            String passwordNew = editTextPasswordNew.getText().toString();
            String passwordNewConfirm = editTextPasswordNewConfirm.getText().toString();

            JSONObject objectParamSubmit = new JSONObject();
            objectParamSubmit.put("password_old", passwordOld);
            objectParamSubmit.put("password_new", passwordNew);
            objectParamSubmit.put("password_new_confirm", passwordNewConfirm);
            objectParamSubmit.put("verification", verificationCode);
            objectParamSubmit.put("username", username);
            // The endpoint follows the mode, giving auth/resetpassword or auth/changepassword.
            String endPoint = "auth/"+mode;
            String paramSubmit = objectParamSubmit.toString();

            // The request body is encrypted with a time-based initialization vector
            final String initializationVector = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            final AlertDialog loadingDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();
            loadingDialog.show();
            // The encrypted string is posted through the base activity helper, which reports the
            // JSON response to exactly one of the two callbacks below.
            baseActivityPostJsonResponseJson(endPoint, Crypt.encrypt(App.cryptDefaultKey, initializationVector, paramSubmit), new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject output) {
                    loadingDialog.dismiss();
                    postPasswordProcess();
                    // The toast uses the application context, so it can still show after
                    // postPasswordProcess has finished this activity.
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.password_success_changepassword_label), Toast.LENGTH_LONG).show();
                }
                @Override
                public void onFailure(JSONObject output, String messageReturn) {
                    loadingDialog.dismiss();
                    try {
                        // The message falls back in order from the helper's own message, to the
                        // response's error field, to its message field, to a generic server-error
                        // string; a response with only a message field therefore shows that text.
                        if (Text.isEmptyString(messageReturn)) {
                            messageReturn = Json.getJsonString(output, "error");
                            if (messageReturn.equals("")) {
                                messageReturn = Json.getJsonString(output, "message");
                            }
                            if (messageReturn.equals("")) {
                                messageReturn = getResources().getText(R.string.http_server_error).toString();
                            }
                        }
                        // The form shows the generic error label, while the detailed message goes
                        // to the shared failure handler.
                        setFormError(true, errorForm);
                        Http.failedJsonResponseAction(Password.this, messageReturn);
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
     * Navigation after success depends on the mode; any other value leaves the user on this
     * screen.
     */
    private void postPasswordProcess() {
        if (mode.equals("resetpassword")) {
            callLoginActivity();
        } else if (mode.equals("changepassword")) {
            callProfileActivity();
        }
    }

    /**
     * Login is told through the resetpassword extra that it follows a reset, and this screen is
     * finished so Back does not return to the used form.
     */
    private void callLoginActivity() {
        Intent intent = new Intent(this, Login.class);
        intent.putExtra("resetpassword", true);
        startActivity(intent); finish();
    }

    /**
     * Change mode simply closes this screen, returning to the activity beneath it in the back
     * stack.
     */
    private void callProfileActivity() {
        finish();
    }
}
