/*
 * Shows a form for entering a verification code. The form is used to finish either a registration
 * or a forgot-password flow, chosen by the "mode" intent extra. initView reads the extras, binds
 * the widgets and wires the submit button to validateForm and then submitVerification, and only
 * then styles the screen from the "application_structure" JSON kept in AppSharedPreferences. Each
 * request goes out as JSON encrypted with App.cryptDefaultKey and posted through the base
 * activity. postVerificationProcess reads the reply and opens the password reset screen or the
 * login screen, shows an error, or, on a "verification_timeout" code, offers resendVerification
 * through a dialog.
 */
package com.miritix.ecommerce.activities.main.defaults.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Text;
import com.miritix.ecommerce.utilities.design.Design;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verification class to call forgot password verification or register verification ui
 */
public class Verification extends AppBaseActivity {

    /**
     * Concatenated into both endpoint paths and compared in postVerificationProcess, so it decides
     * where the request goes and where the user lands: "register" gives
     * "auth/registerverification" and "auth/resendregisterverification". A value other than
     * "forgotpassword" or "register" still sends a request, but a success then opens no screen.
     */
    private String mode;
    /**
     * When non-empty, the username field is hidden and this value is sent in place of anything
     * typed, both here and in the extra handed to the password screen.
     */
    private String registerUsername;

    private AppCompatTextView textViewError;
    private TextInputLayout inputLayoutUsername;
    private TextInputEditText editTextUsername, editTextVerification;
    private MaterialButton buttonSubmit;

    /**
     * The general server-error text, loaded once in initView. It is shown for a failed local
     * check, a malformed reply and a failed submit, while the specific reason goes to a toast or
     * to Http.failedJsonResponseAction.
     */
    private String errorForm;

