/*
 * Binds each Location in a list shared with the fragment to a row showing its name, address with
 * city, and an image fetched through Image.getImageLocalOrServer. The constructor reads the
 * resource base URL from the global_setting JSON in AppSharedPreferences and the screen width from
 * the fragment's activity, so the fragment must be attached when the adapter is built. Row clicks
 * and every finished bind are forwarded to the FragmentLocationListener given at construction.
 */
package com.miritix.ecommerce.fragments.defaults.location;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.Location;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.Image;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Screen;

import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
    private final List fragmentList;
    /**
     * The fragment's own list object; getItemCount follows it once the fragment calls
     * notifyDataSetChanged.
     */
    private final java.util.List<Location> mValues;
    private final List.FragmentLocationListener actions;
    /**
     * Base prepended to every image path; stays null if the stored settings are not valid JSON.
     */
    private String resourceStaticUrl;
    private final int screenWidthPx;

    public ListAdapter(java.util.List<Location> items, List fragmentList, List.FragmentLocationListener actions) {
        this.mValues = items;
        this.actions = actions;
        this.fragmentList = fragmentList;

        try {
            AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
            // When nothing is stored, "{}" parses as an empty object.
            String globalSettingJsonString = appSharedPreferences.get("global_setting", "{}");
            JSONObject globalSettingJson = new JSONObject(globalSettingJsonString);
            resourceStaticUrl = Json.getJsonString(globalSettingJson, "url_resource");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //List Image Size
        screenWidthPx = Screen.getScreenWidthPx(fragmentList.getActivity());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_location, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.location = mValues.get(position);
        String name = holder.location.getName();
        holder.textviewName.setText(name);

        String city = holder.location.getCity();
        String cityString = "";
        // Adds the city only when present: address "Main St" with city "Springfield" gives "Main
        // St, Springfield"; a null or empty city gives just "Main St".
        if(city != null && !city.equals("")) {
            cityString = ", " + city;
        }
        String address = holder.location.getAddress() + cityString;
        holder.textViewDescription.setText(address);

        // The image path is appended to the base with no separator added.
        String imageUrl = resourceStaticUrl + holder.location.getImageUrl();
        // The after-download callback is empty, so nothing extra runs once the bitmap arrives.
        Image.getImageLocalOrServer((AppBaseActivity) fragmentList.getActivity(), imageUrl, holder.imageViewImage, false,"imageslocation",  0, 0, false, new Http.AfterDownloadImage() {
            @Override
            public void afterDownload(Bitmap bitmap) {
            }
        });
        // Row image height is half the screen width, e.g. 1080 px wide gives 540 px.
        holder.imageViewImage.getLayoutParams().height = screenWidthPx/2;

        // Set again on each bind; the click reads holder.location at click time, so a recycled row
        // reports the item it currently shows.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actions != null) {
                    actions.OnLocationSelected(holder.location);
                }
            }
        });

        // Called after all fields are set on every bind, so the host can restyle the row last.
        actions.onFragmentListPostBind(holder);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the row's views, looked up once when the row is created; location is reassigned on
     * each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View container;
        public final TextView textviewName;
        public final TextView textViewDescription;
        public final ImageView imageViewImage;
        public Location location;

        public ViewHolder(View view) {
            super(view);
            container = view;
            textviewName = view.findViewById(R.id.textview_name);
            textViewDescription = view.findViewById(R.id.textview_description);
            imageViewImage = view.findViewById(R.id.imageview_image);
        }
    }
}
