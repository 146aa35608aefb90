/*
 * Binds Item objects to product rows. Each row shows an image, a new badge, an optional wishlist
 * heart, the name, a note, up to four prices and a discount line. Settings are read once in the
 * constructor from the stored global setting and current login JSON. They decide the image URL
 * prefix, whether prices appear and whether the heart is shown. The item list is the fragment's
 * own ArrayList, shared by reference, so the fragment changes it and then calls
 * notifyDataSetChanged. Row clicks, heart clicks and each completed bind are passed to the
 * fragment's listener.
 */
package com.miritix.ecommerce.fragments.defaults.item;

import android.graphics.Bitmap;
import android.graphics.Paint;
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
import com.miritix.ecommerce.utilities.common.Other;

import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    /**
     * The same list instance the fragment fills.
     */
    private final java.util.List<Item> mValues;
    private final List fragmentList;
    private final com.miritix.ecommerce.fragments.defaults.item.List.FragmentItemListListener actions;
    /**
     * Prefix joined to each item's image path.
     */
    private String resourceStaticUrl;
    private int widthPx;
    /**
     * Raw view_price setting, parsed again on every bind.
     */
    private String showPrice;
    /**
     * Logged-in user id; when null or empty the wishlist heart is hidden.
     */
    private String idUser;
    private String discountDescriptionLabel;

    /**
     * Caches each row's views so binding needs no lookups. item is reassigned on every bind, and
     * the click handlers read it at click time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View container;
        public final ImageView imageViewImage;
        public final ImageView imageViewNew;
        public final ImageView imageViewWishlist;
        public final TextView textviewName;
        public final TextView textViewDescription;
        public final TextView textViewDiscountDescription;
        public final TextView textViewPrice;
        public final TextView textViewPriceDiscount;
        public final TextView textViewUserPrice;
        public final TextView textViewUserPriceDiscount;
        public Item item;

        public ViewHolder(View view) {
            super(view);
            container = view;
            textviewName = view.findViewById(R.id.textview_name);
            textViewDescription = view.findViewById(R.id.textview_description);
            textViewDiscountDescription = view.findViewById(R.id.textview_discount_description);
            textViewPrice = view.findViewById(R.id.textview_price);
            textViewPriceDiscount = view.findViewById(R.id.textview_price_discount);
            textViewUserPrice = view.findViewById(R.id.textview_user_price);
            textViewUserPriceDiscount = view.findViewById(R.id.textview_user_price_discount);
            imageViewImage = view.findViewById(R.id.imageview_image);
            imageViewNew = view.findViewById(R.id.imageview_new);
            imageViewWishlist = view.findViewById(R.id.imageview_wishlist);
        }
    }

    public ListAdapter(java.util.List<Item> items, List fragmentList, com.miritix.ecommerce.fragments.defaults.item.List.FragmentItemListListener actions) {
        this.fragmentList = fragmentList;
        mValues = items;
        this.actions = actions;
        // If either stored JSON fails to parse, fields assigned before the failure keep their
        // values and the remaining ones stay null.
        try {
            AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
            // The "{}" default makes a missing setting parse as an empty object.
            JSONObject appSetting = new JSONObject(appSharedPreferences.get("global_setting", "{}"));
            resourceStaticUrl = Json.getJsonString(appSetting, "url_resource");
            showPrice = Json.getJsonString(appSetting, "view_price");
            appSetting = new JSONObject(appSharedPreferences.get("current_login", "{}"));
            idUser = Json.getJsonString(appSetting, "id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Requires the fragment to be attached to an AppBaseActivity, or this cast throws.
        AppBaseActivity appBaseActivity = (AppBaseActivity) this.fragmentList.getActivity();
        // An integer resource in dp converted to pixels; bind uses it as the product image height.
        widthPx = Other.dp_to_px(appBaseActivity, this.fragmentList.getResources().getInteger(R.integer.activity_list_product_width));
        discountDescriptionLabel = appBaseActivity.getString(R.string.list_product_discount_description_prefix_label);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.item = mValues.get(position);

        String imageUrl = resourceStaticUrl + holder.item.getImageUrl();
        // The completion callback does nothing, because the target image view is passed in
        // directly.
        Image.getImageLocalOrServer((AppBaseActivity) fragmentList.getActivity(), imageUrl, holder.imageViewImage, false, "imagesproduct", 0, 0, false, new Http.AfterDownloadImage() {
            @Override
            public void afterDownload(Bitmap imageBitmap) {
            }
        });

        // Changes the existing layout params on every bind, so every row's image gets the same
        // pixel height.
        holder.imageViewImage.getLayoutParams().height = widthPx;
        // Only the exact string "1" shows the new badge.
        if (holder.item.getItemNew().equals("1")) {
            holder.imageViewNew.setVisibility(View.VISIBLE);
        } else {
            holder.imageViewNew.setVisibility(View.GONE);
        }
        // The heart appears only for a logged-in user. It is filled when the item already has a
        // wishlist id and outlined when it does not.
        if (idUser != null && !idUser.equals("")) {
            String idWishlist = holder.item.getIdWishlist();
            if (idWishlist == null || idWishlist.equals("")) {
                holder.imageViewWishlist.setImageResource(R.drawable.ic_border_heart);
            } else {
                holder.imageViewWishlist.setImageResource(R.drawable.ic_fill_heart);
            }
            // Reads holder.item at click time, so a recycled row reports the item it was bound to
            // last.
            holder.imageViewWishlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actions.OnItemWishlisted(holder.item);
                }
            });
            holder.imageViewWishlist.setVisibility(View.VISIBLE);
        } else {
            holder.imageViewWishlist.setVisibility(View.GONE);
        }

        holder.textviewName.setText(holder.item.getName());
        String description = holder.item.getNote();
        if (description != null && !description.equals("")) {
            holder.textViewDescription.setText(description);
            holder.textViewDescription.setVisibility(View.VISIBLE);
        } else {
            holder.textViewDescription.setVisibility(View.GONE);
        }

        // Prices are shown by default. view_price is truncated toward zero, so "1" or "2.5" shows
        // prices and "0" or "0.5" hides them. Text that is not a number keeps the default of 1.
        int realShowPrice=1;
        try {
            realShowPrice = (int) Double.parseDouble(showPrice);
        } catch (NumberFormatException ignored) {
        }
        if(realShowPrice > 0) {
            // Each view below has both its visible and its hidden state set, because rows are
            // recycled and would otherwise keep the previous item's state.
            String sale = holder.item.getPriceSale();
            if (sale != null && !sale.equals("")) {
                holder.textViewPrice.setText(sale);
                holder.textViewPrice.setVisibility(View.VISIBLE);
            } else {
                holder.textViewPrice.setVisibility(View.GONE);
            }
            boolean isDiscount = false;
            sale = holder.item.getDiscountSale();
            if (sale != null && !sale.equals("")) {
                isDiscount = true;
                holder.textViewPriceDiscount.setText(sale);
                holder.textViewPriceDiscount.setVisibility(View.VISIBLE);
                // When a discount price exists the regular price is struck through. The else
                // branch clears the flag for the same recycling reason.
                holder.textViewPrice.setPaintFlags(holder.textViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.textViewPrice.setPaintFlags(holder.textViewPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.textViewPriceDiscount.setVisibility(View.GONE);
            }

            // The second price pair follows the same pattern as the first, including the
            // strike-through handling.
            sale = holder.item.getPriceSystem();
            if (sale != null && !sale.equals("")) {
                holder.textViewUserPrice.setText(sale);
                holder.textViewUserPrice.setVisibility(View.VISIBLE);
            } else {
                holder.textViewUserPrice.setVisibility(View.GONE);
            }
            sale = holder.item.getDiscountSystem();
            if (sale != null && !sale.equals("")) {
                isDiscount = true;
                holder.textViewUserPriceDiscount.setText(sale);
                holder.textViewUserPriceDiscount.setVisibility(View.VISIBLE);
                holder.textViewUserPrice.setPaintFlags(holder.textViewUserPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.textViewUserPrice.setPaintFlags(holder.textViewUserPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.textViewUserPriceDiscount.setVisibility(View.GONE);
            }

            // isDiscount is true if either discount exists, so one description line covers both
            // price pairs.
            if (isDiscount) {
                double quantityDiscount=0.0;
                try {
                    quantityDiscount = Double.parseDouble(holder.item.getQuantityDiscount());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The quantity is truncated to an integer. For example, a quantity of 2.5 with
                // unit "kg" gives the label followed by " 2 kg", and a quantity that cannot be
                // parsed shows 0.
                sale = discountDescriptionLabel + " " + (int) quantityDiscount + " " + holder.item.getUnitSale();
                holder.textViewDiscountDescription.setText(sale);
                holder.textViewDiscountDescription.setVisibility(View.VISIBLE);
            } else {
                holder.textViewDiscountDescription.setVisibility(View.GONE);
            }
        }else {
            holder.textViewPrice.setVisibility(View.GONE);
            holder.textViewPriceDiscount.setVisibility(View.GONE);
            holder.textViewUserPrice.setVisibility(View.GONE);
            holder.textViewUserPriceDiscount.setVisibility(View.GONE);
            holder.textViewDiscountDescription.setVisibility(View.GONE);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.OnItemSelected(holder.item);
            }
        });

        // Called last, so the listener sees everything set above and can override it.
        actions.onFragmentListPostBind(holder);
    }

    @Override
    public int getItemCount() {
        // Counts the shared list, so it reflects the fragment's additions and clears once the
        // adapter has been notified.
        return mValues.size();
    }
}
