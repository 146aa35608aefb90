/*
 * Runs the sign-up screen: it collects email, name, birth date, phone and a password twice, and
 * marks empty fields while the user types. On submit it validates every field, encrypts the form
 * as JSON and posts it to the auth/register endpoint. On success it opens Verification in register
 * mode with the email and closes itself; a second button opens Verification without it. initView
 * finds the views and wires the listeners, then calls initDesign, which restyles the screen from
 * JSON stored in AppSharedPreferences. initDesign also reads the WhatsApp option that decides
 * whether a verification-channel dialog comes before the request. Warning texts and the picker's
 * date sit in instance fields that the listeners read later.
 */
package com.miritix.ecommerce.activities.main.defaults.auth;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.AsyncTaskProcess;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Date;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Text;
import com.miritix.ecommerce.utilities.design.Design;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity built on AppBaseActivity, whose addThread and baseActivityPostJsonResponseJson helpers
 * it uses for the delayed field checks and the register request.
 */
public class Register extends AppBaseActivity {
    /**
     * Set once in initView and needed before initDesign runs, since it styles each of these views.
     */
    private TextInputEditText editTextEmail, editTextName, editTextBirthDate, editTextPhone, editTextPassword, editTextPasswordConfirm;
    private MaterialButton buttonRegister, buttonInputCode;
    private TextView textViewError;
    private DatePickerDialog datePickerDialog;

    /**
     * Filled from global_setting in initDesign; when not empty, pressing register first shows the
     * verification-channel dialog instead of posting at once.
     */
    private String whatsAppVerificationOption = "";

    /**
     * Year, zero-based month and day the date picker opens at: today at start, then the last date
     * picked.
     */
    private int currentYear;
    private int currentMonth;
    private int currentDate;

    /**
     * The minimum length and warning texts are read from resources once in initView, so
     * validateForm and the watchers can reuse them.
     */
    private int minimumPasswordLength;
    private String warningUsername;
    private String warningName;
    private String warningBirthDate;
    private String warningMobile;
    private String warningPassword;
    private String warningPasswordLength;
    private String warningPasswordConfirm;
    /**
     * Generic message shown in textViewError when validation or the request fails.
     */
    private String errorForm;

    /**
     * Birth date from the picker in yyyy-MM-dd form.
     */
    private String date;


