/*
 * Shows the header of one sales order: code, date, address, city, phone, note, receipt image and a
 * list of order statuses, all filled from a string map. The host activity must implement
 * FragmentSalesOrderHeaderListener; it receives the created view and the upload-receipt button
 * clicks. setSalesOrder fills, clears or ends the screen depending on the map it gets, and
 * clearSalesOrder and setImageReceipt change fields afterwards. All of these methods need
 * onCreateView to have run first, because the view fields are assigned there.
 */
package com.miritix.ecommerce.fragments.defaults.transaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.fragments.AppBaseFragment;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.Date;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Header extends AppBaseFragment {

    private View view;

    private TextInputEditText editTextCode;
    private AppCompatTextView textViewDate;
    private TextInputEditText editTextAddress;
    private TextInputEditText editTextCity;
    private TextInputEditText editTextPhone;
    private TextInputEditText editTextDescription;
    private LinearLayout containerOrderStatus;
    /**
     * Assigned on each setSalesOrder call and prefixed to the receipt image path.
     */
    private String resourceStaticUrl;
    private int widthPx;
    private MaterialButton buttonUploadReceipt;
    private ImageView imageViewReceipt;

    private FragmentSalesOrderHeaderListener mListener;

    public Header() {
    }

    public static Header newInstance() {
        Header fragment = new Header();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_transaction_header, container, false);

        editTextCode = view.findViewById(R.id.textinputedittext_id);
        textViewDate = view.findViewById(R.id.textview_date);
        editTextAddress = view.findViewById(R.id.textinputedittext_address);
        editTextCity = view.findViewById(R.id.textinputedittext_city);
        editTextPhone = view.findViewById(R.id.textinputedittext_phone);
        editTextDescription = view.findViewById(R.id.textinputedittext_description);
        containerOrderStatus = view.findViewById(R.id.container_order_status);
        buttonUploadReceipt = view.findViewById(R.id.button_upload_receipt);
        // The button does no upload itself. It forwards the click to the host, which can later
        // pass the picked bitmap to setImageReceipt.
        buttonUploadReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onUploadReceipt();
            }
        });
        imageViewReceipt = view.findViewById(R.id.imageview_receipt);

        // Called after every field is bound, so the host can read or adjust them.
        mListener.onFragmentHeaderPostInit(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener fails immediately with a RuntimeException.
        if (!(context instanceof FragmentSalesOrderHeaderListener)) {
            throw new RuntimeException(context.toString() + " must implement FragmentSalesOrderHeaderListener");
        }
        mListener = (FragmentSalesOrderHeaderListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    public void setSalesOrder(Map<String, String> salesOrder) {
        Log.wtf(getClass().getName(), "Set SO: " + salesOrder);
        // The base URL is re-read on every call. On bad JSON the previous value is kept.
        try {
            AppSharedPreferences preferences = AppSharedPreferences.getInstance();
            JSONObject globalSetting = new JSONObject(preferences.get("global_setting", "{}"));
            resourceStaticUrl = Json.getJsonString(globalSetting, "url_resource");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // There are three cases: a null map finishes the hosting activity, a map without "id"
        // clears the form, and anything else fills the form.
        if (salesOrder != null) {
            String id = salesOrder.get("id");
            if (id != null) {
                editTextCode.setText(id);

                String date = salesOrder.get("date");
                // A missing date becomes today's date in yyyy-MM-dd form, which is then shown in
                // "dd MMM yyyy" form.
                if (date == null) {
                    date = Date.getStringCurrentDate("yyyy-MM-dd");
                }
                textViewDate.setText(Date.changeDateStringFormat(date, "yyyy-MM-dd", "dd MMM yyyy"));

                editTextAddress.setText(salesOrder.get("user_address"));

                String imageUrl = salesOrder.get("image_url");
                // Loads the receipt into imageViewReceipt, using the "imageso" folder. The
                // after-download callback does nothing.
                Image.getImageLocalOrServer((AppBaseActivity) getActivity(), resourceStaticUrl + imageUrl, imageViewReceipt, false, "imageso", 0, 0, true, true, new Http.AfterDownloadImage() {
                    @Override
                    public void afterDownload(Bitmap image) {

                    }
                });
                // Only a non-empty image_url makes the receipt visible. Otherwise its visibility
                // is left as it was.
                if(!(imageUrl == null || imageUrl.equals(""))) {
                    imageViewReceipt.setVisibility(View.VISIBLE);
                }

                editTextCity.setText(salesOrder.get("user_city"));

                editTextPhone.setText(salesOrder.get("user_phone"));

                // The block is rebuilt on each call. removeAllViews prevents repeated calls from
                // stacking duplicate rows.
                if(salesOrder.containsKey("order_statuses")) {
                    containerOrderStatus.setVisibility(View.VISIBLE);
                    containerOrderStatus.removeAllViews();
                    float textSize = getResources().getDimension(R.dimen.text_size_small);
                    int colorPrimary = getResources().getColor(R.color.colorPrimaryDarker);
                    int colorSecondary = getResources().getColor(R.color.lightgrey);

                    TextView header = new TextView(getContext());
                    header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    header.setText(getString(R.string.transaction_header_order_status_label));
                    // The same padding is used on all four sides of the title and only
                    // horizontally on each status row.
                    int padding = (int) getResources().getDimension(R.dimen.padding_small);
                    header.setPadding(padding, padding, padding, padding);
                    containerOrderStatus.addView(header);

                    try {
                        // The value is a JSON array of objects with "type" and "status". Type
                        // "hidden" is skipped, "disabled" is drawn grey, "done" is drawn bold, and
                        // any other type uses the primary colour. A parse error stops the loop,
                        // but the title and any rows already added remain.
                        JSONArray statuses = new JSONArray(salesOrder.get("order_statuses"));
                        for(int i = 0; i < statuses.length(); i++) {
                            JSONObject status = statuses.getJSONObject(i);
                            String type = Json.getJsonString(status, "type");
                            if(!type.equals("hidden")) {
                                TextView statusTextView = new TextView(getContext());
                                statusTextView.setText(Json.getJsonString(status, "status"));
                                statusTextView.setTextColor(colorPrimary);
                                statusTextView.setPadding(padding, 0, padding, 0);
                                statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                if(type.equals("disabled")) {
                                    statusTextView.setTextColor(colorSecondary);
                                } else if(type.equals("done")) {
                                    statusTextView.setTypeface(null, Typeface.BOLD);
                                }

                                containerOrderStatus.addView(statusTextView);
                            }
                        }
                    } catch (NullPointerException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    containerOrderStatus.setVisibility(View.GONE);
                }

                editTextDescription.setText(salesOrder.get("note"));

                // Clears any validation error left on the code field by earlier input.
                editTextCode.setError(null);
            } else {
                clearSalesOrder();
            }
        } else {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Resets the text fields and the receipt bitmap. The status container and the receipt's
     * visibility are left unchanged.
     */
    public void clearSalesOrder() {
        editTextCode.setText("");
        textViewDate.setText("");
        editTextAddress.setText("");
        editTextCity.setText("");
        editTextPhone.setText("");
        editTextDescription.setText("");
        clearImageReceipt();
        editTextCode.setError(null);
    }

    public void setImageReceipt(Bitmap image) {
        Log.wtf(Header.class.getName(), "Set image receipt: " + image);
        imageViewReceipt.setImageBitmap(image);
    }

    public void clearImageReceipt() {
        imageViewReceipt.setImageBitmap(null);
    }

    /**
     * onFragmentHeaderPostInit runs at the end of onCreateView. onUploadReceipt runs on each tap
     * of the upload button.
     */
    public interface FragmentSalesOrderHeaderListener {
        void onFragmentHeaderPostInit(View view);
        void onUploadReceipt();
    }
}
