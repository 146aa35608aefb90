/*
 * Binds each Common notification from a list shared with the fragment to a row showing its name,
 * description and time. Its constructor also reads the global_setting resource URL from
 * AppSharedPreferences and the screen width from the fragment's activity, so the fragment must be
 * attached when it is created. Row clicks and each finished bind go to the
 * FragmentNotificationListener passed in at construction.
 */
package com.miritix.ecommerce.fragments.defaults.notification;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.elements.Common;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Screen;

import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
    private final List fragmentList;
    /**
     * The fragment's own list object; the row count follows it after the fragment's
     * notifyDataSetChanged.
     */
    private final java.util.List<Common> mValues;
    private final List.FragmentNotificationListener actions;
    private String resourceStaticUrl;
    private final int screenWidthPx;

    public ListAdapter(java.util.List<Common> items, List fragmentList, List.FragmentNotificationListener actions) {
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
        screenWidthPx = Screen.getScreenWidthPx(fragmentList.getActivity());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.notification = mValues.get(position);
        String name = holder.notification.getName();
        holder.textviewName.setText(name);

        String description = holder.notification.getDescription();
        holder.textViewDescription.setText(description);

        String time = holder.notification.getTime();
        holder.textViewTime.setText(time);

        // Re-registered on every bind; the click reads holder.notification when it happens, so a
        // recycled row reports its current item.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actions != null) {
                    actions.OnNotificationSelected(holder.notification);
                }
            }
        });

        // Runs on every bind after the fields are filled, letting the host restyle the row last.
        actions.onFragmentListPostBind(holder);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Keeps the row's views, found once when the row is created; notification is replaced on each
     * bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View container;
        public final TextView textviewName;
        public final TextView textViewDescription;
        public final TextView textViewTime;
        public Common notification;

        public ViewHolder(View view) {
            super(view);
            container = view;
            textviewName = view.findViewById(R.id.textview_name);
            textViewDescription = view.findViewById(R.id.textview_description);
            textViewTime = view.findViewById(R.id.textview_time);
        }
    }
}
