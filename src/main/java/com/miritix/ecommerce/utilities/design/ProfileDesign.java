/*
 * Loads the signed-in user's profile, member card, sales orders and order history from encrypted
 * POST endpoints, and applies a server-supplied colour and size theme to the matching screens. The
 * single nested helper is built with a mode string: "membercard" renders a generated QR code and
 * barcode into an offline WebView, and "profile" or "transactionhistory" prepare the paging and
 * search state. Profile editing runs as a chain: the country list load triggers the profile load,
 * and each address level's list load is driven by calls to the next get method. Fragments must be
 * attached through the setters before any method that updates them runs, and setDesign must be
 * called before any init*Design method has an effect.
 */
package com.miritix.ecommerce.utilities.design;

import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.activities.main.defaults.auth.Password;
import com.miritix.ecommerce.activities.main.defaults.transaction.Search;
import com.miritix.ecommerce.elements.Location;
import com.miritix.ecommerce.elements.Transaction;
import com.miritix.ecommerce.fragments.defaults.history.List;
import com.miritix.ecommerce.fragments.defaults.profile.Profile;
import com.miritix.ecommerce.fragments.defaults.transaction.ListAdapter;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Date;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Screen;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outer holder whose only member is the nested DesignProfileActions class.
 */
public class ProfileDesign {
    /**
     * Per-screen controller. Network callbacks push results into whichever fragment was
     * registered. The mode passed to the constructor decides which fields are initialised, so
     * methods for one mode can hit null fields if called in another.
     */
    public static class DesignProfileActions {
        /**
         * Host activity; it runs every HTTP request, starts the follow-up activities and provides
         * resources and dialogs.
         */
        private AppBaseActivity activity;

        /**
         * One of "membercard", "profile" or "transactionhistory"; it is read both in the
         * constructor and again in postGetProfile to route the profile response.
         */
        private String mode;

        /**
         * Fragment targets for the profile form, the sales order list and the history list; each
         * stays null until its setter is called.
         */
        private Profile fragmentProfile;
        private com.miritix.ecommerce.fragments.defaults.transaction.List fragmentTransactionList;
        private List fragmentHistoryList;

        /**
         * User id read from the stored "current_login" JSON in profile and transactionhistory
         * modes; getTransactions and getHistory replace an empty value with null.
         */
        private String idUser;

        /**
         * The full design object plus its parsed "colour" and "other" sub-objects. A non-null
         * design is what lets the init*Design methods run.
         */
        private JSONObject design;
        private JSONObject colour;
        private JSONObject other;

        /**
         * Raw JSON text of the search properties response; callSearchActivity reads its "sorts"
         * entry.
         */
        private String searchProperties;
        /**
         * Province, city, district and subdistrict names from the last loaded profile. Each list
         * load removes its own key, and checkTempValues replaces the map with an empty one once no
         * non-empty value is left.
         */
        private Map<String, String> tempStringValues;
        /**
         * Search, sort and date values taken from the search activity's result intent;
         * getTransactions reads them when it builds the request.
         */
        private Map<String, Object> searchParams;
        /**
         * Zero-based page counters for sales orders and history, plus a page size of 10 that both
         * lists share.
         */
        private int pageTransaction, pageHistory, limitTransaction;
        /**
         * In-flight flags that keep getTransactions and getHistory from sending a second request
         * while one is pending.
         */
        private boolean getTransactionProcess, getHistoryProcess;

        /**
         * WebView created only in "membercard" mode; getContainer hands it to the caller, who
         * places it in a layout.
         */
        private WebView webViewMemberCard;

        /**
         * Initialises the state for the given mode. In "membercard" mode it also starts the
         * profile request right away, so the activity has to be ready to show a dialog when this
         * object is built.
         */
        public DesignProfileActions(AppBaseActivity activity, String mode) {
            this.activity = activity;
            this.mode = mode;

            switch (mode) {
                case "membercard":
                    initMemberCard();
                    break;
                case "profile":
                case "transactionhistory":
                    initProfile();
                    break;
                // Any other mode leaves every optional field null.
                default:
                    break;
            }
        }

        /**
         * Builds the WebView that shows the member card, then requests the profile whose response
         * fills it.
         */
        private void initMemberCard() {
            webViewMemberCard = new WebView(activity);
            // Network loads are blocked, so the card page can only use content passed in with the
            // HTML or the images generated later.
            webViewMemberCard.getSettings().setBlockNetworkLoads(true);
            // JavaScript and DOM storage must be on: setMemberCard later calls a page-defined
            // setMemberCard function with the card data.
            webViewMemberCard.getSettings().setJavaScriptEnabled(true);
            webViewMemberCard.getSettings().setDomStorageEnabled(true);
            // A plain WebChromeClient is attached with no overrides.
            webViewMemberCard.setWebChromeClient(new WebChromeClient() {
            });

            // The profile request is sent at once, so the WebView exists before the response needs
            // it.
            getProfile();
        }

