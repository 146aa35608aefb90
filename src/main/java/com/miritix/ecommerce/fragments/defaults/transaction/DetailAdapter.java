/*
 * Binds each Item to a row showing its image, its name, a quantity-times-price line and an
 * optional discount line. The list it reads is the same instance that Detail mutates, so changes
 * show once Detail notifies. The constructor reads the resource base URL and the quantity decimal
 * length from shared preferences once. Every bind formats the row and then hands the holder to the
 * host's post-bind callback.
 */
package com.miritix.ecommerce.fragments.defaults.transaction;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.Item;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Text;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.ViewHolder> {

    /**
     * Not copied. This is the Detail fragment's own list.
     */
    private final ArrayList<Item> mValues;
    private final Detail.FragmentSalesOrderDetailListener actions;
    private final AppBaseActivity activity;

    private String resourceStaticUrl;
    private int quantityDecimalLength;
    private String discountLabel;

    public DetailAdapter(AppBaseActivity activity, ArrayList<Item> items, Detail.FragmentSalesOrderDetailListener listener) {
        mValues = items;
        actions = listener;
        this.activity = activity;
        discountLabel = activity.getString(R.string.transaction_detail_discount_label);
        // A missing "quantity_decimal_length" key or bad JSON makes getInt or the parser throw, so
        // quantities fall back to 0 decimals.
        try {
            AppSharedPreferences preferences = AppSharedPreferences.getInstance();
            JSONObject globalSetting = new JSONObject(preferences.get("global_setting", "{}"));
            resourceStaticUrl = Json.getJsonString(globalSetting, "url_resource");

            JSONObject currentSetting = new JSONObject(AppSharedPreferences.getInstance().get("current_setting", "{}"));
            quantityDecimalLength = currentSetting.getInt("quantity_decimal_length");
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            quantityDecimalLength = 0;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_transaction_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Marks the holder as not recyclable, so RecyclerView does not reuse this row's views for
        // another position.
        holder.setIsRecyclable(false);

        holder.item = mValues.get(position);

        // The item's relative image path is appended to the configured base URL.
        String path = resourceStaticUrl + holder.item.getImageUrl();
        // The image is stored under the "imagesproduct" folder. The after-download callback does
        // nothing.
        Image.getImageLocalOrServer(activity, path, holder.imageViewImage, false, "imagesproduct", 0, 0, false, new Http.AfterDownloadImage() {
            @Override
            public void afterDownload(Bitmap image) {
            }
        });

        holder.textviewName.setText(holder.item.getName().trim());

        // Stays "0" when the quantity is null or not a number.
        String quantityString = "0";
        try {
            double quantity = Double.parseDouble(holder.item.getQuantity());
            quantityString = Text.convertToStringDecimal(quantity, ".", ",", quantityDecimalLength);
        } catch (NumberFormatException | NullPointerException e) {

        }

        String itemPriceSystem = holder.item.getPriceSystem();

        // An empty system price hides both the sales line and the discount line, together with
        // their labels.
        if (!itemPriceSystem.equals("")) {
            double priceSystem = 0;
            String priceSystemString = "0";
            try {
                priceSystem = Double.parseDouble(itemPriceSystem);
                // Prices always use 2 decimals. An unparsable price shows as "0" and also leaves
                // priceSystem at 0 for the discount step.
                priceSystemString = "" + Text.convertToStringDecimal(priceSystem, ".", ",", 2);
            } catch (NumberFormatException e) {
            }
            // The line is built as quantity, " x ", currency, price, " / ", unit.
            String sales = quantityString + " x " + holder.item.getCurrencySystem().trim() + " " + priceSystemString + " / " + holder.item.getUnitSystem();
            holder.textviewSales.setText(sales);
            holder.textviewSales.setVisibility(View.VISIBLE);
            holder.textViewSalesLabel.setVisibility(View.VISIBLE);

            String itemPriceSale = holder.item.getPriceSale();
            if (itemPriceSale != null && !itemPriceSale.equals("")) {
                double priceSale = 0;
                try {
                    priceSale = Double.parseDouble(itemPriceSale);
                    // A value between 0 and 1 is a fraction of the system price
                    if(priceSale < 1 && priceSale > 0) {
                        priceSale = priceSale * priceSystem;
                    }
                } catch (NumberFormatException e) {
                }
                // Unlike the quantity and price, this call passes no decimal length. An unparsable
                // sale price is shown as 0.
                String salesDiscount = discountLabel + ":" + holder.item.getCurrencySystem() + " " + Text.convertToStringDecimal(priceSale, ".", ",");
                holder.textViewSalesDiscount.setText(salesDiscount);
                holder.textViewSalesDiscount.setVisibility(View.VISIBLE);
                holder.textViewSalesDiscountLabel.setVisibility(View.VISIBLE);
            } else {
                holder.textViewSalesDiscount.setText("");
                holder.textViewSalesDiscount.setVisibility(View.GONE);
                holder.textViewSalesDiscountLabel.setVisibility(View.GONE);
            }
        } else {
            holder.textviewSales.setText("");
            holder.textviewSales.setVisibility(View.GONE);
            holder.textViewSalesLabel.setVisibility(View.GONE);
            holder.textViewSalesDiscount.setText("");
            holder.textViewSalesDiscount.setVisibility(View.GONE);
            holder.textViewSalesDiscountLabel.setVisibility(View.GONE);
        }

        // Runs last, so whatever the host changes on the holder overrides the values set above.
        actions.onFragmentDetailAdapterPostBind(holder);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView textviewName;
        public final TextView textviewSales;
        public final TextView textViewSalesLabel;
        public final TextView textViewSalesDiscount;
        public final TextView textViewSalesDiscountLabel;
        public final ImageView imageViewImage;
        /**
         * The adapter never sets separator and container. They are public so code receiving the
         * holder in the post-bind callback can use them.
         */
        public final View separator;
        public final View container;

        /**
         * Reassigned on every bind to the item at the bound position.
         */
        public Item item;

        public ViewHolder(View view) {
            super(view);
            container = view;
            textviewName = view.findViewById(R.id.textview_name);
            textviewSales = view.findViewById(R.id.textview_sales);
            textViewSalesLabel = view.findViewById(R.id.textview_sales_label);
            textViewSalesDiscount = view.findViewById(R.id.textview_salesdiscount);
            textViewSalesDiscountLabel = view.findViewById(R.id.textview_salesdiscount_label);
            imageViewImage = view.findViewById(R.id.imageview_image);
            separator = view.findViewById(R.id.separator);
        }
    }
}
