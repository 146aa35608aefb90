/*
 * Shows one server-provided static page as HTML in a WebView, with its title above it, chosen by
 * an id passed in the intent's "data" bundle extra. initView reads the id and restricts the
 * WebView so that only data URLs load and links never navigate. It then calls getStaticData, which
 * encrypts the id, posts it and shows a loading dialog until the reply comes. The success callback
 * passes the reply to postGetStaticData, which renders the first entry. The WebView client is set
 * before the request is sent, so the restrictions are in place before any content arrives.
 */
package com.miritix.ecommerce.activities.main.defaults.staticdata;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Json;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticData extends AppBaseActivity {
    /**
     * Configured once in initView and filled later by postGetStaticData.
     */
    private WebView webView;
    private String id;
    private TextView textViewTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_static_data);
        initView();
    }

    private void initView() {
        // Get intent extras
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("data");
        // Falls back to an empty string when the intent has no "data" bundle, and that value is
        // still sent to the server.
        id = (bundle != null) ? bundle.getString("id", "") : "";

        // Declare main UI components
        textViewTitle = findViewById(R.id.textview_activity_title);
        webView = findViewById(R.id.webview_staticdata);

        // Only data URLs are loaded; every other request gets placeholder content and navigation is blocked
        webView.setWebViewClient(new WebViewClient() {
            // Any URL whose text begins with "data" gets default handling. Every other resource
            // the page asks for (images, scripts, frames) is answered with the bundled raw HTML
            // instead of being loaded.
            @Override
            public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request) {
                // Allow data URLs
                if (request.getUrl().toString().startsWith("data")) {
                    return super.shouldInterceptRequest(view, request);
                }
                else {
                    // Return placeholder content for any other request
                    InputStream stream = getResources().openRawResource(R.raw.dummyresponse);
                    return new WebResourceResponse("text/html", "utf-8", stream);
                }
            }

            // String-based overload that applies the same rule as the request-based one above.
            @Override
            public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
                // Allow data URLs
                if (url.startsWith("data")) {
                    return super.shouldInterceptRequest(view, url);
                }
                else {
                    // Return placeholder content for any other request
                    InputStream stream = getResources().openRawResource(R.raw.dummyresponse);
                    return new WebResourceResponse("text/html", "utf-8", stream);
                }
            }

            // Returning true marks every navigation as handled, so tapping a link never leaves the
            // rendered page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        // Second barrier beside the interception: the WebView itself also refuses network fetches.
        webSettings.setBlockNetworkLoads(true);

        // Get data from server
        getStaticData();

        // Set base activity boundaries
        super.initAppBaseActivity();
        super.setAppBaseActivityTitle(null);
    }

    private void getStaticData() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", id);

            // Encrypt the request
            String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
            String encrypt = Crypt.encrypt(App.cryptDefaultKey, iv, obj.toString());

            // Create loading prompt
            final AlertDialog loadingDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.loading_label)).create();
            loadingDialog.show();

            // Send the request to server
            super.baseActivityPostJsonResponseJson("ecommerce/master/staticdata", encrypt, new AppBaseActivity.OnBaseActivityHttpRequest() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The dialog is dismissed before any parsing, so a JSON error in the reply
                    // never leaves it on screen.
                    loadingDialog.dismiss();
                    try {
                        // The reply nests twice: this takes the response's "data" object, and
                        // postGetStaticData then reads that object's own "data" array.
                        postGetStaticData(response.getJSONObject("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject response, String reason) {
                    loadingDialog.dismiss();
                    try {
                        // StaticData.super is required because a plain super inside the anonymous
                        // callback would refer to the callback's own superclass.
                        StaticData.super.onCommonHttpFailure(response, reason, false);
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
     * Renders only element 0 of the array. When validateJsonObject rejects "data" or the array is
     * empty, the page stays blank and the title keeps its previous text.
     */
    private void postGetStaticData(JSONObject response) throws JSONException {
        if (Json.validateJsonObject(response, "data")) {
            JSONArray array = response.getJSONArray("data");
            if (array.length() > 0) {
                JSONObject obj = array.getJSONObject(0);
                String content = Json.getJsonString(obj, "content");
                webView.loadDataWithBaseURL("", content, "text/html", "utf-8", "");
                textViewTitle.setText(Json.getJsonString(obj, "title"));
            }
        }
    }
}