    /**
     * The layout must be inflated before initView, which finds every view by id.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }


    private void initView() {
        // Quiet period in milliseconds that each field watcher waits after the last edit before it
        // checks the field.
        final int editTextChangeDelay = getResources().getInteger(R.integer.delay_long);

        minimumPasswordLength = getResources().getInteger(R.integer.activity_auth_register_password_minimum_length);
        warningUsername = getResources().getString(R.string.register_warning_username_empty_label);
        warningName = getResources().getString(R.string.register_warning_name_empty_label);
        warningBirthDate = getResources().getString(R.string.register_warning_birthdate_empty_label);
        warningMobile = getResources().getString(R.string.register_warning_mobile_empty_label);
        warningPassword = getResources().getString(R.string.register_warning_password_empty_label);
        warningPasswordLength = getResources().getString(R.string.register_warning_password_minimum_length_label);
        warningPasswordConfirm = getResources().getString(R.string.register_warning_password_confirm_invalid_label);

        errorForm = getResources().getString(R.string.register_error_form_label);

        // Seeds the picker with today's date; Calendar.MONTH is zero-based, which matches what
        // DatePickerDialog expects.
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
        currentDate = calendar.get(Calendar.DAY_OF_MONTH);

        textViewError = findViewById(R.id.textview_error);

        editTextEmail = findViewById(R.id.textinputedittext_email);
        // Each text field gets the same delayed check: every edit cancels the pending check and
        // schedules a new one, so only the last edit within the delay is checked. Example with a
        // 1000 ms delay: typing a, b and c 200 ms apart leaves one check, running 1000 ms after c.
        editTextEmail.addTextChangedListener(new TextWatcher() {
            // Holds the pending check for this field; it is replaced on every edit.
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // A cancelled java.util.Timer cannot schedule again, so a fresh one replaces it
                // after each cancel.
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread hands the check to a task from the base activity's
                        // addThread on the shared pool. That task posts back to the UI thread,
                        // because setError must touch the view from there.
                        Register.super.addThread(new AsyncTaskProcess.TaskProcess() {
                            @Override
                            public void process(AsyncTaskProcess thread) {
                                Register.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only emptiness is checked here, reading the editable's
                                        // content when the check runs; length and match rules are
                                        // left to validateForm on submit.
                                        if (s.toString().equals("")) {
                                            editTextEmail.setError(warningUsername);
                                        } else {
                                            editTextEmail.setError(null);
                                        }
                                    }
                                });
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, editTextChangeDelay);
            }
        });

        editTextName = findViewById(R.id.textinputedittext_name);
        // Same delayed check as the email field, marking an empty name.
        editTextName.addTextChangedListener(new TextWatcher() {
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Register.super.addThread(new AsyncTaskProcess.TaskProcess() {
                            @Override
                            public void process(AsyncTaskProcess thread) {
                                Register.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (s.toString().equals("")) {
                                            editTextName.setError(warningName);
                                        } else {
                                            editTextName.setError(null);
                                        }
                                    }
                                });
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, editTextChangeDelay);
            }
        });

        // The birth date is picked, not typed: tapping the field opens a DatePickerDialog at the
        // stored year, month and day.
        editTextBirthDate = findViewById(R.id.textinputedittext_birthdate);
        editTextBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog = new DatePickerDialog(Register.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePickerDialog gives a zero-based month, hence month + 1. Example: 5
                        // March 2001 arrives as (2001, 2, 5) and becomes "5-3-2001". It is shown
                        // in the dd-MMM-yyyy pattern, then converted again to "2001-03-05" for the
                        // date field.
                        String dText = Date.changeDateStringFormat(dayOfMonth + "-" + (month + 1) + "-" + year, "dd-MM-yyyy", "dd-MMM-yyyy");
                        editTextBirthDate.setText(dText);
                        dText = Date.changeDateStringFormat(dText, "dd-MMM-yyyy", "yyyy-MM-dd");
                        date = dText;
                        // Storing the pick makes the next dialog open on the same date.
                        currentYear = year;
                        currentMonth = month;
                        currentDate = dayOfMonth;
                    }
                }, currentYear, currentMonth, currentDate);
                datePickerDialog.show();
            }
        });
        // Fires after setText from the picker as well as on edits, so choosing a date clears the
        // empty-birth-date warning once the delay passes.
        editTextBirthDate.addTextChangedListener(new TextWatcher() {
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Register.super.addThread(new AsyncTaskProcess.TaskProcess() {
                            @Override
                            public void process(AsyncTaskProcess thread) {
                                Register.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (s.toString().equals("")) {
                                            editTextBirthDate.setError(warningBirthDate);
                                        } else {
                                            editTextBirthDate.setError(null);
                                        }
                                    }
                                });
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, editTextChangeDelay);
            }
        });

        // Same delayed check, marking an empty mobile number.
        editTextPhone = findViewById(R.id.textinputedittext_phone);
        editTextPhone.addTextChangedListener(new TextWatcher() {
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Register.super.addThread(new AsyncTaskProcess.TaskProcess() {
                            @Override
                            public void process(AsyncTaskProcess thread) {
                                Register.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (s.toString().equals("")) {
                                            editTextPhone.setError(warningMobile);
                                        } else {
                                            editTextPhone.setError(null);
                                        }
                                    }
                                });
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, editTextChangeDelay);
            }
        });

        // Checks emptiness only; the minimum length is enforced in validateForm.
        editTextPassword = findViewById(R.id.textinputedittext_password);
        editTextPassword.addTextChangedListener(new TextWatcher() {
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Register.super.addThread(new AsyncTaskProcess.TaskProcess() {
                            @Override
                            public void process(AsyncTaskProcess thread) {
                                Register.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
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
                }, editTextChangeDelay);
            }
        });

        editTextPasswordConfirm = findViewById(R.id.textinputedittext_passwordconfirm);
        editTextPasswordConfirm.addTextChangedListener(new TextWatcher() {
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Register.super.addThread(new AsyncTaskProcess.TaskProcess() {
                            @Override
                            public void process(AsyncTaskProcess thread) {
                                Register.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (s.toString().equals("")) {
                                            // An empty confirmation gets the empty-password
                                            // warning text here; a mismatch is reported only by
                                            // validateForm.
                                            editTextPasswordConfirm.setError(warningPassword);
                                        } else {
                                            editTextPasswordConfirm.setError(null);
                                        }
                                    }
                                });
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, editTextChangeDelay);
            }
        });

        buttonRegister = findViewById(R.id.button_register);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless every field passes; otherwise the generic form error
                // shows alongside the per-field marks set by validateForm.
                if (validateForm()) {
                    // With a WhatsApp option configured, the user first picks a channel in a
                    // dialog given the email and phone. Only its submit action goes on to
                    // registerProcess, with the chosen item whose send_option is then forwarded.
                    if (!whatsAppVerificationOption.equals("")) {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("contact_email", editTextEmail.getText().toString());
                            data.put("contact_whatsapp", editTextPhone.getText().toString());
                            com.miritix.ecommerce.utilities.dialog.Register.showVerificationSelectDialog(Register.this, data, new com.miritix.ecommerce.utilities.dialog.Register.ItemActionListener() {

                                @Override
                                public void onItemActionClick(String action, JSONObject item) {
                                    if (action.equals("submit")) {
                                        registerProcess(item);
                                    }
                                }

                                @Override
                                public void onItemClick(JSONObject item) {
                                }

                                @Override
                                public void onImageClick(JSONObject item) {
                                }

                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without the option an empty object is passed, and it carries no
                        // send_option key.
                        registerProcess(new JSONObject());
                    }
                } else {
                    setFormError(true, errorForm);
                }
            }
        });

        buttonInputCode = findViewById(R.id.button_inputcode);
        // Opens Verification in register mode without passing the email, unlike the path taken
        // after a successful registration.
        buttonInputCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callVerificationActivity(false);
            }
        });

        // Styling runs last because initDesign uses every view found above. If the stored
        // structure fails to parse, the rest of initDesign is skipped, which leaves the layout's
        // own look and an empty WhatsApp option.
        try {
            initDesign();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initDesign() throws JSONException {
        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
        JSONObject design = new JSONObject(appSharedPreferences.get("application_structure", "{}"));
        // Picks the first item in data whose location is register, whose type is container and
        // whose design_code is empty, compared case-insensitively. design becomes that item, or
        // null when none matches; without a valid data array, design stays the whole stored
        // object.
        if (Json.validateJsonObject(design, "data")) {
            JSONArray itemsDesign = design.getJSONArray("data");
            JSONObject itemDesign = null;
            for (int i = 0; i < itemsDesign.length(); i++) {
                JSONObject item = itemsDesign.getJSONObject(i);
                if (Json.getJsonString(item, "location").toLowerCase().equals("register") && Json.getJsonString(item, "type").toLowerCase().equals("container") && Json.getJsonString(item, "design_code").toLowerCase().equals("")) {
                    itemDesign = item;
                    break;
                }
            }
            design = itemDesign;
        }

        AppSharedPreferences sharedPreferences = AppSharedPreferences.getInstance();

        String urlResource = "";
        try {
            // global_setting supplies the base URL that is put in front of logo paths, plus the
            // WhatsApp option read by the register button.
            JSONObject globalSetting = new JSONObject(sharedPreferences.get("global_setting", "{}"));
            urlResource = Json.getJsonString(globalSetting, "url_resource");
            whatsAppVerificationOption = Json.getJsonString(globalSetting, "registration_whatsapp_option");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // other and colour are JSON strings nested inside the design item. Text that does not
        // parse falls back to an empty object, so the lookups below find nothing and the layout
        // defaults stay.
        JSONObject other = null;
        String others = Json.getJsonString(design, "other");
        try {
            other = new JSONObject(others);
        } catch (JSONException e) {
            other = new JSONObject();
        }

        JSONObject colour = null;
        String colours = Json.getJsonString(design, "colour");
        try {
            colour = new JSONObject(colours);
        } catch (JSONException e) {
            colour = new JSONObject();
        }

        String color = Json.getJsonString(colour, "container_register");
        // Child 0 of android.R.id.content is the root view inflated by setContentView, so this
        // colours the whole screen.
        if (!color.equals("")) {
            ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0).setBackgroundColor(Other.setColourFromHexString(color));
        }

        String logo = Json.getJsonString(other, "logo_register");
        ImageView imageViewLogo = findViewById(R.id.imageview_logo);
        // The configured logo is a path joined onto url_resource before loading; nothing further
        // happens in the download callback.
        if (!logo.equals("")) {
            logo = urlResource + logo;
            Image.getImageLocalOrServer(Register.this, logo, imageViewLogo, false, "imagesauthregisterdesigndefault", 0, 0, false, new Http.AfterDownloadImage() {
                @Override
                public void afterDownload(Bitmap bitmap) {
                }
            });
        }

        String logoScaleType = Json.getJsonString(other, "logo_register_scaletype");
        if (!logoScaleType.equals("")) {
            com.miritix.ecommerce.utilities.view.ImageView.setScaleType(imageViewLogo, logoScaleType);
        }

        // Heights above zero are read as dp and converted to pixels. Zero or negative values go in
        // unchanged, so -1 and -2 act as LayoutParams MATCH_PARENT and WRAP_CONTENT. Example:
        // "120" becomes 120 dp in pixels; "abc" is ignored and the layout height stays.
        String logoSize = Json.getJsonString(other, "logo_register_height");
        if (!logoSize.equals("")) {
            try {
                int size = Integer.parseInt(logoSize);
                if (size > 0) {
                    size = Other.dp_to_px(this, size);
                }
                imageViewLogo.getLayoutParams().height = size;
            } catch (NumberFormatException ignored) {
            }
        }

        // One hint colour, stroke colour, text colour and text size are shared by all six inputs.
        // The size stays 0.0f when missing or unparsable, and that value is passed on as it is.
        int colourFontRegisterInputHint = Other.setColourFromHexString(Json.getJsonString(colour, "font_register_input_hint"));
        String fontRegisterInputSizeStr = Json.getJsonString(other, "font_register_input_size");
        float fontRegisterInputSize = 0.0f;
        if (!fontRegisterInputSizeStr.equals("")) {
            try {
                fontRegisterInputSize = Float.parseFloat(fontRegisterInputSizeStr);
            } catch (NumberFormatException ignored) {
            }
        }
        int colourFontRegisterInputBoxStroke = Other.setColourFromHexString(Json.getJsonString(colour, "font_register_input_box_stroke"));
        int colourFontRegisterInputText = Other.setColourFromHexString(Json.getJsonString(colour, "font_register_input_text"));
        Design.setDesignEditTextProperties(editTextEmail, colourFontRegisterInputHint, colourFontRegisterInputBoxStroke, colourFontRegisterInputText, fontRegisterInputSize);
        Design.setDesignEditTextProperties(editTextName, colourFontRegisterInputHint, colourFontRegisterInputBoxStroke, colourFontRegisterInputText, fontRegisterInputSize);
        Design.setDesignEditTextProperties(editTextBirthDate, colourFontRegisterInputHint, colourFontRegisterInputBoxStroke, colourFontRegisterInputText, fontRegisterInputSize);
        Design.setDesignEditTextProperties(editTextPhone, colourFontRegisterInputHint, colourFontRegisterInputBoxStroke, colourFontRegisterInputText, fontRegisterInputSize);
        Design.setDesignEditTextProperties(editTextPassword, colourFontRegisterInputHint, colourFontRegisterInputBoxStroke, colourFontRegisterInputText, fontRegisterInputSize);
        Design.setDesignEditTextProperties(editTextPasswordConfirm, colourFontRegisterInputHint, colourFontRegisterInputBoxStroke, colourFontRegisterInputText, fontRegisterInputSize);

        String fontRegisterErrorAuth = Json.getJsonString(colour, "font_register_error_auth");
        if (!fontRegisterErrorAuth.equals("")) {
            textViewError.setTextColor(Other.setColourFromHexString(fontRegisterErrorAuth));
        }
        // Sizes are in sp and applied only when positive, so an absent, zero or unparsable value
        // keeps the layout size.
        String fontRegisterErrorAuthSizeStr = Json.getJsonString(other, "font_register_error_auth_size");
        if (!fontRegisterErrorAuthSizeStr.equals("")) {
            float fontRegisterErrorAuthSize = 0.0f;
            try {
                fontRegisterErrorAuthSize = Float.parseFloat(fontRegisterErrorAuthSizeStr);
            } catch (NumberFormatException ignored) {
            }
            if (fontRegisterErrorAuthSize > 0.0f) {
                textViewError.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontRegisterErrorAuthSize);
            }
        }

        // The register colours and size are applied to both buttons so they match.
        String buttonRegisterColour = Json.getJsonString(colour, "button_register");
        if (!buttonRegisterColour.equals("")) {
            buttonRegister.setBackgroundColor(Other.setColourFromHexString(buttonRegisterColour));
            buttonInputCode.setBackgroundColor(Other.setColourFromHexString(buttonRegisterColour));
        }
        String fontRegisterButton = Json.getJsonString(colour, "font_register_button");
        if (!fontRegisterButton.equals("")) {
            buttonRegister.setTextColor(Other.setColourFromHexString(fontRegisterButton));
            buttonInputCode.setTextColor(Other.setColourFromHexString(fontRegisterButton));
        }
        // Same rule as the error text size: only a positive parsed value changes the buttons.
        String fontRegisterButtonSizeStr = Json.getJsonString(other, "font_register_button_size");
        if (!fontRegisterButtonSizeStr.equals("")) {
            float fontRegisterButtonSize = 0.0f;
            try {
                fontRegisterButtonSize = Float.parseFloat(fontRegisterButtonSizeStr);
            } catch (NumberFormatException ignored) {
            }
            if (fontRegisterButtonSize > 0.0f) {
                buttonRegister.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontRegisterButtonSize);
                buttonInputCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontRegisterButtonSize);
            }
        }
    }

    /**
     * With show true, the message appears in textViewError. With false, the view is hidden with
     * GONE so it takes no space, and its text is cleared.
     */
    private void setFormError(boolean show, String message) {
        if (show) {
            textViewError.setVisibility(View.VISIBLE);
            textViewError.setText(message);
        } else {
            textViewError.setVisibility(View.GONE);
            textViewError.setText("");
        }
    }


