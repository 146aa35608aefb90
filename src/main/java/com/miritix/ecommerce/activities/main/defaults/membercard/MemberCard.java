/*
 * Shows the logged-in member's card in a WebView, using an HTML template supplied by the server.
 * initView first sends an encrypted request carrying the stored user id to "ecommerce/user", then
 * configures the WebView. On success, the response's data object passes through postGetProfile to
 * setProfile. setProfile builds the card JSON with QR and barcode images, installs a client that
 * pushes that JSON into the page once it has loaded, and then loads the template. Network loads
 * are blocked, and most requests are answered from a bundled raw resource, so the page works only
 * with inline content.
 */
package com.miritix.ecommerce.activities.main.defaults.membercard;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Screen;
import com.miritix.ecommerce.utilities.design.ProfileDesign;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

public class MemberCard extends AppBaseActivity {

    /**
     * Assigned in initView only after getProfile has been started; setProfile uses it, so the
     * success callback must arrive after initView has bound it.
     */
    private WebView webViewMemberCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_card);

        initView();

    }

    private void initView() {

        getProfile();

        webViewMemberCard = findViewById(R.id.webview_member_card);
        // Blocking network loads, together with the request interception in setProfile, keeps the
        // page to inline data; JavaScript and DOM storage are enabled because the card is filled
        // by calling setMemberCard inside the page.
        webViewMemberCard.getSettings().setBlockNetworkLoads(true);
        webViewMemberCard.getSettings().setJavaScriptEnabled(true);
        webViewMemberCard.getSettings().setDomStorageEnabled(true);
        // The anonymous WebChromeClient overrides nothing, so every chrome callback keeps its
        // default behaviour.
        webViewMemberCard.setWebChromeClient(new WebChromeClient() {

        });

        super.initAppBaseActivity();
        super.setAppBaseActivityTitle(null);

    }

    private void getProfile() {
        try {
            AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
            // If no login is stored, the "{}" default parses to an empty object and the request is
            // still sent.
            JSONObject jsonObject = new JSONObject(appSharedPreferences.get("current_login", "{}"));
            String id = Json.getJsonString(jsonObject, "id");

            JSONObject data = new JSONObject();
            data.put("id", id);

            // The initialization vector seed comes from the current time in milliseconds, so
            // successive requests are encrypted with different vectors; the same seed is passed to
            // encrypt below.
            String seed = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));

            // The dialog is dismissed in both the success and the failure callback.
            final AlertDialog loadingDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.loading_label)).create();
            loadingDialog.show();
            String message = Crypt.encrypt(App.cryptDefaultKey, seed, data.toString());
            super.baseActivityPostJsonResponseJson("ecommerce/user", message, new OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject jsonObjectResponse) {
                    loadingDialog.dismiss();
                    try {
                        // Only the response's "data" object is passed on, and setProfile then
                        // looks for a further "data" object inside it. The card is therefore built
                        // only for a response shaped data.data; any other shape leaves the page
                        // empty.
                        postGetProfile(jsonObjectResponse.getJSONObject("data"));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject jsonObjectResponse, String errorMessage) {
                    loadingDialog.dismiss();
                    try {
                        // MemberCard.super is required here, because a plain super inside the
                        // anonymous callback would refer to the callback's own superclass.
                        MemberCard.super.onCommonHttpFailure(jsonObjectResponse, errorMessage, false);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            });
        } catch (JSONException error) {
            error.printStackTrace();
        }
    }

    private void postGetProfile(final JSONObject jsonObject) throws JSONException {
        setProfile(jsonObject);
    }

    /**
     * Builds a flat card object from the profile's nested "data": trimmed text fields, the
     * province, city, district and subdistrict taken from their "_name" keys, and PNG data URIs
     * for a QR code and a CODE_93 barcode of the id. A code that fails to encode is only logged,
     * and its image key is left out. Nothing happens when "data" is absent.
     */
    public void setProfile(final JSONObject jsonObjectProfile) throws JSONException {
        String jsonString = "";
        if (Json.validateJsonObject(jsonObjectProfile, "data")) {
            JSONObject jsonObjectData = jsonObjectProfile.getJSONObject("data");
            final JSONObject memberCard = new JSONObject();

            String id = Json.getJsonString(jsonObjectData, "id").trim();
            final int screenWidthPx = Screen.getScreenWidthPx(this);
            final int screenHeightPx = Screen.getScreenHeightPx(this);
            // On a 1080x1920 screen, for example, the QR code is 540x540 and the barcode 540x960.
            final int halfWidthPx = screenWidthPx / 2;
            final int halfHeightPx = screenHeightPx / 2;

            // QR Code //
            try {
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.encodeBitmap(id, BarcodeFormat.QR_CODE, halfWidthPx, halfWidthPx);
                byte[] bytes = Image.bitmapToByteArray(bitmap);
                String encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);
                // The "data:image/png;base64," prefix lets the page use the string directly as an
                // image source, and such data URLs also pass the request filter below.
                memberCard.put("qrcode_image", "data:image/png;base64," + encodedString);
            } catch (WriterException error) {
                error.printStackTrace();
            }

            // Barcode //
            try {
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.encodeBitmap(id, BarcodeFormat.CODE_93, halfWidthPx, halfHeightPx);
                Log.wtf(ProfileDesign.class.getName(), " ProfileDesign bitmap: " + bitmap);
                byte[] bytes = Image.bitmapToByteArray(bitmap);
                String encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);
                memberCard.put("barcode_image", "data:image/png;base64," + encodedString);
            } catch (WriterException error) {
                error.printStackTrace();
            }

            memberCard.put("id", id);

            memberCard.put("name", Json.getJsonString(jsonObjectData, "name").trim());
            memberCard.put("phone", Json.getJsonString(jsonObjectData, "phone").trim());
            memberCard.put("mobile", Json.getJsonString(jsonObjectData, "mobile").trim());
            memberCard.put("fax", Json.getJsonString(jsonObjectData, "fax").trim());
            memberCard.put("email", Json.getJsonString(jsonObjectData, "email").trim());
            memberCard.put("address", Json.getJsonString(jsonObjectData, "address").trim());
            memberCard.put("zip", Json.getJsonString(jsonObjectData, "zip").trim());

            memberCard.put("province", Json.getJsonString(jsonObjectData, "province_name").trim());
            memberCard.put("city", Json.getJsonString(jsonObjectData, "city_name").trim());
            memberCard.put("district", Json.getJsonString(jsonObjectData, "district_name").trim());
            memberCard.put("subdistrict", Json.getJsonString(jsonObjectData, "subdistrict_name").trim());

            webViewMemberCard.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // From KitKat on, the call runs through evaluateJavascript; older versions
                    // fall back to a javascript: URL. In both cases memberCard.toString() is
                    // inlined as a JavaScript object literal, so the template must define
                    // setMemberCard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        String jsui_function = "setMemberCard(" + memberCard.toString() + ");";
                        webViewMemberCard.evaluateJavascript(jsui_function, null);
                    } else {
                        String jsui_function = "javascript:setMemberCard(" + memberCard.toString() + ");";
                        webViewMemberCard.loadUrl(jsui_function);
                    }
                }

                // Any request whose URL does not start with "data" or "javascript" receives the
                // bundled raw resource as text/html instead of real content; the String overload
                // below applies the same rule on older API levels.
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    if (!url.startsWith("data") && !url.startsWith("javascript")) {
                        InputStream inputStream;
                        inputStream = getResources().openRawResource(R.raw.dummyresponse);
                        return new WebResourceResponse("text/html", "utf-8", inputStream);
                    } else {
                        return super.shouldInterceptRequest(view, request);
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    if (!url.startsWith("data") && !url.startsWith("javascript")) {
                        InputStream inputStream;
                        inputStream = getResources().openRawResource(R.raw.dummyresponse);
                        return new WebResourceResponse("text/html", "utf-8", inputStream);
                    } else {
                        return super.shouldInterceptRequest(view, url);
                    }
                }

                // Returning true cancels every navigation, so links inside the card never replace
                // the loaded template.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }
            });

            jsonString = Json.getJsonString(jsonObjectData, "member_card_design_html");
            // The template HTML is the profile's "member_card_design_html" value; when it finishes
            // loading, onPageFinished fills it with the card object.
            webViewMemberCard.loadDataWithBaseURL("", jsonString, "text/html", "utf-8", "");

        }
    }

}
