/*
 * Shows a read-only dialog describing one location, filled from the given JSON object: an optional
 * image, then name, address, city, zip code, phone, fax and email. The image is loaded through
 * Image.getImageLocalOrServer with the "imageslocation" key, and the image view is hidden when no
 * URL is given. The dialog has only a close button.
 */
package com.miritix.ecommerce.utilities.dialog;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;

import org.json.JSONException;
import org.json.JSONObject;

public class Location {

    public static void showLocationDialog(final AppBaseActivity activity, JSONObject data) throws JSONException {

        // The stored "global_setting" string defaults to "{}"; a malformed value is caught and
        // only printed, so the dialog still opens.
        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
        String settingGlobalString = appSharedPreferences.get("global_setting", "{}");
        JSONObject settingJsonGlobal;
        try {
            settingJsonGlobal = new JSONObject(settingGlobalString);
            Json.getJsonString(settingJsonGlobal, "url_resource");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_location, null);

        // An empty string counts as no image; unlike the notification dialog, the text "null" is
        // not treated specially here.
        String imageUrl = Json.getJsonString(data, "image_url");
        ImageView imageView = view.findViewById(R.id.imageview_image);
        if(!imageUrl.equals("")) {
            // The after-download callback is empty, so nothing further happens once the image
            // arrives.
            Image.getImageLocalOrServer(activity, imageUrl, imageView, false, "imageslocation", 0, 0, false, new Http.AfterDownloadImage() {
                @Override
                public void afterDownload(Bitmap bitmap) {
                }
            });
            // The view is made visible right away, before the load finishes.
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Each text view takes its value straight from one key of data, with no formatting or
        // fallback text.
        TextView name = view.findViewById(R.id.textview_name);
        name.setText(Json.getJsonString(data, "name"));
        TextView address = view.findViewById(R.id.textview_address);
        address.setText(Json.getJsonString(data, "address"));
        TextView city = view.findViewById(R.id.textview_city);
        city.setText(Json.getJsonString(data, "city"));
        TextView zipcode = view.findViewById(R.id.textview_zipcode);
        zipcode.setText(Json.getJsonString(data, "zip"));
        TextView phone = view.findViewById(R.id.textview_phone);
        phone.setText(Json.getJsonString(data, "phone"));
        TextView fax = view.findViewById(R.id.textview_fax);
        fax.setText(Json.getJsonString(data, "fax"));
        TextView email = view.findViewById(R.id.textview_email);
        email.setText(Json.getJsonString(data, "email"));

        // Besides the close button, setCancelable(true) lets back press or an outside tap dismiss
        // the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.InverseDialogTheme)
                .setView(view)
                .setCancelable(true)
                .setNegativeButton(activity.getString(R.string.notification_dialog_notification_close_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }
}