    /**
     * Checks every field without stopping at the first failure, so all problem fields are marked
     * in one press; it returns false if any check failed.
     */
    private boolean validateForm() {
        boolean isValid = true;

        boolean empty = editTextEmail.getText().toString().equals("");
        if (empty) {
            editTextEmail.setError(warningUsername);
            isValid = false;
        } else {
            editTextEmail.setError(null);
        }

        empty = editTextName.getText().toString().equals("");
        if (empty) {
            editTextName.setError(warningName);
            isValid = false;
        } else {
            editTextName.setError(null);
        }

        empty = editTextBirthDate.getText().toString().equals("");
        if (empty) {
            editTextBirthDate.setError(warningBirthDate);
            isValid = false;
        } else {
            editTextBirthDate.setError(null);
        }

        empty = editTextPhone.getText().toString().equals("");
        if (empty) {
            editTextPhone.setError(warningMobile);
            isValid = false;
        } else {
            editTextPhone.setError(null);
        }

        String password = editTextPassword.getText().toString();
        empty = password.equals("");
        if (empty) {
            editTextPassword.setError(warningPassword);
            isValid = false;
        } else {
            editTextPassword.setError(null);
        }

        // Runs after the empty check, and its setError replaces that one. With a minimum of 8, an
        // empty password shows the length warning, "abc" shows it too, and "abcdefgh" clears the
        // mark.
        empty = password.length() < minimumPasswordLength;
        if (empty) {
            editTextPassword.setError(warningPasswordLength);
            isValid = false;
        } else {
            editTextPassword.setError(null);
        }

        String passwordConfirm = editTextPasswordConfirm.getText().toString();
        empty = passwordConfirm.equals("");
        if (empty) {
            editTextPasswordConfirm.setError(warningPassword);
            isValid = false;
        } else {
            editTextPasswordConfirm.setError(null);
        }

        // Also replaces the empty check's mark. An empty confirmation against a non-empty password
        // shows the mismatch warning. The comparison is exact and case-sensitive.
        boolean same = passwordConfirm.equals(password);
        if (!same) {
            editTextPasswordConfirm.setError(warningPasswordConfirm);
            isValid = false;
        } else {
            editTextPasswordConfirm.setError(null);
        }

        return isValid;
    }


