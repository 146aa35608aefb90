/*
 * Shows a dialog where the user picks one site from a spinner and returns the choice to a
 * caller-supplied listener. showSiteSelectDialog turns each entry of the "site_parsed" JSON array
 * into a Common record holding the site id, name and raw JSON. It passes that list to the private
 * SiteAdapter, which renders names in both the closed spinner and its dropdown. The positive
 * button reports the selection as a "submit" action; within this class only onItemActionClick of
 * the listener is ever called.
 */
package com.miritix.ecommerce.utilities.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.Common;
import com.miritix.ecommerce.utilities.common.Json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item {

    /**
     * Throws JSONException when an element of "site_parsed" is not a JSON object; if the key fails
     * validation the list stays empty and the dialog still opens with an empty spinner.
     */
    public static void showSiteSelectDialog(final AppBaseActivity activity, JSONObject data, final ItemActionListener listener) throws JSONException {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_item_site_select, null);
        List<Common> sites = new ArrayList<>();
        if(Json.validateJsonObject(data, "site_parsed")) {
            JSONArray dataParsed = data.getJSONArray("site_parsed");
            for (int i = 0; i < dataParsed.length(); i++) {
                JSONObject dataSite = dataParsed.getJSONObject(i);
                // Description and the last field are empty strings; the whole site object is kept
                // as a JSON string next to id and name.
                Common common = new Common(Json.getJsonString(dataSite, "site_id"), Json.getJsonString(dataSite, "site_name"), "", "");
                common.setStringJson(dataSite.toString());
                sites.add(common);
            }
        }
        final AppCompatSpinner siteSpinner = view.findViewById(R.id.spinner_site);
        // Rows are inflated from spinner_dropdown_item, and the base ArrayAdapter is told the text
        // lives in R.id.textview_name.
        siteSpinner.setAdapter(new SiteAdapter(activity, R.layout.spinner_dropdown_item, sites));
        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.InverseDialogTheme)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.main_dialog_bluetooth_ok_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getSelectedItem yields null when the spinner has no entries.
                        Object selected = siteSpinner.getSelectedItem();
                        selected = selected instanceof Common ? selected : null;
                        JSONObject itemData = new JSONObject();
                        try {
                            // The Common instance itself is stored, so the listener must cast it
                            // back; org.json's put with a null value adds no "site" key, so an
                            // empty list produces an empty object.
                            itemData.put("site", selected);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The listener is called before dismiss, so it runs while the dialog is
                        // still on screen.
                        listener.onItemActionClick("submit", itemData);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(activity.getString(R.string.item_dialog_close_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Keeps its own reference to the list given to super, and getCount and getItem read that list
     * directly.
     */
    private static class SiteAdapter extends ArrayAdapter<Common> {

        private Context context;
        private List<Common> items;
        private int resourceId;

        public SiteAdapter(@NonNull Context context, int resourceId, @NonNull List<Common> objects) {
            super(context, resourceId, R.id.textview_name, objects);
            this.context = context;
            this.resourceId = resourceId;
            this.items = objects;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Common getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if(convertView == null) {
                // The context is cast to Activity to inflate, so the adapter must be built with an
                // Activity; attachToRoot false lets the parent's layout params apply without
                // adding the view.
                convertView = ((Activity) this.context).getLayoutInflater().inflate(this.resourceId, parent, false);
            }

            Common site = this.getItem(position);
            if(site != null) {
                String name = site.getName();
                TextView textViewName = convertView.findViewById(R.id.textview_name);

                textViewName.setText(name);
            }
            return convertView;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if(convertView == null) {
                convertView = ((Activity) this.context).getLayoutInflater().inflate(this.resourceId, parent, false);
            }

            Common site = this.getItem(position);
            if(site != null) {
                String name = site.getName();
                TextView textViewName = convertView.findViewById(R.id.textview_name);

                textViewName.setText(name);
            }
            return convertView;
        }

        /**
         * clear and addAll go through ArrayAdapter, which notifies observers of the change by
         * default.
         */
        private void setItems(List<Common> list) {
            this.clear();
            this.addAll(list);
        }

        private Common getCommon(String id) {
            return this.getCommon(id, null);
        }

        /**
         * Linear scan returning the first entry whose trimmed, case-insensitive name equals name
         * (only when name is non-null) or whose id equals id exactly; entries with a null id are
         * skipped. Example: name " Main " matches an entry named "main" whatever its id. Returns
         * null for no match or an empty list.
         */
        private Common getCommon(String id, String name) {
            for(Common common : this.items) {
                String commonId = common.getId();
                String commonName = common.getName();

                if(commonId == null) {
                    continue;
                }

                if((name != null && commonName.toLowerCase().trim().equals(name.toLowerCase().trim())) || commonId.equals(id)) {
                    return common;
                }
            }
            return null;
        }
    }

    /**
     * Callback contract for this class; showSiteSelectDialog passes code "submit" with a
     * JSONObject holding the chosen Common under "site".
     */
    public interface ItemActionListener {
        void onItemClick(JSONObject data);
        void onImageClick(JSONObject data);
        void onItemActionClick(String code, JSONObject data);
    }
}
