/*
 * Feeds a list of SliderImage entries to the auto image slider, one page per entry. The
 * constructor reads a base resource URL from the stored global settings. Each bind prefixes that
 * URL to the entry's image path, loads the picture into the page's image view, applies the entry's
 * scale type and routes taps to the entry's own actions. An optional OnAdapterActions listener
 * runs last on each bind. The list can be replaced, grown or shrunk, and every change refreshes
 * the whole slider.
 */
package com.miritix.ecommerce.utilities.slider.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.SliderImage;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.view.ImageView;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Adapter extends SliderViewAdapter<Adapter.SliderAdapterVH> {

    /**
     * Called at the very end of onBindViewHolder, after the image, scale type and click listener
     * are set, so changes made here are not overwritten by that bind.
     */
    public interface OnAdapterActions {
        void onAdapterPostBind(SliderAdapterVH holder);
    }

    private OnAdapterActions actions;

    private List<SliderImage> images = new ArrayList<>();
    private AppBaseActivity activity;

    /**
     * Prefix joined to each entry's image path; stays null if the stored global settings are not
     * valid JSON.
     */
    private String resourceStaticUrl;

    public Adapter(AppBaseActivity activity) {
        this.activity = activity;

        try {
            AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
            String globalSettingJsonString = appSharedPreferences.get("global_setting","{}");
            JSONObject jsonGlobalSetting = new JSONObject(globalSettingJsonString);
            resourceStaticUrl = Json.getJsonString(jsonGlobalSetting,"url_resource");
        } catch (JSONException e) { e.printStackTrace(); }
    }
    @SuppressLint("NotifyDataSetChanged")
    public void reloadImages(List<SliderImage> images) {
        // The caller's list is kept, not copied, so later addImage and deleteImage calls change
        // that same list.
        this.images = images;
        notifyDataSetChanged();
    }
    @SuppressLint("NotifyDataSetChanged")
    public void deleteImage(int position) {
        // An out-of-range position throws from List.remove before the slider is notified.
        images.remove(position);
        notifyDataSetChanged();
    }
    @SuppressLint("NotifyDataSetChanged")
    public void addImage(SliderImage image) {
        images.add(image);
        notifyDataSetChanged();
    }

    public void setActions(OnAdapterActions actions) {
        this.actions = actions;
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        return new SliderAdapterVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.utility_fragment_sliderpager_item, null));
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {
        SliderImage sliderImage = images.get(position);
        // Plain concatenation with no separator added, so the stored prefix and the image path
        // together must already form the full address.
        String imageUrl = resourceStaticUrl + sliderImage.getImageUrl();

        Image.getImageLocalOrServer(activity, imageUrl, viewHolder.imageViewBackground,false, "imagesfeatured",0, 0, false, new Http.AfterDownloadImage() {
            @Override
            public void afterDownload(Bitmap bitmap) {
            }
        });
        com.miritix.ecommerce.utilities.view.ImageView.setScaleType(viewHolder.imageViewBackground, sliderImage.getTypeScale());

        viewHolder.itemView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // A tap does nothing when the entry has no actions; otherwise its id and JSON
                // string are handed on.
                if (sliderImage.getActions()!=null) sliderImage.getActions().OnItemClicked(sliderImage.getId(), sliderImage.getStringJson());
            }
        });

        if (actions!=null) actions.onAdapterPostBind(viewHolder);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    public class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        public final android.view.View itemView;
        public final android.widget.ImageView imageViewBackground;

        public SliderAdapterVH(android.view.View itemView) {
            super(itemView);
            this.itemView = itemView;

            imageViewBackground = itemView.findViewById(R.id.imageview_image);
        }
    }

}
