/*
 * RecyclerView adapter that renders transactions from the history List fragment's list into
 * fragment_history rows. Each bind shows the name with the date cut down to its day part. It also
 * derives a formatted total from the transaction's JSON content and wires a click that reports the
 * transaction to the listener captured at construction.
 */
package com.miritix.ecommerce.fragments.defaults.history;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.elements.Transaction;
import com.miritix.ecommerce.utilities.common.Date;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Text;

import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
    private final List.FragmentHistoryListener actions;
    private final List fragmentList;
    private final java.util.List<Transaction> mValues;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View container;
        public final View separator;
        public Transaction transaction;
        public final TextView textviewName;
        public final TextView textViewTotal;

        public ViewHolder(View view) {
            super(view);
            this.container = view;
            this.textviewName = view.findViewById(R.id.textview_name);
            this.textViewTotal = view.findViewById(R.id.textview_total);
            this.separator = view.findViewById(R.id.separator);
        }
    }

    public ListAdapter(java.util.List<Transaction> items, List fragment, List.FragmentHistoryListener listener) {
        this.mValues = items;
        this.actions = listener;
        this.fragmentList = fragment;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_history, parent, false));
    }

    public void onBindViewHolder(final ViewHolder holder, int position) {
        double total;
        holder.transaction = this.mValues.get(position);
        // Reformats the stored date from the date-and-time pattern to the date-only pattern, so
        // the row reads as the name, a comma and the day.
        String name = holder.transaction.getName() + ", " + Date.changeDateStringFormat(holder.transaction.getDate(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
        holder.textviewName.setText(name);
        try {
            String content = holder.transaction.getStringJson();
            // Null or empty content is treated as an empty JSON object rather than handed to the
            // parser as is.
            if (content == null || content.equals("")) {
                content = "{}";
            }
            JSONObject data = new JSONObject(content);
            Log.wtf(getClass().getName(), "Data union " + data);
            content = Json.getJsonString(data, "total");
            // Starts at 0 so a total that is not numeric text still yields a value. For example, a
            // total of "150000" parses to 150000.0, which is then formatted through
            // Text.convertToStringDecimal and prefixed with "Rp. ".
            total = 0.0d;
            try {
                total = Double.parseDouble(content);
            } catch (NumberFormatException e) {
            }
            String summary = "Rp. " + Text.convertToStringDecimal(total, ".", ",", 0);
            holder.textViewTotal.setText(summary);
        } catch (JSONException e) {
            e.printStackTrace();
            holder.textViewTotal.setText("");
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reads holder.transaction when clicked rather than at bind time, so a recycled
                // row reports the item it currently shows. With no listener the click does
                // nothing.
                if (ListAdapter.this.actions != null) {
                    ListAdapter.this.actions.onHistorySelected(holder.transaction);
                }
            }
        });
    }

    public int getItemCount() {
        return this.mValues.size();
    }
}
