/*
 * Shows a notification in a dialog and turns notification URLs into navigation.
 * showNotificationDialog shows the title, the description and an optional tappable image whose
 * click goes to the caller's NotificationActionListener. commonImageClickAction reads a Common's
 * URL and opens a web link through a chooser or opens the item list filtered by brand or category.
 * For "item-" links it calls getItem, which posts an encrypted product request tagged with the
 * current login id and opens the item screen for the first product returned.
 */
package com.miritix.ecommerce.utilities.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.activities.main.defaults.item.List;
import com.miritix.ecommerce.elements.Common;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Text;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

    public static void showNotificationDialog(final AppBaseActivity activity, final Common notification, final NotificationActionListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_notification, null);

        TextView title = view.findViewById(R.id.textview_title);
        title.setText(notification.getName());
        TextView description = view.findViewById(R.id.textview_description);
        description.setText(notification.getDescription());

        ImageView imageView = view.findViewById(R.id.imageview_image);
        String imageUrl = notification.getImageUrl();
        // Null, empty and the literal text "null" all mean no image.
        if(imageUrl != null && !imageUrl.equals("") && !imageUrl.equals("null")) {
            Image.getImageLocalOrServer(activity, imageUrl, imageView, false, "imagesnotification", 0, 0, false, new Http.AfterDownloadImage() {
                @Override
                public void afterDownload(Bitmap bitmap) {
                }
            });
            imageView.setVisibility(View.VISIBLE);

            // The click handler exists only when an image is shown, and it passes the whole
            // Common, not just its URL.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onImageClick(notification);
                }
            });
        } else {
            imageView.setVisibility(View.GONE);
        }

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

    /**
     * Prefixes are checked in order: "http" opens externally; otherwise "item-",
     * "item_list_brand-" and "item_list_category-" are tried; any other value, null or empty does
     * nothing. Example: "item_list_brand-42" starts List with id "42" and searchgroup "brand".
     */
    public static void commonImageClickAction(AppBaseActivity activity, Common common) {
        String imageUrl = common.getUrl();

        if (imageUrl != null && !imageUrl.equals("")) {
            common.getStringJson();

            // The "http" prefix also matches "https"; a chooser with a null title makes the user
            // pick the handling app.
            if (imageUrl.startsWith("http")) {
                Uri webpage = Uri.parse(imageUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                Intent chooser = Intent.createChooser(intent, null);
                activity.startActivity(chooser);
            } else {
                // "item-" cannot match the list prefixes, which continue with an underscore after
                // "item".
                if(imageUrl.startsWith("item-")) {
                    // Everything after the first "-" becomes the id, so "item-abc-1" gives
                    // "abc-1"; the list prefixes contain no earlier hyphen, so the same rule
                    // applies to them.
                    String id = imageUrl.substring(imageUrl.indexOf("-")+1);
                    getItem(activity, id);
                } else if (imageUrl.startsWith("item_list_brand-")) {
                    Intent i = new Intent(activity, List.class);
                    i.putExtra("id", imageUrl.substring(imageUrl.indexOf("-")+1));
                    i.putExtra("searchgroup", "brand");
                    activity.startActivity(i);
                } else if (imageUrl.startsWith("item_list_category-")) {
                    Intent i = new Intent(activity, List.class);
                    i.putExtra("id", imageUrl.substring(imageUrl.indexOf("-")+1));
                    i.putExtra("searchgroup", "category");
                    activity.startActivity(i);
                }
            }
        }
    }

    /**
     * Sends {"id_user": loginId, "ids": [id]} encrypted to ecommerce/front/getproducts; any
     * exception while building the request is caught and printed, and nothing opens.
     */
    private static void getItem(final AppBaseActivity activity, String id) {
        try {
            AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
            String loginJsonString = appSharedPreferences.get("current_login", "{}");
            // With no stored login the default "{}" is parsed, so loginId is whatever
            // getJsonString returns for a missing "id".
            JSONObject loginJson = new JSONObject(loginJsonString);
            String loginId = Json.getJsonString(loginJson, "id");

            JSONArray ids = new JSONArray();
            ids.put(id);

            JSONObject dataRequest = new JSONObject();
            dataRequest.put("id_user", loginId);
            dataRequest.put("ids", ids);

            // Encrypted Data
            String currentMillisSecond = Long.toString(System.currentTimeMillis());
            // The initialization vector is derived from the current time in milliseconds, so
            // requests made at different times use different vectors.
            String initializationVector = Crypt.getNormalizedInitializationVector(currentMillisSecond);
            String dataEncrypted = Crypt.encrypt(App.cryptDefaultKey, initializationVector, dataRequest.toString());

            // The loading dialog is shown before the request, and both callbacks dismiss it first.
            final AlertDialog loadingDialog = new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.loading_label)).create();
            loadingDialog.show();

            activity.baseActivityPostJsonResponseJson("ecommerce/front/getproducts", dataEncrypted, new AppBaseActivity.OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject response) {
                    loadingDialog.dismiss();
                    try {
                        // The product array is read from response.data.data; the outer "data"
                        // object is re-parsed from its string form before validation.
                        JSONObject jsonObject = new JSONObject(Json.getJsonObject(response, "data").toString());
                        if(Json.validateJsonObject(jsonObject, "data")) {
                            JSONArray data = jsonObject.getJSONArray("data");
                            // An empty result opens no screen and shows no message.
                            if(data.length() > 0) {
                                JSONObject dataObj = data.getJSONObject(0);
                                String itemId = Json.getJsonString(dataObj, "id");

                                Intent i = new Intent(activity, com.miritix.ecommerce.activities.main.defaults.item.Item.class);
                                // Passes the product id after its first "-" and the full product
                                // JSON; "p-17" gives "17", and "17" stays "17" because indexOf
                                // returns -1 and substring(0) is the whole string.
                                i.putExtra("id", itemId.substring(itemId.indexOf("-")+1));
                                i.putExtra("item", dataObj.toString());
                                activity.startActivity(i);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject response, String message) {
                    loadingDialog.dismiss();
                    try {
                        // The message falls back in order: the callback's message, then response
                        // "error", then response "message", then the generic server-error string.
                        if(Text.isEmptyString(message)) {
                            message = Json.getJsonString(response, "error");
                            if(message.equals("")) {
                                message = Json.getJsonString(response, "message");
                            }

                            if(message.equals("")) {
                                message = activity.getResources().getText(R.string.http_server_error).toString();
                            }
                        }
                        Http.failedJsonResponseAction(activity, message);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback contract; showNotificationDialog calls only onImageClick.
     */
    public interface NotificationActionListener {
        void onNotificationClick(Common notification);
        void onImageClick(Common notification);
        void onNotificationActionClick(String code, Common notification);
    }
}
