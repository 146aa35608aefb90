/*
 * Shows one sales order in two swipeable tabs, a header and a detail list, loads it from the
 * server and lets the user upload a receipt photo for it. onCreate builds the design settings from
 * shared preferences, reads the order id from the "order" intent extra and creates the two
 * fragments. The header fragment's post-init callback then starts getTransaction, and
 * setSalesOrder spreads the response across the header, the detail list and the grand total. The
 * fragment callbacks style their views from the shared colour and other JSON fields, which
 * initView fills beforehand. A receipt comes from the camera or the gallery through request codes
 * 14 and 15; saveBill posts it with idTransaction from the last loaded order, and a successful
 * upload reloads the order.
 */
package com.miritix.ecommerce.activities.main.defaults.transaction;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.Item;
import com.miritix.ecommerce.fragments.AppBaseFragment;
import com.miritix.ecommerce.fragments.defaults.transaction.Detail;
import com.miritix.ecommerce.fragments.defaults.transaction.DetailAdapter;
import com.miritix.ecommerce.fragments.defaults.transaction.Header;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Text;
import com.miritix.ecommerce.utilities.design.Design;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both fragment listener interfaces, so the Header and Detail fragments hand their
 * views and adapter rows back here for styling and, in the header's case, for starting the order
 * load.
 */