        /**
         * Reads the current user id and resets the search state and both list pagers to their
         * first page.
         */
        private void initProfile() {
            try {
                // A missing "current_login" preference falls back to "{}". A parse failure is only
                // logged and leaves idUser null.
                idUser = Json.getJsonString(new JSONObject((String) AppSharedPreferences.getInstance().get("current_login", "{}")), "id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Both maps start empty, so getTransactions sends empty search and sort strings and no
            // date bounds until setSearchParams runs.
            tempStringValues = new HashMap<>();
            searchParams = new HashMap<>();
            pageTransaction = 0;
            pageHistory = 0;
            // Both the sales order and the history requests ask for 10 rows per page.
            limitTransaction = 10;
            getTransactionProcess = false;
            getHistoryProcess = false;
        }

        /**
         * Register the fragment that later calls will update. Call these before the matching get
         * method, because the callbacks use the fragments without null checks.
         */
        public void setFragmentProfile(Profile fragmentProfile) {
            this.fragmentProfile = fragmentProfile;
        }

        public void setFragmentTransactionList(com.miritix.ecommerce.fragments.defaults.transaction.List fragmentTransactionList) {
            this.fragmentTransactionList = fragmentTransactionList;
        }

        public void setFragmentHistoryList(List fragmentHistoryList) {
            this.fragmentHistoryList = fragmentHistoryList;
        }

        /**
         * Returns the member card WebView. It is null in every mode except "membercard".
         */
        public View getContainer() {
            return webViewMemberCard;
        }

        /**
         * Fetches the country list, then chains into getProfile through setCountries. Submit stays
         * disabled while the request is pending.
         */
        public void getCountries() {
            try {
                JSONObject send = new JSONObject();

                // The current time in milliseconds, as text, is normalised into the initialisation
                // vector used to encrypt this request body. Each request therefore gets a value
                // based on the time it was sent.
                String salt = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
                // Submit is turned off before sending and turned back on in both callbacks, so the
                // user cannot submit while the country list is loading.
                fragmentProfile.enableSubmit(false);
                // The request body is an empty JSON object, encrypted with the application's
                // default key before it is posted.
                activity.baseActivityPostJsonResponseJson("ecommerce/master/country", Crypt.encrypt(App.cryptDefaultKey, salt, send.toString()), new AppBaseActivity.OnBaseActivityHttpRequest() {
                    @Override
                    public void onSuccess(JSONObject jsonObjectResponse) {
                        // Submit is re-enabled before parsing, so a malformed response still
                        // leaves the button usable.
                        fragmentProfile.enableSubmit(true);
                        try {
                            // The outer "data" object is unwrapped here, and setCountries then
                            // looks for a "data" array inside it.
                            setCountries(jsonObjectResponse.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObjectError, String error) {
                        // On failure the shared handler reports the error. getProfile is not
                        // called, so the profile form stays unfilled.
                        fragmentProfile.enableSubmit(true);
                        try {
                            activity.onCommonHttpFailure(jsonObjectError, error, false);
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
         * Turns the response's "data" array into Location entries for the country picker, then
         * loads the profile.
         */
        private void setCountries(JSONObject jsonObjectResponse) throws JSONException {
            if (Json.validateJsonObject(jsonObjectResponse, "data")) {
                JSONArray resultArray = jsonObjectResponse.getJSONArray("data");
                ArrayList<Location> values = new ArrayList<>();
                // Each element must be an object; a non-object element throws JSONException, and
                // the whole list is dropped.
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject resultObject = resultArray.getJSONObject(i);
                    // Id and name are converted to strings with toString, so a numeric id from the
                    // server becomes its decimal text.
                    values.add(new Location(Json.getJsonObject(resultObject, "id").toString(), Json.getJsonObject(resultObject, "name").toString()));
                }

                // The fragment receives the list only when a "data" array was present.
                fragmentProfile.refreshCountries(values);
            }

            // The profile load runs after the country list is parsed, even when the response had
            // no usable "data", so the form is filled once the country choices are in place.
            getProfile();
        }

        /**
         * Posts the stored user id to the user endpoint behind a blocking loading dialog, then
         * hands the response to postGetProfile.
         */
        public void getProfile() {
            try {
                // The id is read again from preferences on every call rather than taken from
                // idUser; "membercard" mode never sets that field.
                String userId = Json.getJsonString(new JSONObject((String) AppSharedPreferences.getInstance().get("current_login", "{}")), "id");

                JSONObject send = new JSONObject();
                send.put("id", userId);

                String salt = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
                // The dialog is dismissed in both callbacks. If building the request throws, no
                // dialog is created, because the dialog is built after the request body.
                final AlertDialog pd = new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.loading_label)).create();
                pd.show();
                activity.baseActivityPostJsonResponseJson("ecommerce/user", Crypt.encrypt(App.cryptDefaultKey, salt, send.toString()), new AppBaseActivity.OnBaseActivityHttpRequest() {
                    @Override
                    public void onSuccess(JSONObject jsonObjectResponse) {
                        // Dismiss happens before parsing, so a bad response cannot leave the
                        // dialog on screen.
                        pd.dismiss();
                        try {
                            // The inner "data" object is passed on; setMemberCard and setProfile
                            // each deal with any further "data" nesting.
                            postGetProfile(jsonObjectResponse.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObjectError, String error) {
                        pd.dismiss();
                        try {
                            activity.onCommonHttpFailure(jsonObjectError, error, false);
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
         * Routes the profile payload by mode.
         */
        private void postGetProfile(JSONObject jsonObjectResponse) throws JSONException {
            switch (mode) {
                case "membercard":
                    setMemberCard(jsonObjectResponse);
                    break;
                case "profile":
                    setProfile(jsonObjectResponse);
                    break;
                // "transactionhistory" and any other mode ignore the profile payload.
                default:
                    break;
            }
        }

        /**
         * Builds the card JSON from the profile and loads the server-supplied card HTML into the
         * WebView. Once the page finishes loading, it calls the page's setMemberCard function with
         * that JSON.
         */
        public void setMemberCard(JSONObject jsonObjectResponse) throws JSONException {
            // Nothing is rendered unless the payload has a nested "data" object; the WebView then
            // stays empty.
            if (Json.validateJsonObject(jsonObjectResponse, "data")) {
                JSONObject jsonObjectData = jsonObjectResponse.getJSONObject("data");

                final JSONObject memberCard = new JSONObject();

                // The trimmed member id is what both codes encode, and it is also shown as the
                // "id" field.
                final String memberId = Json.getJsonString(jsonObjectData, "id").trim();
                int screenSizeX = Screen.getScreenWidthPx(activity), screenSizeY = Screen.getScreenHeightPx(activity);
                // Both codes are sized from the screen in pixels. On a 1080 by 1920 screen the QR
                // code is 540 by 540 (half the width, square) and the barcode is 540 by 960 (half
                // the width by half the height).
                int qrSizeX = screenSizeX / 2, qrSizeY = screenSizeX / 2;
                int barSizeX = screenSizeX / 2, barSizeY = screenSizeY / 2;

                try {
                    // The QR bitmap is converted to PNG bytes, Base64 encoded and prefixed as a
                    // data URI, so the page can show it without a network load. An encoding
                    // failure only leaves "qrcode_image" out of the card.
                    memberCard.put("qrcode_image", "data:image/png;base64," + Base64.encodeToString(Image.bitmapToByteArray(new BarcodeEncoder().encodeBitmap(memberId, BarcodeFormat.QR_CODE, qrSizeX, qrSizeY)), Base64.DEFAULT));
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                try {
                    // The same member id is encoded as a CODE_39 barcode. If CODE_39 cannot encode
                    // the id, the WriterException is logged and "barcode_image" is left out while
                    // the rest of the card still renders.
                    memberCard.put("barcode_image", "data:image/png;base64," + Base64.encodeToString(Image.bitmapToByteArray(new BarcodeEncoder().encodeBitmap(memberId, BarcodeFormat.CODE_39, barSizeX, barSizeY)), Base64.DEFAULT));
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                // Every text field is trimmed. Missing keys come through as whatever
                // Json.getJsonString returns for them.
                memberCard.put("id", memberId);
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

                // The client injects the card data once the page is loaded and keeps the page from
                // loading anything other than data or javascript URLs.
                webViewMemberCard.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // evaluateJavascript exists from API 19 onward. Older devices run the same
                        // call through a javascript: URL.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webViewMemberCard.evaluateJavascript("setMemberCard(" + memberCard.toString() + ");", null);
                        } else {
                            // The card JSON is put into the script text as an object literal, so
                            // its string values are already escaped by JSONObject.toString.
                            webViewMemberCard.loadUrl("javascript:setMemberCard(" + memberCard.toString() + ");");
                        }
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        // Any URL not starting with "data" or "javascript" gets the bundled raw
                        // resource as a text/html response instead of a real fetch. Images in the
                        // card design must therefore be inline data URIs.
                        String requestDataString = request.getUrl().toString();
                        // Both shouldInterceptRequest overloads apply the same rule. WebViews that
                        // call the older String overload get the same behaviour.
                        if (!requestDataString.startsWith("data") && !requestDataString.startsWith("javascript")) {
                            InputStream dummy = activity.getResources().openRawResource(R.raw.dummyresponse);
                            return new WebResourceResponse("text/html", "utf-8", dummy);
                        }
                        return super.shouldInterceptRequest(view, request);
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        if (!url.startsWith("data") && !url.startsWith("javascript")) {
                            InputStream dummy = activity.getResources().openRawResource(R.raw.dummyresponse);
                            return new WebResourceResponse("text/html", "utf-8", dummy);
                        }
                        return super.shouldInterceptRequest(view, url);
                    }

                    // Returning true cancels every navigation, so taps on links in the card never
                    // leave the card page.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return true;
                    }
                });

                // The design HTML comes from the "member_card_design_html" field of the payload
                // and is loaded with an empty base URL, so relative links have nothing to resolve
                // against.
                webViewMemberCard.loadDataWithBaseURL("", Json.getJsonString(jsonObjectData, "member_card_design_html"), "text/html", "utf-8", "");
            }
        }

        /**
         * Passes the whole profile response to the form fragment and keeps the address names so
         * the cascading list loads can tell when they have all been consumed.
         */
        private void setProfile(JSONObject jsonObjectResponse) throws JSONException {
            Log.wtf(FrontDesign.class.getName(), "Set profile on profile Design");

            // The fragment gets the response before any unwrapping, so it handles a "data" wrapper
            // itself.
            fragmentProfile.setProfile(jsonObjectResponse);

            // Reads the names from the nested "data" object when there is one, and from the
            // top-level object otherwise.
            JSONObject jsonObjectData = jsonObjectResponse;
            if (Json.validateJsonObject(jsonObjectResponse, "data"))
                jsonObjectData = jsonObjectResponse.getJSONObject("data");

            // All four keys are added, possibly with empty values. getProvinces, getCities,
            // getDistricts and getSubDistricts each remove their key on success.
            tempStringValues.put("province", Json.getJsonString(jsonObjectData, "province_name"));
            tempStringValues.put("city", Json.getJsonString(jsonObjectData, "city_name"));
            tempStringValues.put("district", Json.getJsonString(jsonObjectData, "district_name"));
            tempStringValues.put("subdistrict", Json.getJsonString(jsonObjectData, "subdistrict_name"));

            Log.wtf(FrontDesign.class.getName(), "Post setProfile");
            Log.wtf(FrontDesign.class.getName(), "Post setProfile, Temp values: " + tempStringValues);
        }

        /**
         * Submits the profile form only when every required field is filled. When validation
         * fails, a toast names the first missing field.
         */
        public void preSubmitProfile() {
            if (validateProfileData())
                submitProfile();
        }

        /**
         * Posts the form data from the fragment to the update endpoint behind a loading dialog.
         */
        private void submitProfile() {
            try {
                // The body is whatever getProfileData builds. validateProfileData has already
                // checked its required keys.
                JSONObject send = fragmentProfile.getProfileData();

                String salt = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
                final AlertDialog pd = new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.loading_label)).create();
                pd.show();
                activity.baseActivityPostJsonResponseJson("ecommerce/user/updateprofile", Crypt.encrypt(App.cryptDefaultKey, salt, send.toString()), new AppBaseActivity.OnBaseActivityHttpRequest() {
                    @Override
                    public void onSuccess(JSONObject jsonObjectResponse) {
                        pd.dismiss();
                        // After a successful update the profile is fetched again, so the form
                        // shows what the server stored, and a long toast confirms the update.
                        getProfile();
                        Toast.makeText(activity.getApplicationContext(), activity.getResources().getText(R.string.profile_success_submitprofile_label), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(JSONObject jsonObjectError, String error) {
                        pd.dismiss();
                        try {
                            activity.onCommonHttpFailure(jsonObjectError, error, false);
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
         * Checks the required fields in a fixed order and shows one toast for the first empty
         * field. Later fields are not checked. For example, a form missing both name and city only
         * reports the name.
         */
        private boolean validateProfileData() {
            boolean result = false;
            try {
                JSONObject send = fragmentProfile.getProfileData();

                // The order is id, name, phone, address, then country, province, city, district
                // and subdistrict ids. Mobile, fax, email and zip are never checked.
                if (Json.getJsonString(send, "id").equals("")) {
                    showToast(activity.getString(R.string.profile_warning_code_invalid_label));
                } else if (Json.getJsonString(send, "name").equals("")) {
                    showToast(activity.getString(R.string.profile_warning_name_invalid_label));
                } else if (Json.getJsonString(send, "phone").equals("")) {
                    showToast(activity.getString(R.string.profile_warning_phone_invalid_label));
                } else if (Json.getJsonString(send, "address").equals("")) {
                    showToast(activity.getString(R.string.profile_warning_address_invalid_label));
                } else if (Json.getJsonString(send, "id_country").equals("")) {
                    showToast(activity.getString(R.string.profile_warning_country_invalid_label));
                } else if (Json.getJsonString(send, "id_province").equals("")) {
                    showToast(activity.getString(R.string.profile_warning_province_invalid_label));
                } else if (Json.getJsonString(send, "id_city").equals("")) {
                    showToast(activity.getString(R.string.profile_warning_city_invalid_label));
                } else if (Json.getJsonString(send, "id_district").equals("")) {
                    showToast(activity.getString(R.string.profile_warning_district_invalid_label));
                } else if (Json.getJsonString(send, "id_subdistrict").equals("")) {
                    showToast(activity.getString(R.string.profile_warning_subdistrict_invalid_label));
                } else {
                    // Only when all nine fields are non-empty does the method return true and
                    // allow submitTitle to run.
                    result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = true;
            }

            return result;
        }

        /**
         * Short toast shown in the activity's context and used for the validation messages.
         */
        private void showToast(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Loads provinces for a country. Follows the same pattern as getCountries: submit is
         * disabled until either callback runs.
         */
        public void getProvinces(String idCountry) {
            try {
                JSONObject send = new JSONObject();
                send.put("country", idCountry);

                String salt = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
                fragmentProfile.enableSubmit(false);
                activity.baseActivityPostJsonResponseJson("ecommerce/master/province", Crypt.encrypt(App.cryptDefaultKey, salt, send.toString()), new AppBaseActivity.OnBaseActivityHttpRequest() {
                    @Override
                    public void onSuccess(JSONObject jsonObjectResponse) {
                        // Removing "province" on success marks that level as consumed.
                        // checkTempValues empties the map once no non-empty names remain.
                        if (tempStringValues.containsKey("province")) {
                            tempStringValues.remove("province");
                        }
                        // The check runs before the new list is applied. Its boolean result is not
                        // used here.
                        checkTempValues();

                        // Submit is re-enabled before parsing, as in the other list loads.
                        fragmentProfile.enableSubmit(true);
                        try {
                            setProvinces(jsonObjectResponse.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObjectError, String error) {
                        fragmentProfile.enableSubmit(true);
                        try {
                            activity.onCommonHttpFailure(jsonObjectError, error, false);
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
         * Converts the "data" array into Location entries for the province picker. A non-object
         * element throws, and the picker is not refreshed.
         */
        private void setProvinces(JSONObject jsonObjectResponse) throws JSONException {
            if (Json.validateJsonObject(jsonObjectResponse, "data")) {
                JSONArray resultArray = jsonObjectResponse.getJSONArray("data");
                ArrayList<Location> values = new ArrayList<>();
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject resultObject = resultArray.getJSONObject(i);
                    values.add(new Location(Json.getJsonObject(resultObject, "id").toString(), Json.getJsonObject(resultObject, "name").toString()));
                }

                fragmentProfile.refreshProvinces(values);
            }
        }

        /**
         * Loads cities for a province. Same flow as getProvinces, but posts {"province": id} and
         * consumes the "city" entry.
         */
        public void getCities(String idProvince) {
            try {
                JSONObject send = new JSONObject();
                send.put("province", idProvince);

                String salt = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
                fragmentProfile.enableSubmit(false);
                activity.baseActivityPostJsonResponseJson("ecommerce/master/city", Crypt.encrypt(App.cryptDefaultKey, salt, send.toString()), new AppBaseActivity.OnBaseActivityHttpRequest() {
                    @Override
                    public void onSuccess(JSONObject jsonObjectResponse) {
                        // The "city" key is removed on success whether or not a city name was
                        // loaded with the profile.
                        if (tempStringValues.containsKey("city")) {
                            tempStringValues.remove("city");
                        }
                        checkTempValues();

                        fragmentProfile.enableSubmit(true);
                        try {
                            setCities(jsonObjectResponse.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObjectError, String error) {
                        fragmentProfile.enableSubmit(true);
                        try {
                            activity.onCommonHttpFailure(jsonObjectError, error, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void setCities(JSONObject jsonObjectResponse) throws JSONException {
            if (Json.validateJsonObject(jsonObjectResponse, "data")) {
                JSONArray resultArray = jsonObjectResponse.getJSONArray("data");
                ArrayList<Location> values = new ArrayList<>();
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject resultObject = resultArray.getJSONObject(i);
                    values.add(new Location(Json.getJsonObject(resultObject, "id").toString(), Json.getJsonObject(resultObject, "name").toString()));
                }

                fragmentProfile.refreshCities(values);
            }
        }

        /**
         * Loads districts for a city by posting {"city": id}, then consumes the "district" entry
         * and refreshes the district picker.
         */
        public void getDistricts(String idCity) {
            try {
                JSONObject send = new JSONObject();
                send.put("city", idCity);

                String salt = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
                fragmentProfile.enableSubmit(false);
                activity.baseActivityPostJsonResponseJson("ecommerce/master/district", Crypt.encrypt(App.cryptDefaultKey, salt, send.toString()), new AppBaseActivity.OnBaseActivityHttpRequest() {
                    @Override
                    public void onSuccess(JSONObject jsonObjectResponse) {
                        // Same removal rule as the other levels, applied to the "district" key.
                        if (tempStringValues.containsKey("district")) {
                            tempStringValues.remove("district");
                        }
                        checkTempValues();

                        fragmentProfile.enableSubmit(true);
                        try {
                            setDistricts(jsonObjectResponse.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObjectError, String error) {
                        fragmentProfile.enableSubmit(true);
                        try {
                            activity.onCommonHttpFailure(jsonObjectError, error, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void setDistricts(JSONObject jsonObjectResponse) throws JSONException {
            if (Json.validateJsonObject(jsonObjectResponse, "data")) {
                JSONArray resultArray = jsonObjectResponse.getJSONArray("data");
                ArrayList<Location> values = new ArrayList<>();
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject resultObject = resultArray.getJSONObject(i);
                    values.add(new Location(Json.getJsonObject(resultObject, "id").toString(), Json.getJsonObject(resultObject, "name").toString()));
                }

                fragmentProfile.refreshDistricts(values);
            }
        }

        /**
         * Loads subdistricts for a district by posting {"district": id}, then consumes the
         * "subdistrict" entry and refreshes the subdistrict picker.
         */
        public void getSubDistricts(String idDistrict) {
            try {
                JSONObject send = new JSONObject();
                send.put("district", idDistrict);

                String salt = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
                fragmentProfile.enableSubmit(false);
                activity.baseActivityPostJsonResponseJson("ecommerce/master/subdistrict", Crypt.encrypt(App.cryptDefaultKey, salt, send.toString()), new AppBaseActivity.OnBaseActivityHttpRequest() {
                    @Override
                    public void onSuccess(JSONObject jsonObjectResponse) {
                        // Removing the last level's key is what usually lets checkTempValues find
                        // nothing left and reset the map.
                        if (tempStringValues.containsKey("subdistrict")) {
                            tempStringValues.remove("subdistrict");
                        }
                        checkTempValues();

                        fragmentProfile.enableSubmit(true);
                        try {
                            setSubDistricts(jsonObjectResponse.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObjectError, String error) {
                        fragmentProfile.enableSubmit(true);
                        try {
                            activity.onCommonHttpFailure(jsonObjectError, error, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void setSubDistricts(JSONObject jsonObjectResponse) throws JSONException {
            if (Json.validateJsonObject(jsonObjectResponse, "data")) {
                JSONArray resultArray = jsonObjectResponse.getJSONArray("data");
                ArrayList<Location> values = new ArrayList<>();
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject resultObject = resultArray.getJSONObject(i);
                    values.add(new Location(Json.getJsonObject(resultObject, "id").toString(), Json.getJsonObject(resultObject, "name").toString()));
                }

                fragmentProfile.refreshSubDistricts(values);
            }
        }

        /**
         * Returns true when at least one stored address name is non-null and non-empty. Otherwise
         * it replaces the map with a new empty HashMap and returns false. For example, {province:
         * "", city: null} gives false and an empty map, while {city: "X"} gives true and leaves
         * the map unchanged.
         */
        private boolean checkTempValues() {
            boolean result = false;

            Log.wtf(this.getClass().getName(), "Precheck Temp values: " + tempStringValues);

            // The loop stops at the first non-empty value, since one is enough to keep the map.
            for (Map.Entry<String, String> item : tempStringValues.entrySet()) {
                if (item.getValue() != null && !item.getValue().toString().equals("")) {
                    result = true;
                    break;
                }
            }

            Log.wtf(this.getClass().getName(), "Postcheck Temp values: " + tempStringValues);

            // Only the all-empty case resets the map. Entries with empty values are never removed
            // one by one.
            if (!result) {
                tempStringValues = new HashMap<>();
            }

            return result;
        }

        /**
         * Copies the search, sort and date extras from the search activity's result, clears the
         * visible list and reloads from the first page.
         */
        public void setSearchParams(Intent intent) {
            searchParams.put("search", intent.getStringExtra("search"));
            searchParams.put("sort", intent.getStringExtra("sort"));
            searchParams.put("date", intent.getStringExtra("date"));

            // The list is cleared and the page reset before fetching, so the new results replace
            // the old ones instead of being added after them.
            this.fragmentTransactionList.clearTransactions();
            pageTransaction = 0;
            getTransactions();
        }

        /**
         * Keeps the in-flight flag and the fragment's loading state in step. Call it with true
         * before a request and with false after either outcome.
         */
        private void initGetTransaction(boolean value) {
            getTransactionProcess = value;
            this.fragmentTransactionList.initGetItem(value);
        }

        /**
         * The history counterpart of initGetTransaction, using getHistoryProcess and the history
         * fragment.
         */
        private void initGetHistory(boolean value) {
            getHistoryProcess = value;
            this.fragmentHistoryList.initGetItem(value);
        }

        /**
         * Fetches the sort options for this user behind a loading dialog, then starts the first
         * sales order load through postGetSearchProperties.
         */
        public void getSearchProperties() {
            try {
                JSONObject send = new JSONObject();
                send.put("id_user", idUser);

                String salt = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
                final AlertDialog pd = new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.loading_label)).create();
                pd.show();
                activity.baseActivityPostJsonResponseJson("ecommerce/transaction/searchproperties", Crypt.encrypt(App.cryptDefaultKey, salt, send.toString()), new AppBaseActivity.OnBaseActivityHttpRequest() {
                    @Override
                    public void onSuccess(JSONObject jsonObjectResponse) {
                        pd.dismiss();
                        try {
                            // The "data" object is unwrapped here, and postGetSearchProperties
                            // looks for a further "data" inside it.
                            postGetSearchProperties(jsonObjectResponse.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // When parsing fails the transaction loading state is cleared, and no
                            // order request is sent.
                            initGetTransaction(false);
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObjectError, String error) {
                        pd.dismiss();
                        try {
                            activity.onCommonHttpFailure(jsonObjectError, error, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // On HTTP failure the loading state is also cleared, so later calls to
                        // getTransactions are not blocked.
                        initGetTransaction(false);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Stores the nested "data" as text for callSearchActivity, then loads orders even when no
         * properties were present.
         */
        private void postGetSearchProperties(JSONObject jsonObjectResponse) throws JSONException {
            if (Json.validateJsonObject(jsonObjectResponse, "data")) {
                JSONObject jsonObjectData = Json.getJsonObject(jsonObjectResponse, "data");
                // Kept as a string and parsed again each time the search activity is opened.
                searchProperties = jsonObjectData.toString();
            }
            // getTransactions returns without sending anything while another sales order request
            // is pending.
            getTransactions();
        }

        /**
         * Requests one page of the user's order history. Overlapping calls are ignored until the
         * current one finishes.
         */
        public void getHistory() {
            // The flag is set before the request is built. Every exit from the request path clears
            // it, except a JSONException while building the body.
            if (!getHistoryProcess) {
                initGetHistory(true);

                try {

                    // An empty id becomes null. JSONObject.put with a null value removes the key,
                    // so the request then carries no "id_user" at all.
                    idUser = idUser == null || idUser.equals("") ? null : idUser;

                    JSONObject send = new JSONObject();
                    // The page sent is pageHistory, which setHistory advances only after a page
                    // that has rows.
                    send.put("page", pageHistory);
                    send.put("limit", limitTransaction);
                    send.put("id_user", idUser);
                    Log.wtf(ProfileDesign.class.getName(), "Get history pre data: " + send);

                    String salt = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
                    activity.baseActivityPostJsonResponseJson("ecommerce/transaction/gethistoryorders", Crypt.encrypt(App.cryptDefaultKey, salt, send.toString()), new AppBaseActivity.OnBaseActivityHttpRequest() {
                        @Override
                        public void onSuccess(JSONObject jsonObjectResponse) {
                            try {
                                setHistory(jsonObjectResponse.getJSONObject("data"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The flag is cleared after setHistory runs, whether or not it parsed
                            // the page, so the next scroll can request again.
                            initGetHistory(false);
                        }

                        @Override
                        public void onFailure(JSONObject jsonObjectError, String error) {
                            try {
                                activity.onCommonHttpFailure(jsonObjectError, error, false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            initGetHistory(false);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Maps one page of history rows to Transaction objects and adds them to the history
         * fragment, or refreshes the view when the page is empty.
         */
        private void setHistory(JSONObject jsonObjectResponse) throws JSONException {
            if (Json.validateJsonObject(jsonObjectResponse, "data")) {
                // The "data" value is turned back into text and parsed as an array, so the method
                // works however Json.getJsonObject returns it.
                JSONArray list = new JSONArray(Json.getJsonObject(jsonObjectResponse, "data").toString());

                // An empty page means the end of the list. The view is refreshed and pageHistory
                // is not advanced, so the same page is asked for again next time.
                if (list.length() > 0) {
                    ArrayList<Transaction> values = new ArrayList<>();

                    for (int i = 0; i < list.length(); i++) {
                        JSONObject value = list.getJSONObject(i);

                        // id, code, name, total and date are required. A missing key throws
                        // JSONException, and the whole page is dropped with the page counter
                        // unchanged.
                        String id = value.getString("id");
                        String code = value.getString("code");
                        String name = value.getString("name");
                        String total = value.getString("total");
                        String jsonString = value.toString();
                        String date = value.getString("date");
                        // Status is always empty here. The raw row JSON is stored with the
                        // Transaction so callTransactionActivity can pass it on.
                        String status = "";

                        values.add(new Transaction(id, code, name, total, jsonString, date, status));
                    }

                    fragmentHistoryList.setHistory(values);
                    // The counter moves forward one page per non-empty response. After two full
                    // pages of 10 rows, the next request asks for page 2.
                    pageHistory++;
                } else {
                    fragmentHistoryList.refreshView();
                }
            }
        }

        /**
         * Requests one page of sales orders using the current search values. Overlapping calls are
         * ignored until the current one finishes.
         */
        public void getTransactions() {
            // Callers such as setSearchParams rely on this guard. If a request is pending, their
            // reset page is fetched only by a later call.
            if (!getTransactionProcess) {
                initGetTransaction(true);

                try {

                    // An empty id is turned into null and then dropped from the body, as in
                    // getHistory.
                    idUser = idUser == null || idUser.equals("") ? null : idUser;

                    JSONObject send = new JSONObject();
                    send.put("page", pageTransaction);
                    send.put("limit", limitTransaction);
                    send.put("id_user", idUser);

                    JSONObject jsonSearch = new JSONObject();
                    jsonSearch.put("search", searchParams.containsKey("search") ? searchParams.get("search").toString() : "");
                    jsonSearch.put("sort", searchParams.containsKey("sort") ? searchParams.get("sort").toString() : "");

                    // The date extra is JSON text holding "start" and "end" in "dd MMM yyyy" form.
                    // When it is absent, "{}" is used, giving no bounds.
                    JSONObject date = new JSONObject(searchParams.containsKey("date") ? searchParams.get("date").toString() : "{}");
                    String dateStart = Json.getJsonString(date, "start");
                    // A non-empty start is rewritten to "yyyy-MM-dd". An empty start becomes null,
                    // which removes the key from the date object.
                    date.put("start", dateStart.equals("") ? null : Date.changeDateStringFormat(dateStart, "dd MMM yyyy", "yyyy-MM-dd"));
                    String dateEnd = Json.getJsonString(date, "end");
                    // The end date follows the same rule, so the server may get only a start, only
                    // an end, both or neither.
                    date.put("end", dateEnd.equals("") ? null : Date.changeDateStringFormat(dateEnd, "dd MMM yyyy", "yyyy-MM-dd"));

                    jsonSearch.put("date", date);

                    // The nested search object carries search text, sort and date range alongside
                    // page, limit and id_user.
                    send.put("search", jsonSearch);

                    String salt = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
                    activity.baseActivityPostJsonResponseJson("ecommerce/transaction/getsalesorders", Crypt.encrypt(App.cryptDefaultKey, salt, send.toString()), new AppBaseActivity.OnBaseActivityHttpRequest() {
                        @Override
                        public void onSuccess(JSONObject jsonObjectResponse) {
                            try {
                                setTransaction(jsonObjectResponse.getJSONObject("data"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The loading state is cleared after the page is applied, or after
                            // parsing fails.
                            initGetTransaction(false);
                        }

                        @Override
                        public void onFailure(JSONObject jsonObjectError, String error) {
                            try {
                                activity.onCommonHttpFailure(jsonObjectError, error, false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            initGetTransaction(false);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Mirrors setHistory for the sales order list: it adds rows and advances pageTransaction,
         * or refreshes the view on an empty page.
         */
        private void setTransaction(JSONObject jsonObjectResponse) throws JSONException {
            if (Json.validateJsonObject(jsonObjectResponse, "data")) {
                JSONArray list = new JSONArray(Json.getJsonObject(jsonObjectResponse, "data").toString());

                int listLength = list.length();
                // Logs the raw response at warning level before any rows are read.
                Log.w(this.getClass().getName(), "setTransaction " + jsonObjectResponse);

                // An empty page leaves pageTransaction unchanged and only refreshes the fragment.
                if (listLength > 0) {
                    ArrayList<Transaction> values = new ArrayList<>();

                    for (int i = 0; i < list.length(); i++) {
                        JSONObject value = list.getJSONObject(i);

                        String id = value.getString("id");
                        String code = value.getString("code");
                        String name = value.getString("name");
                        String total = value.getString("total");
                        String jsonString = value.toString();
                        String date = value.getString("date");
                        String status = "";

                        values.add(new Transaction(id, code, name, total, jsonString, date, status));
                    }

                    fragmentTransactionList.setTransactions(values);
                    // The counter advances only after rows are added, so a parse failure retries
                    // the same page.
                    pageTransaction++;
                } else {
                    fragmentTransactionList.refreshView();
                }
            }
        }

        /**
         * Stores the design and parses its "colour" and "other" entries, which are JSON encoded as
         * strings. A null design leaves every field unchanged.
         */
        public void setDesign(JSONObject design) throws JSONException {
            if (design!=null) {
                // "other" holds sizes and label texts. If it does not parse, an empty object is
                // used and every lookup falls back to the layout defaults.
                String otherString = Json.getJsonString(design, "other");

                try {
                    // Parsing into a new object means a failed parse never keeps the previous
                    // design's values.
                    this.other = new JSONObject(otherString);
                } catch (JSONException e) {
                    this.other = new JSONObject();
                }

                String colourString = Json.getJsonString(design, "colour");

                try {
                    this.colour = new JSONObject(colourString);
                } catch (JSONException e) {
                    this.colour = new JSONObject();
                }

                // design is set last, and it is what the init*Design methods check before doing
                // anything.
                this.design = design;
            }
        }

        /**
         * Applies the colour and size theme to the profile screen. Each view is looked up by id
         * and skipped when the layout lacks it, and an empty value leaves the layout's own styling
         * in place.
         */
        public void initProfileDesign(View rootView) throws JSONException {
            if (this.design != null&&rootView!=null) {
                String value = "";
                float valueFloat = 0.0f;
                int valueColour;

                //Container Profile
                value = Json.getJsonString(this.colour, "container_profile");
                // An empty colour means the layout's own background is kept.
                if (!value.equals(""))
                    rootView.setBackgroundColor(Other.setColourFromHexString(value));

                //TextView Full Name
                TextView textView = rootView.findViewById(R.id.textView_fullname);
                if (textView != null) {
                    value = Json.getJsonString(this.colour, "font_profile_full_name");
                    if (!value.equals(""))
                        textView.setTextColor(Other.setColourFromHexString(value));

                    // Sizes are in sp. A value that does not parse becomes 0, and only positive
                    // sizes are applied, so "abc" or "0" leave the text size alone.
                    value = Json.getJsonString(this.other, "font_profile_full_name_size");
                    if (!value.equals("")) {
                        try {
                            // For example, "16.5" gives 16.5 sp on the full name.
                            valueFloat = Float.parseFloat(value);
                        } catch (NumberFormatException ignored) {
                            valueFloat = 0.0f;
                        }

                        // The zero check covers both an unparseable value and a zero or negative
                        // one.
                        if (valueFloat > 0.0f)
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                    }
                }

                //TextView Member Name
                textView = rootView.findViewById(R.id.textView_membername);
                if (textView != null) {
                    value = Json.getJsonString(this.colour, "font_profile_member_name");
                    if (!value.equals(""))
                        textView.setTextColor(Other.setColourFromHexString(value));

                    value = Json.getJsonString(this.other, "font_profile_member_name_size");
                    if (!value.equals("")) {
                        try {
                            valueFloat = Float.parseFloat(value);
                        } catch (NumberFormatException ignored) {
                            valueFloat = 0.0f;
                        }

                        if (valueFloat > 0.0f)
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                    }
                }

                //TextView Warning
                AppCompatTextView warningCountry = rootView.findViewById(R.id.textview_warning_country);
                AppCompatTextView warningProvince = rootView.findViewById(R.id.textview_warning_province);
                AppCompatTextView warningCity = rootView.findViewById(R.id.textview_warning_city);
                AppCompatTextView warningDistrict = rootView.findViewById(R.id.textview_warning_district);
                AppCompatTextView warningSubdistrict = rootView.findViewById(R.id.textview_warning_subdistrict);

                // The colour is applied to each warning label that exists, and missing labels are
                // skipped individually.
                value = Json.getJsonString(this.colour, "font_profile_warning");
                if (!value.equals("")) {
                    if (warningCountry != null) {
                        warningCountry.setTextColor(Other.setColourFromHexString(value));
                    }

                    if (warningProvince != null) {
                        warningProvince.setTextColor(Other.setColourFromHexString(value));
                    }

                    if (warningCity != null) {
                        warningCity.setTextColor(Other.setColourFromHexString(value));
                    }

                    if (warningDistrict != null) {
                        warningDistrict.setTextColor(Other.setColourFromHexString(value));
                    }

                    if (warningSubdistrict != null) {
                        warningSubdistrict.setTextColor(Other.setColourFromHexString(value));
                    }
                }

                // valueFloat still holds the previous section's size until this parse overwrites
                // it. The overwrite only happens when the key is non-empty, but the size is only
                // applied inside that branch.
                value = Json.getJsonString(this.other, "font_profile_warning_size");
                if (!value.equals("")) {
                    try {
                        valueFloat = Float.parseFloat(value);
                    } catch (NumberFormatException ignored) {
                        valueFloat = 0.0f;
                    }

                    if (valueFloat > 0.0f) {
                        if (warningCountry != null) {
                            warningCountry.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                        }

                        if (warningProvince != null) {
                            warningProvince.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                        }

                        if (warningCity != null) {
                            warningCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                        }

                        if (warningDistrict != null) {
                            warningDistrict.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                        }

                        if (warningSubdistrict != null) {
                            warningSubdistrict.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                        }
                    }
                }

                //TextView Points
                TextView textViewPoint = rootView.findViewById(R.id.textview_point);
                // The points, ecash, voucher and coupon counters each have their own colour key
                // but share one size.
                if (textViewPoint != null) {
                    value = Json.getJsonString(this.colour, "font_profile_user_point_points");
                    if (!value.equals(""))
                        textViewPoint.setTextColor(Other.setColourFromHexString(value));
                }

                TextView textViewEcash = rootView.findViewById(R.id.textview_ecash);
                if (textViewEcash != null) {
                    value = Json.getJsonString(this.colour, "font_profile_user_ecash_points");
                    if (!value.equals(""))
                        textViewEcash.setTextColor(Other.setColourFromHexString(value));
                }

                TextView textViewVoucher = rootView.findViewById(R.id.textview_voucher);
                if (textViewVoucher != null) {
                    value = Json.getJsonString(this.colour, "font_profile_user_voucher_points");
                    if (!value.equals(""))
                        textViewVoucher.setTextColor(Other.setColourFromHexString(value));
                }

                TextView textViewCoupon = rootView.findViewById(R.id.textview_coupon);
                if (textViewCoupon != null) {
                    value = Json.getJsonString(this.colour, "font_profile_user_coupon_points");
                    if (!value.equals(""))
                        textViewCoupon.setTextColor(Other.setColourFromHexString(value));
                }

                // A single "font_profile_user_points_size" value sizes all four counters.
                value = Json.getJsonString(this.other, "font_profile_user_points_size");
                if (!value.equals("")) {
                    try {
                        valueFloat = Float.parseFloat(value);
                    } catch (NumberFormatException ignored) {
                        valueFloat = 0.0f;
                    }

                    if (valueFloat > 0.0f) {
                        if (textViewPoint != null) {
                            textViewPoint.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                        }

                        if (textViewEcash != null) {
                            textViewEcash.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                        }

                        if (textViewVoucher != null) {
                            textViewVoucher.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                        }

                        if (textViewCoupon != null) {
                            textViewCoupon.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                        }
                    }
                }

                //Input Text
                valueColour = Other.setColourFromHexString(Json.getJsonString(this.colour, "font_profile_input_hint"));
                // The size is reset to 0 here because it is passed to every input field without a
                // positive check. Without the reset, the last size from an earlier section would
                // carry over into the inputs.
                valueFloat = 0.0f;
                value = Json.getJsonString(this.other, "font_profile_input_size");
                if (!value.equals("")) {
                    try {
                        valueFloat = Float.parseFloat(value);
                    } catch (NumberFormatException ignored) {
                        valueFloat = 0.0f;
                    }
                }
                // Unlike the colours above, the hint, stroke and text colours are converted
                // without an empty check, and the same four values go to every text input and
                // dropdown below.
                int strokeColour = Other.setColourFromHexString(Json.getJsonString(colour, "input_box_stroke_profile"));
                int textColour = Other.setColourFromHexString(Json.getJsonString(colour, "font_profile_input_text"));

                //Edit Text Full Name
                TextInputEditText textInputEditText = rootView.findViewById(R.id.textinputedittext_name);
                // Each text input that exists gets the shared hint colour, stroke colour, text
                // colour and size. Missing inputs are skipped.
                if (textInputEditText != null) {
                    Design.setDesignEditTextProperties(textInputEditText, valueColour, strokeColour, textColour, valueFloat);
                }

                //Edit Text Expired
                textInputEditText = rootView.findViewById(R.id.textinputedittext_expired);
                if (textInputEditText != null) {
                    Design.setDesignEditTextProperties(textInputEditText, valueColour, strokeColour, textColour, valueFloat);
                }

                //Edit Text Email
                textInputEditText = rootView.findViewById(R.id.textinputedittext_email);
                if (textInputEditText != null) {
                    Design.setDesignEditTextProperties(textInputEditText, valueColour, strokeColour, textColour, valueFloat);
                }

                //Edit Text Phone
                textInputEditText = rootView.findViewById(R.id.textinputedittext_phone);
                if (textInputEditText != null) {
                    Design.setDesignEditTextProperties(textInputEditText, valueColour, strokeColour, textColour, valueFloat);
                }

                //Edit Text Mobile
                textInputEditText = rootView.findViewById(R.id.textinputedittext_mobile);
                if (textInputEditText != null) {
                    Design.setDesignEditTextProperties(textInputEditText, valueColour, strokeColour, textColour, valueFloat);
                }

                //Edit Text Fax
                textInputEditText = rootView.findViewById(R.id.textinputedittext_fax);
                if (textInputEditText != null) {
                    Design.setDesignEditTextProperties(textInputEditText, valueColour, strokeColour, textColour, valueFloat);
                }

                //Edit Text Address
                textInputEditText = rootView.findViewById(R.id.textinputedittext_address);
                if (textInputEditText != null) {
                    Design.setDesignEditTextProperties(textInputEditText, valueColour, strokeColour, textColour, valueFloat);
                }

                //Edit Text Zipcode
                textInputEditText = rootView.findViewById(R.id.textinputedittext_zipcode);
                if (textInputEditText != null) {
                    Design.setDesignEditTextProperties(textInputEditText, valueColour, strokeColour, textColour, valueFloat);
                }

                //Edit Text Debt
                textInputEditText = rootView.findViewById(R.id.textinputedittext_debt);
                if (textInputEditText != null) {
                    Design.setDesignEditTextProperties(textInputEditText, valueColour, strokeColour, textColour, valueFloat);
                }

                //Autocomplete Text Country
                AutoCompleteTextView autoCompleteTextView = rootView.findViewById(R.id.autocompletetextview_country);
                // The five address dropdowns get the same styling as the text inputs.
                if (autoCompleteTextView != null) {
                    Design.setDesignEditTextProperties(autoCompleteTextView, valueColour, strokeColour, textColour, valueFloat);
                }

                //Autocomplete Text Province
                autoCompleteTextView = rootView.findViewById(R.id.autocompletetextview_province);
                if (autoCompleteTextView != null) {
                    Design.setDesignEditTextProperties(autoCompleteTextView, valueColour, strokeColour, textColour, valueFloat);
                }

                //Autocomplete Text City
                autoCompleteTextView = rootView.findViewById(R.id.autocompletetextview_city);
                if (autoCompleteTextView != null) {
                    Design.setDesignEditTextProperties(autoCompleteTextView, valueColour, strokeColour, textColour, valueFloat);
                }

                //Autocomplete Text District
                autoCompleteTextView = rootView.findViewById(R.id.autocompletetextview_district);
                if (autoCompleteTextView != null) {
                    Design.setDesignEditTextProperties(autoCompleteTextView, valueColour, strokeColour, textColour, valueFloat);
                }

                //Autocomplete Text Subdistrict
                autoCompleteTextView = rootView.findViewById(R.id.autocompletetextview_subdistrict);
                if (autoCompleteTextView != null) {
                    Design.setDesignEditTextProperties(autoCompleteTextView, valueColour, strokeColour, textColour, valueFloat);
                }

                //Buttons
                MaterialButton materialButtonSubmit = rootView.findViewById(R.id.button_submit);
                MaterialButton materialButtonChangePassword = rootView.findViewById(R.id.button_changepassword);
                MaterialButton materialButtonLogout = rootView.findViewById(R.id.button_logout);

                // Submit, change password and logout share one background colour, one text colour
                // and one size. Each is skipped when the layout lacks it.
                value = Json.getJsonString(this.colour, "button_profile");
                if (!value.equals("")) {
                    if (materialButtonSubmit != null)
                        materialButtonSubmit.setBackgroundColor(Other.setColourFromHexString(value));

                    if (materialButtonChangePassword != null)
                        materialButtonChangePassword.setBackgroundColor(Other.setColourFromHexString(value));

                    if (materialButtonLogout != null)
                        materialButtonLogout.setBackgroundColor(Other.setColourFromHexString(value));
                }

                value = Json.getJsonString(this.colour, "font_profile_button");
                if (!value.equals("")) {
                    if (materialButtonSubmit != null)
                        materialButtonSubmit.setTextColor(Other.setColourFromHexString(value));

                    if (materialButtonChangePassword != null)
                        materialButtonChangePassword.setTextColor(Other.setColourFromHexString(value));

                    if (materialButtonLogout != null)
                        materialButtonLogout.setTextColor(Other.setColourFromHexString(value));
                }

                // Button size follows the same parse, zero and positive rules as the other sizes.
                value = Json.getJsonString(this.other, "font_profile_button_size");
                if (!value.equals("")) {
                    try {
                        valueFloat = Float.parseFloat(value);
                    } catch (NumberFormatException ignored) {
                        valueFloat = 0.0f;
                    }

                    if (valueFloat > 0.0f) {
                        if (materialButtonSubmit != null)
                            materialButtonSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);

                        if (materialButtonChangePassword != null)
                            materialButtonChangePassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);

                        if (materialButtonLogout != null)
                            materialButtonLogout.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                    }
                }
            }
        }

        /**
         * Themes the sales order list screen: backgrounds, the title and empty-list texts, their
         * colours and sp sizes. Nothing happens before setDesign or with a null root.
         */
        public void initTransactionListDesign(View rootView) throws JSONException {
            if (this.design != null&&rootView!=null) {
                String value = "";
                float valueFloat = 0.0f;

                //Container
                value = Json.getJsonString(this.colour, "container_transaction_list");
                // The outer container and the list itself have separate background keys.
                if (!value.equals(""))
                    rootView.setBackgroundColor(Other.setColourFromHexString(value));

                //RecyclerView List
                View view = rootView.findViewById(R.id.recyclerview_list);
                // The list is found by id "recyclerview_list", the same id the history screen
                // uses.
                if (view != null) {
                    value = Json.getJsonString(this.colour, "subcontainer_transaction_list");
                    if (!value.equals(""))
                        view.setBackgroundColor(Other.setColourFromHexString(value));
                }

                //TextView Title
                TextView textView = rootView.findViewById(R.id.textview_title);
                if (textView != null) {
                    // Label texts come from "other". An empty value keeps the text defined in the
                    // layout.
                    value = Json.getJsonString(this.other, "text_transaction_list_title");
                    if (!value.equals(""))
                        textView.setText(value);

                    value = Json.getJsonString(this.colour, "font_transaction_list_title");
                    if (!value.equals(""))
                        textView.setTextColor(Other.setColourFromHexString(value));

                    value = Json.getJsonString(this.other, "font_transaction_list_title_size");
                    if (!value.equals("")) {
                        try {
                            valueFloat = Float.parseFloat(value);
                        } catch (NumberFormatException ignored) {
                            valueFloat = 0.0f;
                        }

                        if (valueFloat > 0.0f)
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                    }
                }

                //TextView No Item Warning
                textView = rootView.findViewById(R.id.textview_noitem_warning);
                if (textView != null) {
                    // The empty-list message can also be replaced, recoloured and resized from the
                    // design.
                    value = Json.getJsonString(this.other, "text_transaction_list_warning_noitem");
                    if (!value.equals(""))
                        textView.setText(value);

                    value = Json.getJsonString(this.colour, "font_transaction_list_warning_noitem");
                    if (!value.equals(""))
                        textView.setTextColor(Other.setColourFromHexString(value));

                    value = Json.getJsonString(this.other, "font_transaction_list_warning_noitem_size");
                    if (!value.equals("")) {
                        try {
                            valueFloat = Float.parseFloat(value);
                        } catch (NumberFormatException ignored) {
                            valueFloat = 0.0f;
                        }

                        if (valueFloat > 0.0f)
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                    }
                }
            }
        }

        /**
         * Themes one sales order row. Call it for each bound row holder; nothing happens before
         * setDesign or with a null holder.
         */
        public void initTransactionListElementDesign(ListAdapter.ViewHolder holder) throws JSONException {
            if (this.design != null&&holder!=null) {
                String value = "";
                float valueFloat = 0.0f;

                //Innercontainer
                value = Json.getJsonString(this.colour, "container_transaction_list_element");
                // holder.container is used without a null check, so every holder must provide it
                // whenever a container colour is set.
                if (!value.equals(""))
                    holder.container.setBackgroundColor(Other.setColourFromHexString(value));

                //TextView Name
                if (holder.textviewName != null) {
                    value = Json.getJsonString(this.colour, "font_transaction_list_element_name");
                    if (!value.equals(""))
                        holder.textviewName.setTextColor(Other.setColourFromHexString(value));

                    // The name and total texts each take their own colour and their own size.
                    value = Json.getJsonString(this.other, "font_transaction_list_element_name_size");
                    if (!value.equals("")) {
                        try {
                            valueFloat = Float.parseFloat(value);
                        } catch (NumberFormatException ignored) {
                            valueFloat = 0.0f;
                        }

                        if (valueFloat > 0.0f)
                            holder.textviewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                    }
                }

                //TextView Total
                if (holder.textViewTotal != null) {
                    value = Json.getJsonString(this.colour, "font_transaction_list_element_total");
                    if (!value.equals(""))
                        holder.textViewTotal.setTextColor(Other.setColourFromHexString(value));

                    value = Json.getJsonString(this.other, "font_transaction_list_element_total_size");
                    if (!value.equals("")) {
                        try {
                            valueFloat = Float.parseFloat(value);
                        } catch (NumberFormatException ignored) {
                            valueFloat = 0.0f;
                        }

                        if (valueFloat > 0.0f)
                            holder.textViewTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                    }
                }

                //Separator
                if (holder.separator != null) {
                    // The separator colour and height are applied only when the holder has a
                    // separator view.
                    value = Json.getJsonString(this.colour, "separator_transaction_list_element");
                    if (!value.equals(""))
                        holder.separator.setBackgroundColor(Other.setColourFromHexString(value));

                    // The height is given in dp and set as a pixel height on the separator's
                    // existing layout params.
                    value = Json.getJsonString(this.other, "separator_transaction_list_element_height");
                    if (!value.equals("")) {
                        try {
                            // The value is cut to a whole number before conversion, so "2.7"
                            // becomes 2 dp, which is 6 px on a 3x density screen.
                            valueFloat = Float.parseFloat(value);
                            valueFloat = Other.dp_to_px(activity, (int) valueFloat);
                        } catch (NumberFormatException ignored) {
                            valueFloat = 0.0f;
                        }

                        // Only a positive pixel height replaces the layout height, so "0" or an
                        // unparseable value keeps the original separator size.
                        if (valueFloat > 0.0f)
                            holder.separator.getLayoutParams().height = (int) valueFloat;
                    }
                }
            }
        }

        /**
         * Themes the history list screen. It mirrors initTransactionListDesign but reads the
         * "history" keys.
         */
        public void initHistoryListDesign(View rootView) throws JSONException {
            if (this.design != null&&rootView!=null) {
                String value = "";
                float valueFloat = 0.0f;

                //Container
                value = Json.getJsonString(this.colour, "container_history_list");
                if (!value.equals(""))
                    rootView.setBackgroundColor(Other.setColourFromHexString(value));

                //RecyclerView List
                View view = rootView.findViewById(R.id.recyclerview_list);
                if (view != null) {
                    value = Json.getJsonString(this.colour, "subcontainer_history_list");
                    if (!value.equals(""))
                        view.setBackgroundColor(Other.setColourFromHexString(value));
                }

                //TextView Title
                TextView textView = rootView.findViewById(R.id.textview_title);
                if (textView != null) {
                    value = Json.getJsonString(this.other, "text_history_list_title");
                    if (!value.equals(""))
                        textView.setText(value);

                    value = Json.getJsonString(this.colour, "font_history_list_title");
                    if (!value.equals(""))
                        textView.setTextColor(Other.setColourFromHexString(value));

                    value = Json.getJsonString(this.other, "font_history_list_title_size");
                    if (!value.equals("")) {
                        try {
                            valueFloat = Float.parseFloat(value);
                        } catch (NumberFormatException ignored) {
                            valueFloat = 0.0f;
                        }

                        if (valueFloat > 0.0f)
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                    }
                }

                //TextView No Item Warning
                textView = rootView.findViewById(R.id.textview_noitem_warning);
                if (textView != null) {
                    value = Json.getJsonString(this.other, "text_history_list_warning_noitem");
                    if (!value.equals(""))
                        textView.setText(value);

                    value = Json.getJsonString(this.colour, "font_history_list_warning_noitem");
                    if (!value.equals(""))
                        textView.setTextColor(Other.setColourFromHexString(value));

                    value = Json.getJsonString(this.other, "font_history_list_warning_noitem_size");
                    if (!value.equals("")) {
                        try {
                            valueFloat = Float.parseFloat(value);
                        } catch (NumberFormatException ignored) {
                            valueFloat = 0.0f;
                        }

                        if (valueFloat > 0.0f)
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                    }
                }
            }
        }

        /**
         * Themes one history row. It mirrors initTransactionListElementDesign, including the
         * dp-to-pixel separator height and the unchecked container.
         */
        public void initHistoryListElementDesign(com.miritix.ecommerce.fragments.defaults.history.ListAdapter.ViewHolder holder) throws JSONException {
            if (this.design != null&&holder!=null) {
                String value = "";
                float valueFloat = 0.0f;

                //Innercontainer
                value = Json.getJsonString(this.colour, "container_history_list_element");
                if (!value.equals(""))
                    holder.container.setBackgroundColor(Other.setColourFromHexString(value));

                //TextView Name
                if (holder.textviewName != null) {
                    value = Json.getJsonString(this.colour, "font_history_list_element_name");
                    if (!value.equals(""))
                        holder.textviewName.setTextColor(Other.setColourFromHexString(value));

                    value = Json.getJsonString(this.other, "font_history_list_element_name_size");
                    if (!value.equals("")) {
                        try {
                            valueFloat = Float.parseFloat(value);
                        } catch (NumberFormatException ignored) {
                            valueFloat = 0.0f;
                        }

                        if (valueFloat > 0.0f)
                            holder.textviewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                    }
                }

                //TextView Total
                if (holder.textViewTotal != null) {
                    value = Json.getJsonString(this.colour, "font_history_list_element_total");
                    if (!value.equals(""))
                        holder.textViewTotal.setTextColor(Other.setColourFromHexString(value));

                    value = Json.getJsonString(this.other, "font_history_list_element_total_size");
                    if (!value.equals("")) {
                        try {
                            valueFloat = Float.parseFloat(value);
                        } catch (NumberFormatException ignored) {
                            valueFloat = 0.0f;
                        }

                        if (valueFloat > 0.0f)
                            holder.textViewTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFloat);
                    }
                }

                //Separator
                if (holder.separator != null) {
                    value = Json.getJsonString(this.colour, "separator_history_list_element");
                    if (!value.equals(""))
                        holder.separator.setBackgroundColor(Other.setColourFromHexString(value));

                    // Uses the same truncation as the sales order separator, so fractional dp
                    // values are rounded down before conversion.
                    value = Json.getJsonString(this.other, "separator_history_list_element_height");
                    if (!value.equals("")) {
                        try {
                            valueFloat = Float.parseFloat(value);
                            valueFloat = Other.dp_to_px(activity, (int) valueFloat);
                        } catch (NumberFormatException ignored) {
                            valueFloat = 0.0f;
                        }

                        if (valueFloat > 0.0f)
                            holder.separator.getLayoutParams().height = (int) valueFloat;
                    }
                }
            }
        }

        /**
         * Opens the password screen in "changepassword" mode for the stored username.
         */
        public void callPasswordActivity() {
            // The username falls back to an empty string when no "current_username" preference is
            // stored.
            String username = AppSharedPreferences.getInstance().get("current_username", "");

            Intent intent = new Intent(activity, Password.class);
            intent.putExtra("mode", "changepassword");
            intent.putExtra("username", username);
            activity.startActivity(intent);
        }

        /**
         * The voucher list is started for a result with request code 13, and that result arrives
         * in the host activity's onActivityResult.
         */
        public void callVoucherActivity() {
            Intent intent = new Intent(activity, com.miritix.ecommerce.activities.main.defaults.voucher.List.class);
            activity.startActivityForResult(intent, 13);
        }

        /**
         * The coupon list is started for a result with request code 12.
         */
        public void callCouponsActivity() {
            Intent intent = new Intent(activity, com.miritix.ecommerce.activities.main.defaults.coupon.List.class);
            activity.startActivityForResult(intent, 12);
        }

        /**
         * Opens the search screen with the current search, sort and date values. The keys are the
         * ones setSearchParams reads back from the result.
         */
        public void callSearchActivity() {
            Intent intent = new Intent(activity, Search.class);
            // A missing value is sent as an empty string, and a missing date as "{}", so the
            // search screen always gets all three extras.
            intent.putExtra("search", searchParams.containsKey("search") ? searchParams.get("search").toString() : "");
            intent.putExtra("sort", searchParams.containsKey("sort") ? searchParams.get("sort").toString() : "");
            intent.putExtra("date", searchParams.containsKey("date") ? searchParams.get("date").toString() : "{}");

            // The sort options are added only after getSearchProperties has stored a response.
            if (searchProperties != null) {
                try {
                    JSONObject jsonObject = new JSONObject(searchProperties);
                    // Only the "sorts" entry is passed on. If the stored text does not parse, the
                    // extra is left out.
                    intent.putExtra("jsonsort", Json.getJsonObject(jsonObject, "sorts").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Request code 10 marks this result, and its intent is meant for setSearchParams.
            activity.startActivityForResult(intent, 10);
        }

        /**
         * Opens the detail screen for one order and passes the raw row JSON kept when the list
         * page was parsed.
         */
        public void callTransactionActivity(Transaction transaction) {
            Intent intent = new Intent(activity, com.miritix.ecommerce.activities.main.defaults.transaction.Transaction.class);
            // The "order" extra is the full server row as text, including fields the list itself
            // does not show.
            intent.putExtra("order", transaction.getStringJson());
            activity.startActivity(intent);
        }
    }
}