    /**
     * Builds the request from the current field text, so birthdate is sent as the text shown in
     * the field.
     */
    private void registerProcess(JSONObject verificationData) {
        try {
            // Clears any earlier form error before a new attempt.
            setFormError(false, "");

            String username = editTextEmail.getText().toString();
            String name = editTextName.getText().toString();

            String mobile = editTextPhone.getText().toString();
            String birthdate = editTextBirthDate.getText().toString();
            String password = editTextPassword.getText().toString();

            JSONObject data = new JSONObject();
            data.put("username", username);
            data.put("name", name);
            data.put("mobile", mobile);
            data.put("birthdate", birthdate);
            data.put("password", password);

            // send_option comes from the verification dialog item and is added only when present.
            String sendOption = Json.getJsonString(verificationData, "send_option");
            if (!sendOption.equals("")) {
                data.put("send_option", sendOption);
            }

            // adding encryption
            String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            // A loading dialog stays up until either callback dismisses it.
            AlertDialog alertDialog = new AlertDialog.Builder(Register.this).setMessage(getString(R.string.loading_label)).create();
            alertDialog.show();
            // The whole JSON payload is encrypted with App.cryptDefaultKey and an initialization
            // vector that Crypt derives from the current time in milliseconds. The result is
            // posted to auth/register through the base activity.
            super.baseActivityPostJsonResponseJson("auth/register", Crypt.encrypt(App.cryptDefaultKey, iv, data.toString()), new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject response) {
                    alertDialog.dismiss();
                    // On success the user moves to Verification with the email and this activity
                    // finishes. The toast uses the application context, so it still shows after
                    // the finish.
                    postRegisterProcess();
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.register_success_form_label), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(JSONObject response, String errorMessage) {
                    alertDialog.dismiss();
                    try {
                        // Message order: errorMessage if not empty, then the response's error
                        // field, then its message field, then the generic server error text. The
                        // form shows errorForm, while the chosen message goes to
                        // Http.failedJsonResponseAction.
                        String message = errorMessage;
                        if (Text.isEmptyString(message)) {
                            message = Json.getJsonString(response, "error");
                            if (message.equals("")) {
                                message = Json.getJsonString(response, "message");
                            }
                            if (message.equals("")) {
                                message = getResources().getText(R.string.http_server_error).toString();
                            }
                        }
                        setFormError(true, errorForm);
                        Http.failedJsonResponseAction(Register.this, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void postRegisterProcess() {
        callVerificationActivity(true);
    }

    /**
     * withRegistration true passes the email as username; mode is always register. finish()
     * removes this screen, so Back from Verification does not return here.
     */
    private void callVerificationActivity(boolean withRegistration) {
        Intent intent = new Intent(Register.this, Verification.class);
        if (withRegistration) {
            intent.putExtra("username", editTextEmail.getText().toString());
        }
        intent.putExtra("mode", "register");
        startActivity(intent);
        finish();
    }
}
