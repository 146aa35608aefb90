/*
 * Binds a list of Transaction objects into rows of R.layout.fragment_transaction for a
 * RecyclerView. Each row shows the transaction name joined to its date, cut from a full timestamp
 * down to year-month-day, and a total read from the transaction's JSON string minus its discount,
 * prefixed with "Rp. ". Taps and each finished bind are reported to the
 * List.FragmentTransactionListener given to the constructor. The adapter reads the list it was
 * given directly, so whoever owns that list must notify the adapter after changing it.
 */
package com.miritix.ecommerce.fragments.defaults.transaction;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.elements.Transaction;
import com.miritix.ecommerce.utilities.common.Date;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Text;

import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
    
    private final List fragmentList;
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it on every call.
     */
    private final java.util.List<Transaction> mValues;
    private final List.FragmentTransactionListener actions;
    private View view;

    public ListAdapter(java.util.List<Transaction> transactions, List fragment, List.FragmentTransactionListener fragmentTransactionListener){
        mValues         = transactions;
        actions         = fragmentTransactionListener;
        fragmentList    = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_transaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Storing the item on the holder lets the click listener below report the transaction this
        // row shows now, even after the row is recycled and bound again.
        holder.transaction             = mValues.get(position);

            String str = holder.transaction.getName()
                    + ", "
                    + Date.changeDateStringFormat(
                            holder.transaction.getDate()
                            , "yyyy-MM-dd HH:mm:ss"
                            , "yyyy-MM-dd"
                    )
            ;
            holder.textviewName.setText(str);

        try {
            String strStringJson = holder.transaction.getStringJson();
            // Null or empty JSON becomes an empty object, so the JSONObject constructor does not
            // throw for a transaction without data.
            if (strStringJson == null || strStringJson.equals("")) strStringJson = "{}";

            JSONObject stringJson = new JSONObject(strStringJson);
            Log.wtf(getClass().getName(),"Data vordertracking "+stringJson);

            // Each amount that is not a valid number counts as 0; e.g. total "150000" with
            // amount_discount "25000" shows 125000, while a non-numeric discount leaves 150000.
            String strTotal = Json.getJsonString(stringJson, "total");
            double total    = 0;
            try {
                total   = Double.parseDouble(strTotal);
            } catch (NumberFormatException ignored){}

            String amountDiscount = Json.getJsonString(stringJson, "amount_discount");
            double amountDisc    = 0;
            try {
                amountDisc   = Double.parseDouble(amountDiscount);
            } catch (NumberFormatException ignored){}
            total -= amountDisc;

            String tmpTotal = "Rp. "+Text.convertToStringDecimal(total,".",",");
            holder.textViewTotal.setText(tmpTotal);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != actions) actions.onTransactionSelected(holder.transaction);
            }
        });
        // Runs after the texts and the click handler are set, so the listener sees a fully bound
        // row.
        actions.onFragmentTransactionAdapterPostBind(holder);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the row's child views, found once when the row is inflated, so each bind only sets
     * values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View container;
        public final TextView textviewName;
        public final TextView textViewTotal;
        public final View separator;
        public Transaction transaction;

        public ViewHolder(@NonNull View parent) {
            super(parent);
            // The click listener is set on this root view, so the whole row responds to taps.
            container           = parent;
            textviewName        = container.findViewById(R.id.textview_name);
            textViewTotal       = container.findViewById(R.id.textview_total);
            separator           = container.findViewById(R.id.separator);
        }
    }
}
