/*
 * Shows a paged list of notifications, styled from the stored app structure. onCreate calls
 * initView, which deletes a stored preference entry, clears the launcher badge, attaches the list
 * fragment, and runs initDesign. initDesign applies colours and fonts and registers a listener on
 * the fragment. Once the fragment's view exists, that listener styles the list and requests the
 * first page; later next-page callbacks request more. getNotifications posts an encrypted request,
 * and setNotifications hands the parsed items to the fragment and advances page. A flag shared
 * with initGetNotification keeps only one request pending at a time.
 */
package com.miritix.ecommerce.activities.main.defaults.notification;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.Common;
import com.miritix.ecommerce.fragments.defaults.notification.ListAdapter;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.dialog.Notification;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class List extends AppBaseActivity {
    /**
     * page is the page index sent with each request, starting at 0 and advanced only in
     * setNotifications; limit is the page size, fixed at 10.
     */
    private int limit, page;
    /**
     * True while a request is pending; getNotifications does nothing while it is set.
     */
    private boolean getNotificationProcess;

    private LinearLayout container;
    private ProgressBar progressBarList;
    /**
     * The fully qualified name is needed because this activity's own name is also List.
     */
    private com.miritix.ecommerce.fragments.defaults.notification.List listFragment;

    /**
     * Holds the resource base read in openNotificationDialog, and afterwards the full image path
     * built from it.
     */
    private String url;

    // OVERRIDE FUNCTION SECTOR

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        initView();
    }

    // FUNCTION SECTOR

    private void initView(){
        // Runs each time the activity is built. A ShortcutBadger failure is only logged, so the
        // screen still opens.
        AppSharedPreferences.getInstance().delete(App.sharedPreferencesNotificationTextIndex);
        try{ ShortcutBadger.removeCountOrThrow(this); }catch (ShortcutBadgeException e){ e.printStackTrace(); }

        // Paging restarts at the first page with no request pending.
        page = 0;
        limit = 10;
        getNotificationProcess = false;

        container = findViewById(R.id.layout_container);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment restored after a recreation is reused, so it gets the listener and no second
        // list is added.
        listFragment = (com.miritix.ecommerce.fragments.defaults.notification.List) fragmentManager.findFragmentById(R.id.layout_container);
        if (listFragment == null) {
            listFragment = com.miritix.ecommerce.fragments.defaults.notification.List.newInstance();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.layout_container, listFragment);
            fragmentTransaction.commit();
        }

        progressBarList = findViewById(R.id.progressbar_list);

        // Base setup runs before initDesign, which styles the inherited textViewTitle and checks
        // it for null.
        super.initAppBaseActivity();
        super.setAppBaseActivityTitle(null);
        try{ initDesign(); }catch (JSONException e){ e.printStackTrace(); }
    }

    private void initDesign() throws JSONException{
        // A stored structure that does not parse is used as an empty one, so the listener below is still set.
        JSONObject structure;
        try{ structure = new JSONObject(AppSharedPreferences.getInstance().get("application_structure", "{}")); }catch (JSONException e){ structure = new JSONObject(); }
        // Without a "data" array the whole structure is used as the design source
        JSONObject data = structure;

        // Picks the first "data" entry whose location is "notiflist", whose type is "container"
        // and whose design_code is empty, comparing location and type in lower case. If none
        // matches, data is left null and passed as is to the lookups below.
        if(Json.validateJsonObject(structure, "data")){
            JSONArray dataArray = structure.getJSONArray("data");
            data = null;
            for(int i = 0; i < dataArray.length(); i++){
                JSONObject thisData = dataArray.getJSONObject(i);

                if(Json.getJsonString(thisData, "location").toLowerCase().equals("notiflist") &&
                        Json.getJsonString(thisData, "type").toLowerCase().equals("container") &&
                        Json.getJsonString(thisData, "design_code").toLowerCase().equals("")){
                    data = thisData;
                    break;
                }
            }
        }

        // "other" and "colour" are JSON objects stored as strings. A string that does not parse
        // becomes an empty object, so the style steps below have no keys to read.
        String otherStringJson = Json.getJsonString(data, "other");
        JSONObject other;
        try{ other = new JSONObject(otherStringJson); }catch (JSONException e){ other = new JSONObject(); }

        String colourStringJson = Json.getJsonString(data, "colour");
        JSONObject colour;
        try{ colour = new JSONObject(colourStringJson); }catch (JSONException e){ colour = new JSONObject(); }

        // This local shadows the container field. Its colour goes to the first child of the
        // content view, the root of the inflated layout.
        String container = Json.getJsonString(colour, "container");
        if(!container.equals("")){
            ViewGroup viewGroup = findViewById(android.R.id.content);
            View viewParent = viewGroup.getChildAt(0);
            viewParent.setBackgroundColor(Other.setColourFromHexString(container));
        }

        if(textViewTitle != null){
            String title = Json.getJsonString(other, "text_title");
            if(!title.equals("")) textViewTitle.setText(title);

            String fontColour = Json.getJsonString(colour, "font_title");
            if(!fontColour.equals("")) textViewTitle.setTextColor(Other.setColourFromHexString(fontColour));

            // The size is read as sp. For example, "18" gives 18sp, while "abc" or "0" become 0
            // and leave the size unchanged.
            String fontSize = Json.getJsonString(other, "font_title_size");
            if(!fontSize.equals("")){
                float fontValue = 0;
                try{ fontValue = Float.parseFloat(fontSize); }catch (NumberFormatException e){ fontValue = 0; }
                if(fontValue > 0) textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontValue);
            }
        }

        // Final copies are needed so the anonymous listener can capture the parsed design.
        final JSONObject finalColour = colour;
        final JSONObject finalOther = other;
        listFragment.setListener(new com.miritix.ecommerce.fragments.defaults.notification.List.FragmentNotificationListener() {
            @Override
            public void onFragmentNotificationPostInit(View view){
                try{ initListDesign(view); }catch (JSONException e){ e.printStackTrace(); }

                getNotifications();
            }

            @Override
            public void onFragmentListPostBind(ListAdapter.ViewHolder holder){
                try{ initListElementDesign(holder); }catch (JSONException e){ e.printStackTrace(); }
            }

            @Override
            public void OnNotificationSelected(Common item){ openNotificationDialog(item); }

            @Override
            public void OnNotificationNextPage(){ getNotifications(); }

            private void initListDesign(View view) throws JSONException{
                // container_list colours the fragment's whole view; container_list_element, below,
                // colours each row.
                String container = Json.getJsonString(finalColour, "container_list");
                if(!container.equals("")) view.setBackgroundColor(Other.setColourFromHexString(container));

                TextView noItemWarning = view.findViewById(R.id.textview_noitem_warning);

                if(noItemWarning != null) {
                    String text = Json.getJsonString(finalOther, "text_list_warning_noitem");
                    if(!text.equals("")) noItemWarning.setText(text);

                    String fontColour = Json.getJsonString(finalColour, "font_list_warning_noitem");
                    if(!fontColour.equals("")) noItemWarning.setTextColor(Other.setColourFromHexString(fontColour));

                    String fontSize = Json.getJsonString(finalOther, "font_list_warning_noitem_size");
                    if(!fontSize.equals("")){
                        float fontValue = 0;
                        try{ fontValue = Float.parseFloat(fontSize); }catch (NumberFormatException e){ fontValue = 0; }
                        if(fontValue > 0) noItemWarning.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontValue);
                    }
                }
            }

            // Name, description and time use the same rules as the title. Each is skipped when the
            // holder lacks that view, and its size is applied only when it parses to a positive
            // number.
            private void initListElementDesign(ListAdapter.ViewHolder holder) throws JSONException{
                String container = Json.getJsonString(finalColour, "container_list_element");
                if(!container.equals("")) holder.container.setBackgroundColor(Other.setColourFromHexString(container));

                if(holder.textviewName != null){
                    String fontColour = Json.getJsonString(finalColour, "font_list_element_name");
                    if(!fontColour.equals("")) holder.textviewName.setTextColor(Other.setColourFromHexString(fontColour));

                    String fontSize = Json.getJsonString(finalOther, "font_list_element_name_size");
                    if(!fontSize.equals("")){
                        float fontValue = 0;
                        try{ fontValue = Float.parseFloat(fontSize); }catch (NumberFormatException e){ fontValue = 0; }
                        if(fontValue > 0) holder.textviewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontValue);
                    }
                }

                if(holder.textViewDescription != null){
                    String fontColour = Json.getJsonString(finalColour, "font_list_element_description");
                    if(!fontColour.equals("")) holder.textViewDescription.setTextColor(Other.setColourFromHexString(fontColour));

                    String fontSize = Json.getJsonString(finalOther, "font_list_element_description_size");
                    if(!fontSize.equals("")){
                        float fontValue = 0;
                        try{ fontValue = Float.parseFloat(fontSize); }catch (NumberFormatException e){ fontValue = 0; }
                        if(fontValue > 0) holder.textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontValue);
                    }
                }

                if(holder.textViewTime != null){
                    String fontColour = Json.getJsonString(finalColour, "font_list_element_time");
                    if(!fontColour.equals("")) holder.textViewTime.setTextColor(Other.setColourFromHexString(fontColour));

                    String fontSize = Json.getJsonString(finalOther, "font_list_element_time_size");
                    if(!fontSize.equals("")){
                        float fontValue = 0;
                        try{ fontValue = Float.parseFloat(fontSize); }catch (NumberFormatException e){ fontValue = 0; }
                        if(fontValue > 0) holder.textViewTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontValue);
                    }
                }
            }
        });
    }

    private void getNotifications(){
        if(!getNotificationProcess){
            // The flag is set before any work, so a next-page call made while this request is
            // pending returns at once.
            initGetNotification(true);

            try{
                // The user id comes from the stored login session. page and limit go out
                // unchanged; for example, the third fetch sends page 2 with limit 10.
                JSONObject session = new JSONObject(AppSharedPreferences.getInstance().get("current_login", "{}"));
                String idUser = Json.getJsonString(session, "id");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id_user", idUser);
                jsonObject.put("column_listmode", true);
                jsonObject.put("page", page);
                jsonObject.put("limit", limit);

                // The IV is built from the current time in milliseconds, and the JSON payload is
                // encrypted with App.cryptDefaultKey before posting.
                String iv = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));

                // The loading dialog is dismissed in both the success and the failure callback.
                final AlertDialog loadingDialog = new AlertDialog.Builder(List.this).setMessage(getString(R.string.loading_label)).create();
                loadingDialog.show();

                String param = Crypt.encrypt(App.cryptDefaultKey, iv, jsonObject.toString());

                super.baseActivityPostJsonResponseJson("ecommerce/message/getnotification", param, new OnBaseActivityHttpRequest() {
                    @Override public void onSuccess(JSONObject result){
                        loadingDialog.dismiss();

                        try{
                            JSONObject data = result.getJSONObject("data");
                            setNotifications(data);
                        }catch (JSONException e){ e.printStackTrace(); }

                        // Clearing the flag here, after the response is handled, allows the next
                        // page to be requested.
                        initGetNotification(false);
                    }

                    @Override public void onFailure(JSONObject result, String message){
                        loadingDialog.dismiss();

                        // The failure is passed to the base handler; the flag is cleared
                        // afterwards in either case.
                        try{ List.super.onCommonHttpFailure(result, message, false); }catch (JSONException e){ e.printStackTrace(); }
                        initGetNotification(false);
                    }
                });
            }catch (JSONException e){ e.printStackTrace(); }
        }
    }

    private void initGetNotification(boolean state){
        getNotificationProcess = state;

        if(getNotificationProcess) progressBarList.setVisibility(View.VISIBLE);
        else progressBarList.setVisibility(View.GONE);
    }

    private void setNotifications(JSONObject data) throws JSONException{
        // The response's "data" object must hold an inner "data" array. Without it nothing reaches
        // the fragment and page stays unchanged, so the next call asks for the same page again.
        if(Json.validateJsonObject(data, "data")){
            ArrayList<Common> notifications = new ArrayList<>();
            JSONArray dataContainer = data.getJSONArray("data");

            for(int i = 0; i < dataContainer.length(); i++){
                JSONObject dataObject = dataContainer.getJSONObject(i);

                String id = Json.getJsonString(dataObject, "id");
                String title = Json.getJsonString(dataObject, "title");
                String description = Json.getJsonString(dataObject, "content");
                String imageUrl = Json.getJsonString(dataObject, "image_url");
                String url = Json.getJsonString(dataObject, "url");
                String stringJson = Json.getJsonString(dataObject, "string_json");
                String time = Json.getJsonString(dataObject, "time_processed");

                // The server's "content" becomes the description and "time_processed" becomes the
                // time; every field is read as a string.
                Common item = new Common(id, title, description, imageUrl);
                item.setTime(time);
                item.setUrl(url);
                item.setStringJson(stringJson);

                notifications.add(item);
            }

            listFragment.setNotifications(notifications);
            // page advances even when the array is empty. For example, after the first successful
            // fetch page goes from 0 to 1.
            page++;
        }
    }

    private void openNotificationDialog(Common item){
        try{
            // The resource base is read again on every open. If global_setting does not parse, url
            // keeps its previous value.
            JSONObject globalSetting = new JSONObject(AppSharedPreferences.getInstance().get("global_setting", "{}"));
            url = Json.getJsonString(globalSetting, "url_resource");
        }catch (JSONException e){ e.printStackTrace(); }
        // A non-empty image path gets the resource base prepended with no separator added, for
        // example "res/" + "a.png" gives "res/a.png". The change is written to the item, and the
        // result is also stored in url. A path that already starts with the base, from an earlier
        // open of the same item, is kept.
        if(!item.getImageUrl().equals("") && !item.getImageUrl().startsWith(url)) item.setImageUrl(url = url + item.getImageUrl());

        Notification.showNotificationDialog(this, item, new Notification.NotificationActionListener() {
            // Only an image tap has an action; the other two callbacks do nothing.
            @Override public void onImageClick(Common item){ Notification.commonImageClickAction(List.this, item); }
            @Override public void onNotificationClick(Common item){}
            @Override public void onNotificationActionClick(String action, Common item){}
        });
    }
}