public class Transaction extends AppBaseActivity
        implements
        Header.FragmentSalesOrderHeaderListener,
        Detail.FragmentSalesOrderDetailListener
{
    /**
     * The keys "header" and "detail" hold the same instances that are added to the tab adapter.
     * The callbacks and setSalesOrder cast the lookups back to Header and Detail, so each key must
     * stay paired with its type.
     */
    private Map<String, AppBaseFragment> fragmentMap;

    private TabLayout tabLayout;
    private ViewPager viewPagerContainer;
    private TabAdapter tabAdapter;

    /**
     * Starts as the parsed "application_structure" preference and may be replaced by one matching
     * container element. Its "other" and "colour" strings are parsed into the next two fields.
     */
    private JSONObject design;
    /**
     * Colour settings looked up by keys such as "tab_selected" or "font_header_date". Set to an
     * empty object when the design has no parsable colour string, so lookups run against nothing
     * and the related styling is skipped.
     */
    private JSONObject colour;
    /**
     * Size and text settings such as "font_tab_size" or "font_header_input_size". Like colour, it
     * falls back to an empty object when its string cannot be parsed.
     */
    private JSONObject other;

    private String resourceStaticUrl;
    /**
     * Displays the grand total that setTransactionTotal computes from the loaded order header.
     */
    private TextView textViewGrandTotal;
    /**
     * Order id taken from the "order" intent extra and sent as "id" in the getsalesorder request.
     * It stays null when the extra is missing, empty or not valid JSON.
     */
    private String id;

    /**
     * Id from the loaded order header, set in setSalesOrder and sent with the receipt upload in
     * saveBill. It is null until a response containing a header has been handled.
     */
    private String idTransaction;
    private String stringJSONOrder;

    private String imageUrlHeader = "";

    /**
     * Styles the header view first, then requests the order, so loading begins only once the
     * header fragment exists to receive setSalesOrder. A JSON error while styling is printed and
     * does not stop the request.
     */
    @Override
    public void onFragmentHeaderPostInit (View view)
    {
        try
        {
            this.initHeaderDesign(view);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        this.getTransaction();
    }

    /**
     * Offers three receipt sources in a dialog. For the camera and storage choices it first checks
     * the matching runtime permission. When the permission is missing it is requested with code 14
     * or 15, and onRequestPermissionsResult resumes the same path; otherwise the picker is
     * launched directly with that code.
     */
    @Override
    public void onUploadReceipt ()
    {
        CharSequence []choices = new CharSequence[]{
                getString(R.string.transaction_header_upload_receipt_camera_label),
                getString(R.string.transaction_header_upload_receipt_storage_label),
                getString(R.string.transaction_header_upload_receipt_cancel_label)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.transaction_header_upload_receipt_label));
        builder.setItems(
                choices,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        // which is the index into choices: 0 is camera, 1 is storage and 2 is
                        // cancel. Reordering the array means reordering these branches as well.
                        if (which == 0)
                        {
                            if (ContextCompat.checkSelfPermission(Transaction.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                            {
                                // Code 14 ties both the permission answer and the later camera
                                // result to the camera path.
                                ActivityCompat.requestPermissions(Transaction.this, new String[] {Manifest.permission.CAMERA}, 14);
                            }
                            else
                            {
                                callCameraActivity();
                            }
                        }
                        else if (which == 1)
                        {
                            if (ContextCompat.checkSelfPermission(Transaction.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            {
                                // Code 15 plays the same role for the gallery path.
                                ActivityCompat.requestPermissions(Transaction.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 15);
                            }
                            else
                            {
                                callStorageActivity();
                            }
                        }
                        else if (which == 2)
                        {
                            dialog.dismiss();
                        }
                    }
                }
        );
        builder.show();
    }

    /**
     * Styles the detail view, then empties the list and sets an empty item list, so the tab starts
     * with no rows until setSalesOrder fills it.
     */
    @Override
    public void onFragmentDetailPostInit (View view)
    {
        try
        {
            this.initDetailDesign(view);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        ((Detail)fragmentMap.get("detail")).clearItems();
        ((Detail)fragmentMap.get("detail")).setItems(new ArrayList<Item>());
    }

    /**
     * Runs for each row the detail adapter binds, so every row, recycled ones included, gets the
     * design colours and sizes again.
     */
    @Override
    public void onFragmentDetailAdapterPostBind (DetailAdapter.ViewHolder holder)
    {
        try
        {
            this.initDetailElementDesign(holder);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handles both receipt sources. The camera result carries a bitmap in the "data" extra, while
     * the gallery result carries a content URI that is loaded through MediaStore. Only a non-null
     * bitmap reaches saveBill, so a result with null data or no image does nothing.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.wtf(Transaction.class.getName(), "Activity Result: " + (data != null ? data.getData() : null));

        if (requestCode == 14 || requestCode == 15)
        {
            if (data != null)
            {
                Bitmap image = null;
                if (data.getExtras() != null)
                {
                    image = (Bitmap) data.getExtras().get("data");
                }
                // The URI is read only when the extras gave no bitmap, so a camera result is never
                // read twice. An IOException leaves image null, and nothing is uploaded.
                if (image == null && data.getData() != null)
                {
                    try
                    {
                        image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (image != null)
                {
                    saveBill(image);
                }
            }
        }
    }

    /**
     * Resumes the choice made in onUploadReceipt once the user answers the permission prompt. An
     * empty grantResults, as from an interrupted request, is treated as a denial and shows the
     * toast.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == 14)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                callCameraActivity();
            }
            else
            {
                Toast.makeText(this, R.string.transaction_header_warning_camera_denied_label, Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == 15)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                callStorageActivity();
            }
            else
            {
                Toast.makeText(this, R.string.transaction_header_warning_storage_denied_label, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before initView, which looks up the grand-total text, the
        // view pager and the tab layout by id.
        this.setContentView(R.layout.activity_transaction);
        this.initView();
    }

    /**
     * Builds the screen in a fixed order: the design settings, the order id from the intent, the
     * fragments and tabs, then tab styling and base activity setup. Tabs must exist before the
     * styling steps because they call getTabAt. The colour and other fields set here are read
     * later by the fragment callbacks.
     */
    private void initView ()
    {
        try
        {
            AppSharedPreferences asp = AppSharedPreferences.getInstance();
            // Falls back to the whole application structure when no matching container is found
            design = new JSONObject(asp.get("application_structure", "{}"));

            // Only the first element whose location is "profile", type is "container" and
            // design_code is empty is used, because of the break. Location and type are lowercased
            // before comparing, so "Profile" or "CONTAINER" also match.
            if (Json.validateJsonObject(design, "data"))
            {
                JSONArray dataList = design.getJSONArray("data");
                for (int a = 0; a < dataList.length(); a++)
                {
                    JSONObject element = dataList.getJSONObject(a);
                    if (
                            Json.getJsonString(element, "location").toLowerCase().equals("profile") &&
                                    Json.getJsonString(element, "type").toLowerCase().equals("container") &&
                                    Json.getJsonString(element, "design_code").toLowerCase().equals("")
                    )
                    {
                        design = element;
                        break;
                    }
                }
            }

            JSONObject globalSetting = new JSONObject(asp.get("global_setting", "{}"));
            resourceStaticUrl = Json.getJsonString(globalSetting, "url_resource");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            resourceStaticUrl = "";
        }

        // --------------------------------------------------------------------
        Intent intent = this.getIntent();

        this.fragmentMap = new HashMap<>();

        stringJSONOrder = intent.getStringExtra("order");
        // id is extracted only from a non-empty, parsable order string. Otherwise it stays null,
        // and getTransaction then sends no "id" key, because JSONObject.put with a null value
        // removes the mapping.
        if (stringJSONOrder != null && !stringJSONOrder.equals(""))
        {
            try
            {
                JSONObject order = new JSONObject(stringJSONOrder);
                id = Json.getJsonString(order, "id");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        textViewGrandTotal = this.findViewById(R.id.textview_grandtotal);

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible tab's fragment reaches the
        // resumed state; the other stays started.
        tabAdapter = new TabAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        Header fragmentHeader = getRestoredFragment(Header.class, Header.newInstance());
        // The map and the adapter hold this same instance, so map lookups reach the fragment that
        // the pager actually shows.
        fragmentMap.put("header", fragmentHeader);
        // Insertion order fixes the tab positions: header at 0 and detail at 1. The indices passed
        // to initTabLayoutDesign rely on this.
        tabAdapter.addFragment(fragmentHeader, "Sales Order");

        Detail fragmentDetail = getRestoredFragment(Detail.class, Detail.newInstance());
        fragmentMap.put("detail", fragmentDetail);
        tabAdapter.addFragment(fragmentDetail, "Detail");

        viewPagerContainer = this.findViewById(R.id.viewpager_container);
        viewPagerContainer.setAdapter(tabAdapter);

        tabLayout = this.findViewById(R.id.tablayout_container);
        // setupWithViewPager builds the tabs from the adapter's page titles, so the tab lookups
        // further down find them.
        tabLayout.setupWithViewPager(this.viewPagerContainer, true);

        try
        {
            // Each of other and colour falls back to an empty object when its string cannot be
            // parsed. The outer catch only covers errors thrown by the lookups themselves.
            String otherString = Json.getJsonString(this.design, "other");
            try
            {
                this.other = new JSONObject(otherString);
            }
            catch (JSONException e)
            {
                this.other = new JSONObject();
            }

            String colourString = Json.getJsonString(this.design, "colour");
            try
            {
                this.colour = new JSONObject(colourString);
            }
            catch (JSONException e)
            {
                this.colour = new JSONObject();
            }

            // The tab font size is read in sp and converted to pixels by Other.sp_to_px. A
            // non-numeric value, or a result of 0 or less, leaves the library's default tab text
            // size in place.
            String fontTabSize = Json.getJsonString(this.other, "font_tab_size");
            if (!fontTabSize.equals(""))
            {
                try
                {
                    float size = 0f;
                    try
                    {
                        size = Float.parseFloat(fontTabSize);
                        size = Other.sp_to_px(this, size);
                    }
                    catch (NumberFormatException e)
                    {
                        size = 0f;
                    }

                    if (size > 0)
                    {
                        // TabLayout has no public setter for the text size
                        Field fieldSize = TabLayout.class.getDeclaredField("tabTextSize");
                        // If the field is absent from the TabLayout in use, NoSuchFieldException
                        // is printed and the default size stays.
                        fieldSize.setAccessible(true);
                        fieldSize.set(this.tabLayout, size);
                    }
                }
                catch (NoSuchFieldException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }

            // Text colours are applied only when both keys pass validateJsonObject.
            // setTabTextColors takes the normal colour first and the selected colour second.
            if (Json.validateJsonObject(this.colour, "font_tab_selected") && Json.validateJsonObject(this.colour, "font_tab_default"))
            {
                this.tabLayout.setTabTextColors(
                        Other.setColourFromHexString(Json.getJsonString(this.colour, "font_tab_default")),
                        Other.setColourFromHexString(Json.getJsonString(this.colour, "font_tab_selected"))
                );
            }

            // A non-empty icon key for a tab is what triggers the background colouring of that
            // tab. Index 0 is the header tab and index 1 is the detail tab.
            String iconTablayoutHeader = Json.getJsonString(this.other, "icon_tablayout_header");
            if (!iconTablayoutHeader.equals(""))
            {
                this.initTabLayoutDesign(0, this.colour, this.other);
            }

            String iconTablayoutDetail = Json.getJsonString(this.other, "icon_tablayout_detail");
            if (!iconTablayoutDetail.equals(""))
            {
                this.initTabLayoutDesign(1, this.colour, this.other);
            }

            // This listener recolours tabs when the selection changes later, while
            // initTabLayoutDesign sets their starting colours. Both read tab_selected and
            // tab_default, here from the colour field at the moment of the event.
            if (Json.validateJsonObject(this.colour, "tab_selected") && Json.validateJsonObject(this.colour, "tab_default"))
            {
                this.tabLayout.addOnTabSelectedListener(
                        new TabLayout.OnTabSelectedListener()
                        {
                            @Override
                            public void onTabSelected (TabLayout.Tab tab)
                            {
                                try
                                {
                                    String tabSelected = Json.getJsonString(colour, "tab_selected");
                                    if (!tabSelected.equals(""))
                                    {
                                        tab.view.setBackgroundColor(Other.setColourFromHexString(tabSelected));
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onTabUnselected (TabLayout.Tab tab)
                            {
                                try
                                {
                                    String tabDefault = Json.getJsonString(colour, "tab_default");
                                    if (!tabDefault.equals(""))
                                    {
                                        tab.view.setBackgroundColor(Other.setColourFromHexString(tabDefault));
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onTabReselected (TabLayout.Tab tab)
                            {
                                // Ignored
                            }
                        }
                );
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // --------------------------------------------------------------------
        super.initAppBaseActivity();
        super.setAppBaseActivityTitle(null);
    }

    private void getTransaction ()
    {
        try
        {
            // The user id is the "id" of the stored "current_login" JSON; a missing preference
            // parses as "{}".
            String idLogin = Json.getJsonString(
                    new JSONObject(
                            AppSharedPreferences.getInstance().get("current_login", "{}")
                    ),
                    "id"
            );

            // The body holds the order id and the user id, and is encrypted with
            // App.cryptDefaultKey and an initialization vector made from the current time in
            // milliseconds.
            JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("id_user", idLogin);

            String unix = Long.toString(System.currentTimeMillis());
            String initializationVector = Crypt.getNormalizedInitializationVector(unix);

            // Both callbacks dismiss this dialog, so it closes whichever way the request ends.
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(this.getString(R.string.loading_label))
                    .create();
            alertDialog.show();

            super.baseActivityPostJsonResponseJson(
                    "ecommerce/transaction/getsalesorder",
                    Crypt.encrypt(App.cryptDefaultKey, initializationVector, data.toString()),
                    new OnBaseActivityHttpRequest()
                    {
                        @Override
                        public void onSuccess (JSONObject response)
                        {
                            alertDialog.dismiss();
                            try
                            {
                                Log.wtf(getClass().getName(), "data getsalesorder" + response.getJSONObject("data"));
                                // A response without a "data" object throws here; the error is
                                // printed and both tabs keep their current contents.
                                setSalesOrder(response.getJSONObject("data"));
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure (JSONObject response, String errorMessage)
                        {
                            alertDialog.dismiss();
                            try
                            {
                                Transaction.super.onCommonHttpFailure(response, errorMessage, false);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Splits the response into header and detail. The header's string fields go into a map for the
     * Header fragment, and its id is kept in idTransaction for uploads; when there is no header,
     * an empty map is still sent. Each detail entry becomes an Item, and the list replaces the
     * detail fragment's items. The grand total is updated last, from the same response.
     */
    private void setSalesOrder (JSONObject salesOrder) throws JSONException
    {
        Log.wtf(this.getClass().getName(),"Set SO: " + salesOrder);
        if (Json.validateJsonObject(salesOrder, "header"))
        {
            JSONObject data = salesOrder.getJSONObject("header");

            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("id", Json.getJsonString(data, "id"));
            // Overwritten on every load, so a later upload always uses the order id from the most
            // recent response.
            idTransaction = Json.getJsonString(data, "id");
            headerMap.put("date", Json.getJsonString(data, "date"));
            headerMap.put("user_address", Json.getJsonString(data, "user_address"));
            headerMap.put("user_city", Json.getJsonString(data, "user_city"));
            headerMap.put("user_phone", Json.getJsonString(data, "user_phone"));
            headerMap.put("note", Json.getJsonString(data, "note"));
            headerMap.put("image_url", Json.getJsonString(data, "image_url"));
            headerMap.put("order_statuses", Json.getJsonString(data, "order_statuses"));

            Log.wtf(this.getClass().getName(),"Set SO: " + data);
            Log.wtf(this.getClass().getName(),"Set SO: " + headerMap);

            ((Header)this.fragmentMap.get("header")).setSalesOrder(headerMap);
        }
        else
        {
            ((Header)this.fragmentMap.get("header")).setSalesOrder(new HashMap<String, String>());
        }

        ArrayList<Item> listItem = new ArrayList<>();
        if (Json.validateJsonObject(salesOrder, "detail"))
        {
            JSONArray data = salesOrder.getJSONArray("detail");
            for (int a = 0; a < data.length(); a++)
            {
                JSONObject itemDetail = data.getJSONObject(a);

                String id = Json.getJsonString(itemDetail, "id");
                String name = Json.getJsonString(itemDetail, "name");
                String imageUrl = Json.getJsonString(itemDetail, "image_url");
                String conversion = Json.getJsonString(itemDetail, "conversion");
                String unit = Json.getJsonString(itemDetail, "unit");
                String currency = Json.getJsonString(itemDetail, "currency");
                String price = Json.getJsonString(itemDetail, "price");
                String discount = "";
                // A discount is carried only when both code_discount and id_discount are
                // non-empty. For example, code "X", id "3" and amount "5000" give "5000", while an
                // empty code leaves "" even if amount_discount is set.
                if (!Json.getJsonString(itemDetail, "code_discount").equals("") && !Json.getJsonString(itemDetail, "id_discount").equals(""))
                {
                    discount = Json.getJsonString(itemDetail, "amount_discount");
                }
                String quantity = Json.getJsonString(itemDetail, "quantity");

                // Arguments are positional: id and name first and second, imageUrl fifth,
                // conversion seventh, unit thirteenth, currency fourteenth, price fifteenth and
                // discount eighteenth; the rest are empty strings.
                Item item = new Item(id, name, "", "", imageUrl, "", conversion, "", "", "", "", "", unit, currency, price, "", "", discount);
                item.setQuantity(quantity);

                listItem.add(item);
            }
        }
        ((Detail)this.fragmentMap.get("detail")).clearItems();
        ((Detail)this.fragmentMap.get("detail")).setItemsNoDuplicate(listItem);

        this.setTransactionTotal(salesOrder);
    }

    /**
     * Sets the grand total text to the header's total minus its amount_discount. Each value is
     * parsed as a double, and a non-numeric string such as "" counts as 0. When the response has
     * no header, the text view keeps its previous value.
     */
    private void setTransactionTotal (JSONObject salesOrder) throws JSONException
    {
        if (Json.validateJsonObject(salesOrder, "header"))
        {
            JSONObject data = salesOrder.getJSONObject("header");
            Log.wtf(this.getClass().getName(),"header" + data);

            String totalString = Json.getJsonString(data, "total");

            double total = 0;
            try
            {
                total = Double.parseDouble(totalString);
            }
            catch (NumberFormatException e)
            {
                total = 0;
            }

            String discountString = Json.getJsonString(data, "amount_discount");

            double discount = 0;
            try
            {
                discount = Double.parseDouble(discountString);
            }
            catch (NumberFormatException e)
            {
                discount = 0;
            }

            // For example, total "150000" and amount_discount "15000" give 135000. That number is
            // then formatted by Text.convertToStringDecimal with "." and "," separators and 2
            // decimals, after an "Rp. " prefix.
            double finalTotal = total - discount;

            String finalTotalString = "Rp. " + Text.convertToStringDecimal(finalTotal, ".", ",", 2);
            this.textViewGrandTotal.setText(finalTotalString);
        }
    }

    /**
     * Posts the receipt bitmap as form data together with the current order id. On success it
     * shows the server's message and reloads the order through getTransaction, which refreshes
     * both tabs and the total. On failure, a "data" entry in the response is shown as a toast;
     * otherwise the base activity's common failure handling runs.
     */
    private void saveBill (Bitmap bitmap)
    {
        AppSharedPreferences.getInstance();
        Log.wtf(getClass().getName(), "call this function");

        Map<String, Object> data = new HashMap<>();
        data.put("photo", bitmap);
        // idTransaction is null until setSalesOrder has handled a response containing a header.
        data.put("id", this.idTransaction);

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(Transaction.this.getString(R.string.loading_label))
                .create();
        alertDialog.show();
        super.baseActivityPostFormDataResponseJson(
                "ecommerce/transaction/savebill",
                data,
                new OnBaseActivityHttpRequest()
                {
                    @Override
                    public void onSuccess (JSONObject response)
                    {
                        alertDialog.dismiss();

                        try
                        {
                            JSONObject jsonObject = response.getJSONObject("data");
                            // Success expects "image_url" and "message" inside "data". A missing
                            // key throws, which skips both the toast and the reload.
                            imageUrlHeader = jsonObject.getString("image_url");
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            getTransaction();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure (JSONObject response, String errorMessage)
                    {
                        alertDialog.dismiss();

                        try
                        {
                            Json.getJsonString(response, "status");
                            if (response.has("data"))
                            {
                                // On failure, the "data" value is shown directly as the message
                                // text.
                                Toast.makeText(Transaction.this.getApplicationContext(), response.getString("data"), Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Transaction.super.onCommonHttpFailure(response, errorMessage, false);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Colours one tab's background according to whether it is selected at call time. Later
     * selection changes are handled by the listener added in initView. index must be 0 or 1, the
     * two tabs built from the adapter.
     */
    private void initTabLayoutDesign (int index, JSONObject colour, JSONObject other) throws JSONException
    {
        TabLayout.Tab tab = this.tabLayout.getTabAt(index);
        String tabColour = tab.isSelected() ? Json.getJsonString(colour, "tab_selected") : Json.getJsonString(colour, "tab_default");
        if (!tabColour.equals(""))
        {
            int color = Other.setColourFromHexString(tabColour);
            tab.view.setBackgroundColor(color);
        }
        this.tabLayout.refreshDrawableState();
    }

    /**
     * Styles the header view: the container background, the two date texts and the edit fields for
     * id, address, city, phone and description. The hint, stroke, text colour and size are
     * resolved once and shared by every edit field through Design.setDesignEditTextProperties.
     * Each view is looked up by id and skipped when the layout lacks it.
     */
    private void initHeaderDesign (View view) throws JSONException
    {
        String containerHeader = Json.getJsonString(this.colour, "container_header");
        if (!containerHeader.equals(""))
        {
            int color = Other.setColourFromHexString(containerHeader);
            view.setBackgroundColor(color);
        }

        int hint = Other.setColourFromHexString(Json.getJsonString(this.colour, "font_header_input_hint"));

        // Stays 0 when the key is empty or not a number, and that 0 is passed on to
        // Design.setDesignEditTextProperties unchanged.
        float textInputEditTextSize = 0;
        String _textInputEditTextSize =  Json.getJsonString(other, "font_header_input_size");
        if (!_textInputEditTextSize.equals(""))
        {
            try
            {
                textInputEditTextSize = Float.parseFloat(_textInputEditTextSize);
            }
            catch (NumberFormatException e)
            {
                textInputEditTextSize = 0;
            }
        }

        int stroke = Other.setColourFromHexString(Json.getJsonString(this.colour, "font_header_input_box_stroke"));
        int color = Other.setColourFromHexString(Json.getJsonString(this.colour, "font_header_input_text"));

        TextInputEditText textinputedittextId = view.findViewById(R.id.textinputedittext_id);
        if (textinputedittextId != null)
        {
            Design.setDesignEditTextProperties(
                    textinputedittextId,
                    hint,
                    stroke,
                    color,
                    textInputEditTextSize
            );
        }

        AppCompatTextView textviewDateLabel = view.findViewById(R.id.textview_date_label);
        if (textviewDateLabel != null)
        {
            float textviewDateLabelSize = 0;
            String _textviewDateSize = Json.getJsonString(other, "font_header_label_date_size");
            if (!_textviewDateSize.equals(""))
            {
                try
                {
                    textviewDateLabelSize = Float.parseFloat(_textviewDateSize);
                }
                catch (NumberFormatException e)
                {
                    textviewDateLabelSize = 0;
                }
            }
            // Sizes are in sp, and only positive values are applied. For example, "12" calls
            // setTextSize with 12 sp, while "" or "abc" keep the layout's size.
            if (textviewDateLabelSize > 0)
            {
                textviewDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textviewDateLabelSize);
            }

            String dateLabel = Json.getJsonString(colour, "font_header_label_date");
            if (!dateLabel.equals(""))
            {
                textviewDateLabel.setTextColor(Other.setColourFromHexString(dateLabel));
            }
        }

        AppCompatTextView textviewDate = view.findViewById(R.id.textview_date);
        if (textviewDate != null)
        {
            float textviewDateSize = 0;
            String _textviewDateSize = Json.getJsonString(other, "font_header_date_size");
            if (!_textviewDateSize.equals(""))
            {
                try
                {
                    textviewDateSize = Float.parseFloat(_textviewDateSize);
                }
                catch (NumberFormatException e)
                {
                    textviewDateSize = 0;
                }
            }
            if (textviewDateSize > 0)
            {
                // Same rule as the date label, but read from font_header_date_size.
                textviewDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, textviewDateSize);
            }

            String fontDate = Json.getJsonString(colour, "font_header_date");
            if (!fontDate.equals(""))
            {
                textviewDate.setTextColor(Other.setColourFromHexString(fontDate));
            }
        }

        TextInputEditText textSetAddress = view.findViewById(R.id.textinputedittext_address);
        if (textSetAddress != null)
        {
            Design.setDesignEditTextProperties(textSetAddress, hint, stroke, color, textInputEditTextSize);
        }

        TextInputEditText textSetCity = view.findViewById(R.id.textinputedittext_city);
        if (textSetCity != null)
        {
            Design.setDesignEditTextProperties(textSetCity, hint, stroke, color, textInputEditTextSize);
        }

        TextInputEditText textSetPhone = view.findViewById(R.id.textinputedittext_phone);
        if (textSetPhone != null)
        {
            Design.setDesignEditTextProperties(textSetPhone, hint, stroke, color, textInputEditTextSize);
        }

        TextInputEditText textSetNote = view.findViewById(R.id.textinputedittext_description);
        if (textSetNote != null)
        {
            Design.setDesignEditTextProperties(textSetNote, hint, stroke, color, textInputEditTextSize);
        }
    }

    /**
     * Sets the detail container background, then the no-item warning's text, colour and sp size.
     * Nothing is applied when design is null or the view is missing.
     */
    private void initDetailDesign (View view) throws JSONException
    {
        if (design != null && view != null)
        {
            String containerDetail = Json.getJsonString(this.colour, "container_detail");
            if (!containerDetail.equals(""))
            {
                view.setBackgroundColor(Other.setColourFromHexString(containerDetail));
            }

            TextView textviewNoItemWarning = view.findViewById(R.id.textview_noitem_warning);
            if (textviewNoItemWarning != null)
            {
                String textDetailWarning = Json.getJsonString(other, "text_detail_warning_noitem");
                if (!textDetailWarning.equals(""))
                {
                    // The layout's own text is replaced only when the setting is non-empty.
                    textviewNoItemWarning.setText(textDetailWarning);
                }

                String fontTextDetailWarning = Json.getJsonString(colour, "font_detail_warning_noitem");
                if (!fontTextDetailWarning.equals(""))
                {
                    int color = Other.setColourFromHexString(fontTextDetailWarning);
                    textviewNoItemWarning.setTextColor(color);
                }

                String fontTextSizeDetailWarning = Json.getJsonString(other, "font_detail_warning_noitem_size");
                if (!fontTextSizeDetailWarning.equals(""))
                {
                    float size = 0;
                    try
                    {
                        size = Float.parseFloat(fontTextSizeDetailWarning);
                    }
                    catch (NumberFormatException e)
                    {
                        size = 0;
                    }

                    if (size > 0)
                    {
                        textviewNoItemWarning.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                    }
                }
            }
        }
    }

    /**
     * Styles one detail row. Each row view is checked for null, so row layouts without some of
     * these views still bind. Colours come from colour and sizes from other, with key names
     * following the font_detail_element_<part> pattern plus a "_size" suffix for sizes.
     */
    private void initDetailElementDesign (DetailAdapter.ViewHolder holder) throws JSONException
    {
        if (design != null && holder != null)
        {
            String cardviewDetailElement = Json.getJsonString(this.colour, "container_detail_element");
            if (!cardviewDetailElement.equals(""))
            {
                // container is used without a null check, unlike the text views below.
                holder.container.setBackgroundColor(Other.setColourFromHexString(cardviewDetailElement));
            }

            if (holder.textviewName != null)
            {
                String fontColorDetailElementName = Json.getJsonString(colour, "font_detail_element_name");
                if (!fontColorDetailElementName.equals(""))
                {
                    int color = Other.setColourFromHexString(fontColorDetailElementName);
                    holder.textviewName.setTextColor(color);
                }

                String fontSizeDetailElementName = Json.getJsonString(other, "font_detail_element_name_size");
                if (!fontSizeDetailElementName.equals(""))
                {
                    float size = 0;
                    try
                    {
                        size = Float.parseFloat(fontSizeDetailElementName);
                    }
                    catch (NumberFormatException e)
                    {
                        size = 0;
                    }

                    if (size > 0)
                    {
                        holder.textviewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                    }
                }
            }

            if (holder.textViewSalesLabel != null)
            {
                String textviewPriceSaleLabel = Json.getJsonString(colour, "font_detail_element_price_sale_label");
                if (!textviewPriceSaleLabel.equals(""))
                {
                    int color = Other.setColourFromHexString(textviewPriceSaleLabel);
                    holder.textViewSalesLabel.setTextColor(color);
                }

                String textviewPriceSaleLabelSize = Json.getJsonString(other, "font_detail_element_price_sale_label_size");
                if (!textviewPriceSaleLabelSize.equals(""))
                {
                    float size = 0;
                    try
                    {
                        size = Float.parseFloat(textviewPriceSaleLabelSize);
                    }
                    catch (NumberFormatException e)
                    {
                        size = 0;
                    }

                    if (size > 0)
                    {
                        holder.textViewSalesLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                    }
                }
            }

            if (holder.textviewSales != null)
            {
                String textviewPriceSale = Json.getJsonString(colour, "font_detail_element_price_sale");
                if (!textviewPriceSale.equals(""))
                {
                    int color = Other.setColourFromHexString(textviewPriceSale);
                    holder.textviewSales.setTextColor(color);
                }

                String textviewPriceSaleSize = Json.getJsonString(other, "font_detail_element_price_sale_size");
                if (!textviewPriceSaleSize.equals(""))
                {
                    float size = 0;
                    try
                    {
                        size = Float.parseFloat(textviewPriceSaleSize);
                    }
                    catch (NumberFormatException e)
                    {
                        size = 0;
                    }

                    if (size > 0)
                    {
                        holder.textviewSales.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                    }
                }
            }

            if (holder.textViewSalesDiscountLabel != null)
            {
                String textviewPriceSaleDiscountLabel = Json.getJsonString(colour, "font_detail_element_discount_sale_label");
                if (!textviewPriceSaleDiscountLabel.equals(""))
                {
                    int color = Other.setColourFromHexString(textviewPriceSaleDiscountLabel);
                    holder.textViewSalesDiscountLabel.setTextColor(color);
                }

                String textviewPriceSaleDiscountLabelSize = Json.getJsonString(other, "font_detail_element_discount_sale_label_size");
                if (!textviewPriceSaleDiscountLabelSize.equals(""))
                {
                    float size = 0;
                    try
                    {
                        size = Float.parseFloat(textviewPriceSaleDiscountLabelSize);
                    }
                    catch (NumberFormatException e)
                    {
                        size = 0;
                    }

                    if (size > 0)
                    {
                        holder.textViewSalesDiscountLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                    }
                }
            }

            if (holder.textViewSalesDiscount != null)
            {
                String textviewPriceSaleDiscount = Json.getJsonString(colour, "font_detail_element_discount_sale");
                if (!textviewPriceSaleDiscount.equals(""))
                {
                    int color = Other.setColourFromHexString(textviewPriceSaleDiscount);
                    holder.textViewSalesDiscount.setTextColor(color);
                }

                String textviewPriceSaleDiscountSize = Json.getJsonString(other, "font_detail_element_discount_sale_size");
                if (!textviewPriceSaleDiscountSize.equals(""))
                {
                    float size = 0;
                    try
                    {
                        size = Float.parseFloat(textviewPriceSaleDiscountSize);
                    }
                    catch (NumberFormatException e)
                    {
                        size = 0;
                    }

                    if (size > 0)
                    {
                        holder.textViewSalesDiscount.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                    }
                }
            }

            if (holder.separator != null)
            {
                String separatorDetailElement = Json.getJsonString(colour, "separator_detail_element");
                if (!separatorDetailElement.equals(""))
                {
                    int color = Other.setColourFromHexString(separatorDetailElement);
                    holder.separator.setBackgroundColor(color);
                }

                // The separator height is given in dp and truncated to an int before
                // Other.dp_to_px, so "1.5" becomes 1 dp. Zero or a non-number leaves the height
                // unchanged.
                String separatorDetailElementHeight = Json.getJsonString(other, "separator_detail_element_height");
                if (!separatorDetailElementHeight.equals(""))
                {
                    float size = 0;
                    try
                    {
                        size = Float.parseFloat(separatorDetailElementHeight);
                        size = Other.dp_to_px(this, (int) size);
                    }
                    catch (NumberFormatException e)
                    {
                        size = 0;
                    }

                    if (size > 0)
                    {
                        ViewGroup.LayoutParams layoutParams = holder.separator.getLayoutParams();
                        // The new height is written into the existing layout params object rather
                        // than a new one.
                        layoutParams.height = (int) size;
                    }
                }
            }
        }
    }

    /**
     * Uses request code 14, which onActivityResult matches. Without EXTRA_OUTPUT, the camera app
     * returns only a small bitmap in the "data" extra.
     */
    private void callCameraActivity ()
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, 14);
    }

    /**
     * Uses request code 15. The picked image arrives as a content URI through getData.
     */
    private void callStorageActivity ()
    {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto , 15);
    }

    /**
     * Holds prebuilt fragments and their titles in two parallel lists that addFragment keeps
     * aligned by index. getItem returns the stored instance rather than creating one, so position
     * 0 is always the header fragment and position 1 the detail fragment.
     */
    public class TabAdapter extends FragmentStatePagerAdapter
    {
        private final ArrayList<AppBaseFragment> mFragmentList = new ArrayList<>();
        private final ArrayList<String> listTitle = new ArrayList<>();

        public TabAdapter (FragmentManager fragmentManager, int behavior)
        {
            super(fragmentManager, behavior);
        }

        @Override
        public AppBaseFragment getItem (int position)
        {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount ()
        {
            return mFragmentList.size();
        }

        /**
         * Both lists grow together, so a fragment and its title share an index. In initView, every
         * call happens before setAdapter, so the pager sees the full count from the start.
         */
        public void addFragment (AppBaseFragment fragment, String title)
        {
            mFragmentList.add(fragment);
            listTitle.add(title);
        }

        @Override
        public CharSequence getPageTitle (int position)
        {
            // These titles become the tab labels through setupWithViewPager: "Sales Order" at 0
            // and "Detail" at 1.
            return listTitle.get(position);
        }
    }
}