    /**
     * this method will override base bind creation method
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        initView();
    }

    /**
     * initialize widget/view
     */
    private void initView () {
        // Extras and errorForm are read before any view is bound, because the click handler and
        // the username visibility check below rely on them.
        Intent intent = getIntent();
        mode = intent.getStringExtra("mode");
        registerUsername = intent.getStringExtra("username");
        errorForm = this.getResources().getString(R.string.http_server_error);

        textViewError = findViewById(R.id.textview_error);
        inputLayoutUsername = findViewById(R.id.textinputlayout_username);
        editTextUsername = findViewById(R.id.textinputedittext_email);
        editTextVerification = findViewById(R.id.textinputedittext_verification);
        buttonSubmit = findViewById(R.id.button_submit);
        // The request is sent only after validateForm returns true, so an empty code never reaches
        // the server.
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateForm()) {
                    submitVerification();
                }
            }
        });

        // Hiding uses GONE rather than INVISIBLE, so the hidden username row takes no space in the
        // layout.
        if (registerUsername != null && !registerUsername.equals("")) {
            inputLayoutUsername.setVisibility(View.GONE);
        } else {
            inputLayoutUsername.setVisibility(View.VISIBLE);
        }

        // initDesign runs last because it styles views that must already be bound. A JSONException
        // there is only printed, and every style step after the failing point is skipped.
        try {
            initDesign();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * initialize design from stored application structure
     * @throws JSONException error
     */
    private void initDesign () throws JSONException {
        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
        JSONObject jsonObject = new JSONObject(
                appSharedPreferences.get("application_structure", "{}")
        );
        JSONArray jsonArray;
        String designData;
        JSONObject jsonObjectDesign, jsonObjectOther, jsonObjectColour;
        // without a "data" array the whole structure is used as design source
        JSONObject objectResultDesign = jsonObject;
        // Searches "data" for the first entry whose location is "verificati", whose type is
        // "container" and whose design_code is empty. The break keeps the first match even when
        // later entries also fit.
        if (Json.validateJsonObject(jsonObject, "data")) {
            jsonArray = jsonObject.getJSONArray("data");
            // Reset so that, once a "data" array exists, only a matching entry can act as the
            // design source and the whole structure no longer can.
            objectResultDesign = null;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObjectDesign = jsonArray.getJSONObject(i);
                designData = Json.getJsonString(jsonObjectDesign, "location");
                // Each compared field is lower-cased first, so "Verificati" or "CONTAINER" still
                // match.
                designData = designData.toLowerCase();
                if (designData.equals("verificati")) {

                    // check type
                    designData = Json.getJsonString(jsonObjectDesign, "type");
                    designData = designData.toLowerCase();
                    if (designData.equals("container")) {

                        // check design code
                        designData = Json.getJsonString(jsonObjectDesign, "design_code");
                        designData = designData.toLowerCase();
                        if (designData.equals("")) {
                            objectResultDesign = jsonObjectDesign;
                            break;
                        }
                    }
                }
            }
        }

        // get url resource
        String urlResource = "";
        // A missing or malformed global setting leaves urlResource empty, so the logo path below
        // is used without a prefix.
        try {

            JSONObject jsonObjectGlobalSetting = new JSONObject(
                    appSharedPreferences.get("global_setting", "{}")
            );
            urlResource = Json.getJsonString(jsonObjectGlobalSetting, "url_resource");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // "other" and "colour" hold JSON stored as strings. When one does not parse, an empty
        // object is used instead, so every lookup in it returns an empty string and the layout
        // defaults stay.
        designData = Json.getJsonString(objectResultDesign, "other");
        try {
            jsonObjectOther = new JSONObject(designData);
        } catch (JSONException ex) {
            jsonObjectOther = new JSONObject();
        }

        designData = Json.getJsonString(objectResultDesign, "colour");
        try {
            jsonObjectColour = new JSONObject(designData);
        } catch (JSONException ex) {
            jsonObjectColour = new JSONObject();
        }

        // container background
        designData = Json.getJsonString(jsonObjectColour, "container_verification");
        if (!designData.equals("")) {
            // Child 0 of the content frame is the root view inflated from activity_verification,
            // so the colour fills the whole screen and not just the frame.
            ViewGroup viewGroup = findViewById(android.R.id.content);
            View contentView = viewGroup.getChildAt(0);
            contentView.setBackgroundColor(Other.setColourFromHexString(designData));
        }

        // logo verification
        designData = Json.getJsonString(jsonObjectOther, "logo_verification");
        ImageView imageViewLogo = findViewById(R.id.imageview_logo);
        if (!designData.equals("")) {
            Image.getImageLocalOrServer(
                    this,
                    urlResource + designData,
                    imageViewLogo,
                    false,
                    "imagesauthverificationdesigndefault",
                    0,
                    0,
                    false,
                    new Http.AfterDownloadImage() {
                        @Override
                        public void afterDownload(Bitmap bitmapResize) {
                            // Intentionally do nothing after getting image
                        }
                    }
            );
        }

        // logo verification scale type
        designData = Json.getJsonString(jsonObjectOther, "logo_verification_scaletype");
        if (!designData.equals("")) {
            com.miritix.ecommerce.utilities.view.ImageView.setScaleType(imageViewLogo, designData);
        }

        // logo verification height
        designData = Json.getJsonString(jsonObjectOther, "logo_verification_height");
        // A positive number is read as dp and converted to pixels, so "120" becomes 120 dp in
        // pixels. Zero or a negative value is assigned as it is, which lets -1 and -2 act as
        // ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT. Text that is not a number leaves
        // the height unchanged.
        if (!designData.equals("")) {
            try {
                int size = Integer.parseInt(designData);
                if (size > 0) {
                    size = Other.dp_to_px(this, size);
                }
                imageViewLogo.getLayoutParams().height = size;
            } catch (NumberFormatException e) {
                // do nothing
            }
        }

        int inputTextLabel = 0;
        float inputTextSize = 0, inputTextErrorSize;
        int inputBoxStroke = 0;
        int inputText = 0;

        // Unlike the other styles, these three colours and the input size are passed to Design
        // even when their keys are missing. The size stays 0 when the key is absent or not a
        // number.
        designData = Json.getJsonString(jsonObjectColour, "font_verification_input_hint");
        inputTextLabel = Other.setColourFromHexString(designData);

        designData = Json.getJsonString(jsonObjectOther, "font_verification_input_size");
        if (!designData.equals("")) {
            try {
                inputTextSize = Float.parseFloat(designData);
            } catch (NumberFormatException e) {
                inputTextSize = 0;
            }
        }

        designData = Json.getJsonString(jsonObjectColour, "font_verification_input_box_stroke");
        inputBoxStroke = Other.setColourFromHexString(designData);

        designData = Json.getJsonString(jsonObjectColour, "font_verification_input_text");
        inputText = Other.setColourFromHexString(designData);

        // Both fields get the same styling, including the username field when it is hidden.
        Design.setDesignEditTextProperties(editTextUsername, inputTextLabel, inputBoxStroke, inputText, inputTextSize);
        Design.setDesignEditTextProperties(editTextVerification, inputTextLabel, inputBoxStroke, inputText, inputTextSize);

        // error text
        designData = Json.getJsonString(jsonObjectColour, "font_verification_error_auth");
        if (!designData.equals("")) {
            textViewError.setTextColor(Other.setColourFromHexString(designData));
        }

        designData = Json.getJsonString(jsonObjectOther, "font_verification_error_auth_size");
        if (!designData.equals("")) {
            // The same variable is reused for three sizes and reset to 0 each time, so a value
            // that does not parse cannot carry over from the size before it. Only positive values
            // are applied, in sp.
            inputTextErrorSize = 0;
            try {
                inputTextErrorSize = Float.parseFloat(designData);
            } catch (NumberFormatException e) {
                // do nothing, will use default
            }
            if (inputTextErrorSize > 0) {
                textViewError.setTextSize(TypedValue.COMPLEX_UNIT_SP, inputTextErrorSize);
            }
        }

        // description label
        TextView textViewDescription = findViewById(R.id.textview_note);
        designData = Json.getJsonString(jsonObjectColour, "font_verification_verification_label_1");
        if (!designData.equals("")) {
            textViewDescription.setTextColor(Other.setColourFromHexString(designData));
        }

        designData = Json.getJsonString(jsonObjectOther, "font_verification_verification_label_1_size");
        if (!designData.equals("")) {
            inputTextErrorSize = 0;
            try {
                inputTextErrorSize = Float.parseFloat(designData);
            } catch (NumberFormatException e) {
                // do nothing, will use default
            }
            if (inputTextErrorSize > 0) {
                textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, inputTextErrorSize);
            }
        }

        // button
        designData = Json.getJsonString(jsonObjectColour, "button_verification");
        if (!designData.equals("")) {
            buttonSubmit.setBackgroundColor(Other.setColourFromHexString(designData));
        }

        designData = Json.getJsonString(jsonObjectColour, "font_verification_button");
        if (!designData.equals("")) {
            buttonSubmit.setTextColor(Other.setColourFromHexString(designData));
        }

        designData = Json.getJsonString(jsonObjectOther, "font_verification_button_size");
        if (!designData.equals("")) {
            inputTextErrorSize = 0;
            try {
                inputTextErrorSize = Float.parseFloat(designData);
            } catch (NumberFormatException e) {
                // do nothing, will use default
            }
            if (inputTextErrorSize > 0) {
                buttonSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP, inputTextErrorSize);
            }
        }
    }

    /**
     * validate form before send data to server
     * @return true if no error
     */
    private boolean validateForm () {
        boolean result = true;
        // Only the code field is checked here. An empty code gives a toast naming the problem and
        // the general error text, and returns false.
        if (editTextVerification.getText().toString().equals("")) {
            result = false;
            Toast.makeText(getApplicationContext(), this.getResources().getText(R.string.verification_warning_verification_empty_label), Toast.LENGTH_LONG).show();
        }
        if (!result) {
            setFormError(true, errorForm);
        }
        return result;
    }

    /**
     * this method to set error form view
     * @param value true/false
     * @param message error message
     */
    private void setFormError(boolean value, String message) {
        // Passing true with an empty message shows the error row with no text, as
        // postResendVerificationProcess does. Passing false both hides the row and clears its
        // text.
        if (value) {
            textViewError.setVisibility(View.VISIBLE);
            textViewError.setText(message);
        } else {
            textViewError.setVisibility(View.GONE);
            textViewError.setText("");
        }
    }

    /**
     * this method to submit verification to server
     */
    private void submitVerification() {
        try {
            // The previous error is cleared before each attempt, so a stale message does not
            // remain while the request runs.
            setFormError(false, "");

            // Uses the username from the intent when one was given, and otherwise what the user
            // typed.
            String email = registerUsername;
            if (email == null || email.equals("")) {
                email = editTextUsername.getText().toString();
            }
            String verification = editTextVerification.getText().toString();
            JSONObject jsonObjectRequest = new JSONObject();
            jsonObjectRequest.put("verification", verification);
            jsonObjectRequest.put("username", email);

            String url = "auth/"+ mode +"verification";

            // encrypt json data
            String initVectorExtend = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            // The initialization vector comes from the current time in milliseconds, so two
            // requests sent at different moments use different vectors for the same key.
            String jsonStringEncrypt = Crypt.encrypt(App.cryptDefaultKey, initVectorExtend, jsonObjectRequest.toString());

            // show loading dialog
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();

            alertDialog.show();

            super.baseActivityPostJsonResponseJson (url, jsonStringEncrypt, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    alertDialog.dismiss();
                    try {
                        // The response must nest the flag twice, as
                        // {"data":{"data":{"success":true}}}, because this passes the outer "data"
                        // and postVerificationProcess looks for another "data" inside it. A
                        // missing "data" or "success" throws, and the form error is shown.
                        postVerificationProcess(jsonObject.getJSONObject("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setFormError(true, errorForm);
                    }
                }

                @Override
                public void onFailure(JSONObject jsonObject, String error) {
                    alertDialog.dismiss();
                    try {
                        // The reason is resolved in order: the callback's own error text, then the
                        // "error" field, then "message", and finally the server-error string. The
                        // form shows errorForm, while the resolved reason is handed to
                        // Http.failedJsonResponseAction.
                        if (Text.isEmptyString(error)) {
                            error = Json.getJsonString(jsonObject, "error");
                            if (error.equals("")) {
                                error = Json.getJsonString(jsonObject, "message");
                            }
                            if (error.equals("")) {
                                error = Verification.this.getResources().getText(R.string.http_server_error).toString();
                            }
                        }
                        setFormError(true, errorForm);
                        Http.failedJsonResponseAction(Verification.this, error);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            // A JSONException while building the request is only printed, so no dialog is shown
            // and nothing is sent.
            e.printStackTrace();
        }
    }

    /**
     * this method to resend verification to server
     */
    private void resendVerification () {
        try {
            setFormError(false, "");

            // Sends the same username and code payload as submitVerification, including whatever
            // code is currently typed, but to the resend path for the current mode.
            String email = registerUsername;
            if (email == null || email.equals("")) {
                email = editTextUsername.getText().toString();
            }
            String verification = editTextVerification.getText().toString();
            JSONObject jsonObjectRequest = new JSONObject();
            jsonObjectRequest.put("verification", verification);
            jsonObjectRequest.put("username", email);

            String url = "auth/resend"+ mode +"verification";

            // encrypt json data
            String initVectorExtend = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String jsonStringEncrypt = Crypt.encrypt(App.cryptDefaultKey, initVectorExtend, jsonObjectRequest.toString());

            // show loading dialog
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.loading_label))
                    .create();

            // This method is reached only from the timeout dialog in postVerificationProcess, so
            // the loading dialog replaces that prompt.
            alertDialog.show();

            super.baseActivityPostJsonResponseJson (url, jsonStringEncrypt, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    alertDialog.dismiss();
                    // A successful resend shows a toast and leaves the user on this screen to type
                    // the new code.
                    postResendVerificationProcess();
                }

                @Override
                public void onFailure(JSONObject jsonObject, String error) {
                    alertDialog.dismiss();
                    try {
                        if (Text.isEmptyString(error)) {
                            error = Json.getJsonString(jsonObject, "error");
                            if (error.equals("")) {
                                error = Json.getJsonString(jsonObject, "message");
                            }
                            if (error.equals("")) {
                                error = Verification.this.getResources().getText(R.string.http_server_error).toString();
                            }
                        }
                        // Unlike a failed submit, the form shows the resend-specific warning. The
                        // resolved reason is still passed on for the shared failure handling.
                        setFormError(true, getString(R.string.verification_warning_resend_verification_label));
                        Http.failedJsonResponseAction(Verification.this, error);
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
     * this method to process after verification request to server
     * @param jsonObject json result
     * @throws JSONException error
     */
    private void postVerificationProcess (JSONObject jsonObject) throws JSONException {
        if (Json.validateJsonObject(jsonObject, "data")) {
            JSONObject jsonData = jsonObject.getJSONObject("data");

            // getBoolean throws when "success" is absent. The exception reaches the catch in
            // onSuccess, which shows the form error.
            if (jsonData.getBoolean("success")) {
                setFormError(false, "");
                // Success routes by mode: "forgotpassword" opens the reset screen and "register"
                // opens login. Both of those calls finish this activity.
                if (mode.equals("forgotpassword")) {
                    callPasswordActivity();
                } else if (mode.equals("register")) {
                    callLoginActivity();
                }

            } else {
                // A refusal shows the server's "error" text when it has one, and otherwise
                // errorForm. The "code" field is checked separately to decide on the expiry
                // prompt.
                String error = Json.getJsonString(jsonData, "error");
                setFormError(true, !error.equals("") ? error : errorForm);
                error = Json.getJsonString(jsonData, "code");
                // Only the "verification_timeout" code offers a new code. The positive button
                // starts resendVerification, and cancelling just closes the dialog with the error
                // still shown.
                if (error.equals("verification_timeout")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.InverseDialogTheme)
                            .setMessage(getString(R.string.verification_warning_verification_expired_label))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.main_dialog_bluetooth_ok_label), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    resendVerification();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.main_dialog_bluetooth_cancel_label), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    alertDialog.show();
                }
            }
        } else {
            // A reply with no inner "data" object is treated the same as a server error.
            setFormError(true, errorForm);
        }
    }

    /**
     * this method to process after resend verification request to server
     */
    private void postResendVerificationProcess () {
        // Shows the description text as confirmation, then shows the error row with no message.
        Toast.makeText(this.getApplicationContext(), this.getResources().getText(R.string.verification_description_label), Toast.LENGTH_LONG).show();
        setFormError(true, "");
    }

    /**
     * this method to call login activity
     */
    private void callLoginActivity() {
        Intent intent = new Intent(this, Login.class);
        // The "verification" extra is set to true so Login can tell it was opened after a
        // successful registration check.
        intent.putExtra("verification", true);
        startActivity(intent);
        // finish removes this screen from the back stack, so pressing back from login does not
        // return to the code form.
        finish();
    }

    /**
     * this method to call password reset activity
     */
    private void callPasswordActivity() {
        String verification = editTextVerification.getText().toString();

        Intent intent = new Intent(this, Password.class);
        // The "resetpassword" mode is passed to Password, which receives the username and code
        // below along with it.
        intent.putExtra("mode", "resetpassword");
        // The username (registerUsername, or the typed one without it) and the entered code are
        // passed so the reset screen can send them with the new password.
        intent.putExtra("username", registerUsername != null && !registerUsername.equals("") ? registerUsername : editTextUsername.getText().toString());
        intent.putExtra("verification_code", verification);
        startActivity(intent);
        // This screen is finished so the verified code cannot be submitted again from the back
        // stack.
        finish();
    }

}
