/*
 * Lets the user choose where a registration verification is sent. One radio option is built for
 * each contact value present in the data: email, WhatsApp, and WhatsApp related to the email. On
 * OK the chosen option's tag ("send_email", "send_whatsapp" or "send_whatsapp_email_related") is
 * reported to the listener under "send_option" as a "submit" action.
 */
package com.miritix.ecommerce.utilities.dialog;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.utilities.common.Json;
import com.google.android.material.radiobutton.MaterialRadioButton;

import org.json.JSONException;
import org.json.JSONObject;

public class Register {
    /**
     * Options appear in a fixed order (email, WhatsApp, email-related WhatsApp), each only when
     * its key yields a non-empty string; with none present the group is empty.
     */
    public static void showVerificationSelectDialog(AppBaseActivity activity, JSONObject data, final ItemActionListener listener) throws JSONException {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_register_verification, null);

        final RadioGroup verificationGroup = view.findViewById(R.id.toggle_group_verification_option);
        Log.wtf(Register.class.getName(), "Data in Verification Dialog: " + data);

        String contactEmail = Json.getJsonString(data, "contact_email");
        if(!contactEmail.equals("")) {
            // The label is the localized prefix, a space, then the raw contact value.
            String newContactEmailLabel = activity.getString(R.string.item_dialog_register_verification_option_pre_email_label) + " " + contactEmail;
            MaterialRadioButton btn = new MaterialRadioButton(activity);
            btn.setText(newContactEmailLabel);
            // The tag carries the value returned to the listener; the text is for display only.
            btn.setTag("send_email");
            // RadioGroup gives a generated id to each child added without one, which is what
            // getCheckedRadioButtonId later returns.
            verificationGroup.addView(btn);
        }

        String contactWhatsapp = Json.getJsonString(data, "contact_whatsapp");
        if(!contactWhatsapp.equals("")) {
            String newContactWhatsappLabel = activity.getString(R.string.item_dialog_register_verification_option_pre_whatsapp_label) + " " + contactWhatsapp;
            MaterialRadioButton btn = new MaterialRadioButton(activity);
            btn.setText(newContactWhatsappLabel);
            btn.setTag("send_whatsapp");
            verificationGroup.addView(btn);
        }

        String contactWhatsappEmailRelated = Json.getJsonString(data, "contact_whatsapp_email_related");
        if(!contactWhatsappEmailRelated.equals("")) {
            String newContactWhatsappLabel = activity.getString(R.string.item_dialog_register_verification_option_pre_whatsapp_email_related_label) + " " + contactWhatsappEmailRelated;
            MaterialRadioButton btn = new MaterialRadioButton(activity);
            btn.setText(newContactWhatsappLabel);
            btn.setTag("send_whatsapp_email_related");
            verificationGroup.addView(btn);
        }

        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.InverseDialogTheme)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.main_dialog_bluetooth_ok_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // With nothing checked the id is -1, findViewById returns null and the
                        // listener is skipped. AlertDialog buttons still dismiss on click, so OK
                        // simply closes the dialog.
                        int radioId = verificationGroup.getCheckedRadioButtonId();
                        MaterialRadioButton selectedSendOption = verificationGroup.findViewById(radioId);

                        if(selectedSendOption != null) {
                            // The tag is always set when the button is created, so toString has a
                            // value here.
                            String sendOption = selectedSendOption.getTag().toString();
                            JSONObject itemData = new JSONObject();

                            try {
                                itemData.put("send_option", sendOption);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            listener.onItemActionClick("submit", itemData);
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.item_dialog_close_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Same shape as Item.ItemActionListener but a separate type; this class calls only
     * onItemActionClick.
     */
    public interface ItemActionListener {
        void onItemClick(JSONObject data);
        void onImageClick(JSONObject data);
        void onItemActionClick(String code, JSONObject data);
    }
}
